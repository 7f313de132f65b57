// One dual-Kawase step down: the centre and four diagonal half-texel taps of the source.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
// Half a texel of the source.
uniform vec2 u_half;
varying vec2 v_texCoords;

void main() {
    vec2 uv = v_texCoords;
    vec3 sum = texture2D(u_texture, uv).rgb * 4.0
            + texture2D(u_texture, uv - u_half).rgb
            + texture2D(u_texture, uv + u_half).rgb
            + texture2D(u_texture, uv + vec2(u_half.x, -u_half.y)).rgb
            + texture2D(u_texture, uv - vec2(u_half.x, -u_half.y)).rgb;
    gl_FragColor = vec4(sum / 8.0, 1.0);
}
