// Does not compile: a shader that fails to load, for LightingTest.
void main() {
    gl_FragColor = missing;
}
