// Sprites of the objects, actors and overhang bands. The vertex colour is not a tint but packed
// data: R and G the low bytes of the screen point whose light the sprite takes, B its class
// (bits 5-7), the high bits of x (3-4) and y (2) and the cap bin (0-1). Classes: 1 wall,
// 2 prop or door, 3 actor, 4 low prop, 5 player or person, 6 cue; 0 and 7 are the caller's
// own colour.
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
// The upscaled sheet's shape map: R, G the normal, B the depth, A the thick flag.
uniform sampler2D u_shape;
uniform vec2 u_lightShift;
uniform vec2 u_screen;
uniform float u_lit;
uniform vec3 u_ambient;
uniform vec3 u_bounceGain;
// The wall top's colour; negative when the game has none.
uniform vec3 u_capColor;
uniform float u_structFloor;
// The game's floor ramp: brightness of light levels 0..7.
uniform float u_curveF[8];
uniform float u_actorPixel;
uniform float u_wallSoft;
uniform float u_debug;
uniform vec3 u_cueColor;
// Lift, edge strength and edge width (in depth units) of the shape.
uniform vec3 u_shapeLight;
uniform float u_dangerBody;
varying vec4 v_color;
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
    vec4 tex = texture2D(u_texture, v_texCoords);
    vec3 bits = floor(v_color.rgb * 255.0 + 0.5);
    float cls = floor(bits.b / 32.0);
    if (cls < 0.5 || cls > 6.5) {
        gl_FragColor = tex * v_color;
        return;
    }
    float alpha = tex.a * v_color.a;
    if (u_debug > 0.5) {
        vec3 hue = cls < 1.5 ? vec3(0.3, 0.4, 1.0) : cls < 2.5 ? vec3(1.0, 0.6, 0.1)
                : cls < 3.5 ? vec3(0.2, 1.0, 0.2) : cls < 4.5 ? vec3(1.0, 1.0, 0.2)
                : cls < 5.5 ? vec3(1.0, 0.2, 1.0) : vec3(0.2, 1.0, 1.0);
        gl_FragColor = vec4(hue * alpha, alpha);
        return;
    }
    if (cls > 5.5) {
        gl_FragColor = vec4(u_cueColor, alpha);
        return;
    }
    if (u_lit < 0.5) {
        gl_FragColor = vec4(tex.rgb, alpha);
        return;
    }
    vec2 at = vec2(bits.r + 256.0 * floor(mod(bits.b, 32.0) / 8.0),
            bits.g + 256.0 * mod(floor(bits.b / 4.0), 2.0));
    vec2 uv = (at + u_lightShift) / u_screen;
    vec3 light = 2.0 * (u_ambient + texture2D(u_light, uv).rgb
            + texture2D(u_bounce, uv).rgb * u_bounceGain);
    vec3 shade = vec3(level(light.r), level(light.g), level(light.b));
    if (cls < 2.5 || abs(cls - 4.0) < 0.5) {
        shade = max(shade, vec3(u_structFloor));
        // The wall top faces up: lit from the row below or a corner, it takes half.
        float cap = mod(bits.b, 4.0);
        if (u_capColor.r >= 0.0 && distance(tex.rgb, u_capColor) < 0.02 && cap > 0.5 && cap < 2.5) {
            shade *= 0.5;
        }
    } else if (cls > 4.5) {
        shade = max(shade, vec3(u_dangerBody));
    }
    // The shape: faces turned up and to the left catch more light, thin edges a rim. The flat
    // shape (0.5, 0.5, 1, 0) leaves the shade as it is.
    vec4 shape = texture2D(u_shape, v_texCoords);
    vec2 normal = (floor(shape.rg * 255.0 + 0.5) - 128.0) / 127.0;
    float rim = cls < 1.5 ? u_wallSoft : abs(cls - 3.0) < 0.5 || cls > 4.5 ? u_actorPixel : 1.0;
    float edge = (1.0 - smoothstep(0.0, u_shapeLight.z, shape.b)) * u_shapeLight.y * rim
            * (1.0 - 0.5 * shape.a);
    float lift = dot(normal, vec2(-0.35, -0.6)) * u_shapeLight.x;
    gl_FragColor = vec4(tex.rgb * shade * max(0.0, 1.0 + lift + edge), alpha);
}
