// One dual-Kawase step up: four taps a texel out along the axes, four half-texel diagonals
// weighted twice.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
// Half a texel of the source.
uniform vec2 u_half;
varying vec2 v_texCoords;

void main() {
    vec2 uv = v_texCoords;
    vec2 h = u_half;
    vec3 sum = texture2D(u_texture, uv + vec2(-2.0 * h.x, 0.0)).rgb
            + texture2D(u_texture, uv + vec2(2.0 * h.x, 0.0)).rgb
            + texture2D(u_texture, uv + vec2(0.0, -2.0 * h.y)).rgb
            + texture2D(u_texture, uv + vec2(0.0, 2.0 * h.y)).rgb
            + 2.0 * texture2D(u_texture, uv + h).rgb
            + 2.0 * texture2D(u_texture, uv - h).rgb
            + 2.0 * texture2D(u_texture, uv + vec2(h.x, -h.y)).rgb
            + 2.0 * texture2D(u_texture, uv + vec2(-h.x, h.y)).rgb;
    gl_FragColor = vec4(sum / 12.0, 1.0);
}
