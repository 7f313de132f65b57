// One light, added into the light pass: its colour falling off to its radius, shaped by its
// cone and shadowed by the walls of the distance-field atlas (u_texture). Positions are the
// light pass's pixels (the screen, y down, plus the sub-texel shift); the atlas holds 16
// texels a map cell from the map's top-left edge: wall distance in R and G, furniture in B.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif
uniform sampler2D u_texture;
// Light-pass pixel to atlas texel, and the atlas size.
uniform vec2 u_scroll;
uniform vec2 u_sdfSize;
// Shadow hardness.
uniform float u_k;
uniform vec2 u_lightPx;
uniform float u_radiusPx;
// A map cell, in texels.
uniform float u_tile;
uniform vec3 u_color;
// Unit facing of a directed light; (0, 0) shines all round.
uniform vec2 u_dir;
// Slope of the cone's edge: the larger, the narrower.
uniform float u_cone;
uniform float u_intensity;

vec4 atlas(vec2 p) {
    return texture2D(u_texture, (p + u_scroll) / u_sdfSize);
}

void main() {
    vec2 t = gl_FragCoord.xy;
    vec2 d = t - u_lightPx;
    float dist = length(d);
    if (dist >= u_radiusPx) {
        gl_FragColor = vec4(0.0);
        return;
    }
    float q = 1.0 - dist / u_radiusPx;
    float light = q * q * (3.0 - 2.0 * q);
    if (dot(u_dir, u_dir) > 0.0) {
        vec2 n = d / max(dist, 0.001);
        float along = dot(n, u_dir);
        float across = abs(n.x * u_dir.y - n.y * u_dir.x);
        float cone = smoothstep(-0.15, 0.15, along - 0.5 * u_cone * across);
        // The light's own cell is lit whichever way it faces.
        light *= max(cone, 1.0 - smoothstep(0.0, u_tile, dist));
    }
    // Sphere-traced soft shadow toward the light; the half cell around the light is skipped,
    // as windows and fireplaces sit in wall cells.
    vec2 toLight = -d / max(dist, 0.001);
    float stop = dist - 0.5 * u_tile;
    float shadow = 1.0;
    float travelled = 0.0;
    for (int i = 0; i < 48; i++) {
        if (travelled >= stop || shadow < 0.01) {
            break;
        }
        vec4 s = atlas(t + toLight * travelled);
        float wall = (s.r + s.g / 255.0) * 32.0;
        shadow = min(shadow, u_k * wall / max(travelled, 1.0));
        // Furniture beyond the fragment's own cell takes up to half the light.
        if (travelled > 0.5 * u_tile) {
            shadow = min(shadow, 0.5 + 0.5 * s.b);
        }
        travelled += max(wall, 2.0);
    }
    shadow = clamp(shadow, 0.0, 1.0);
    gl_FragColor = vec4(u_color * (u_intensity * light * shadow * shadow * (3.0 - 2.0 * shadow)), 0.0);
}
