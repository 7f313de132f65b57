// The floor and decal bands, lit per pixel as they are drawn into the game frame. The band's
// fragment gives the screen point (y down) that the light maps and the furniture map are read at.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif
uniform sampler2D u_texture;
uniform sampler2D u_light;
uniform sampler2D u_bounce;
// R = 1 on furniture cells, four texels a cell.
uniform sampler2D u_furniture;
// The target's height and its pixels per game pixel.
uniform vec2 u_view;
uniform vec2 u_screen;
uniform vec2 u_scroll;
uniform vec2 u_lightShift;
uniform vec2 u_mapTiles;
uniform vec3 u_ambient;
uniform vec3 u_bounceGain;
uniform float u_actorPixel;
uniform float u_wallSoft;
// The game's floor ramp: brightness of light levels 0..7.
uniform float u_curveF[8];
uniform float u_debug;
varying vec2 v_texCoords;

// A light (a single light at its centre gives 1) on the game's floor ramp.
float level(float x) {
    x = clamp(x, 0.0, 1.0) * 7.0;
    for (int i = 0; i < 7; i++) {
        if (x <= float(i + 1)) {
            return mix(u_curveF[i], u_curveF[i + 1], x - float(i));
        }
    }
    return u_curveF[7];
}

void main() {
    vec4 band = texture2D(u_texture, v_texCoords);
    vec2 at = vec2(gl_FragCoord.x, u_view.x - gl_FragCoord.y) / u_view.y;
    vec2 uv = (at + u_lightShift) / u_screen;
    float furniture = texture2D(u_furniture, (at + u_scroll) / (u_mapTiles * 16.0)).r;
    vec3 bounce = texture2D(u_bounce, uv).rgb;
    // Wall shadows on the floor are softened toward the blurred light; no bounce reaches
    // under furniture.
    vec3 direct = mix(texture2D(u_light, uv).rgb, bounce, clamp(0.15 * u_wallSoft, 0.0, 1.0));
    vec3 light = 2.0 * (u_ambient + direct + bounce * u_bounceGain * (1.0 - furniture));
    vec3 shade = vec3(level(light.r), level(light.g), level(light.b));
    // A contact shade along the edge of furniture.
    float rim = 4.0 * furniture * (1.0 - furniture);
    shade *= 1.0 - 0.3 * rim * u_actorPixel;
    if (u_debug > 0.5) {
        float lit = dot(shade, vec3(0.299, 0.587, 0.114));
        gl_FragColor = vec4(vec3(furniture, lit, lit) * band.a, band.a);
        return;
    }
    gl_FragColor = vec4(band.rgb * shade, band.a);
}
