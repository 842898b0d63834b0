#version 150

// Glyphs of the designer's smooth atlas are signed distance fields in the alpha channel: the glyph
// edge sits at 128/255, inside is above it. The edge is smoothed over one screen pixel.
uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float distance = texture(Sampler0, texCoord0).a;
    float edge = max(fwidth(distance), 1.0 / 255.0);
    float coverage = smoothstep(0.5 - edge, 0.5 + edge, distance);
    vec4 color = vec4(vertexColor.rgb, vertexColor.a * coverage) * ColorModulator;
    if (color.a < 0.01) {
        discard;
    }
    fragColor = color;
}
