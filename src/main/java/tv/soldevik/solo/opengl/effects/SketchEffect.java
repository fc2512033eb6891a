/*
 * Draws edges as dark lines on white by computing a Sobel gradient from the red channel of the
 * eight neighbours of each pixel. The neighbour coordinates arrive as varyings from the vertex
 * stage. The gradient magnitude, times the edge strength, is subtracted from 1 to give a grey
 * level with alpha 1. prepareDraw queues the strength before each draw.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class SketchEffect extends Image3x3TextureSamplingEffect {
    private int edgeStrengthLocation;

    /**
     * Multiplies the gradient magnitude; larger values give darker lines.
     */
    private float edgeStrength;

    @Override
    public String getFragmentDeclarations() {
        // Returns its own list without calling super, so these varying names must match the ones
        // the vertex stage writes.
        return "varying vec2 leftTextureCoordinate;\n" +
                "varying vec2 rightTextureCoordinate;\n" +
                "//\n" +
                "varying vec2 topTextureCoordinate;\n" +
                "varying vec2 topLeftTextureCoordinate;\n" +
                "varying vec2 topRightTextureCoordinate;\n" +
                "//\n" +
                "varying vec2 bottomTextureCoordinate;\n" +
                "varying vec2 bottomLeftTextureCoordinate;\n" +
                "varying vec2 bottomRightTextureCoordinate;\n" +
                "uniform float sketchEdgeStrength;\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // Only the red channel is read. In a flat area every term cancels, so h = v = 0 and the
        // output is white. With the top row at 1, the middle row at 0.5 and the bottom row at 0, h
        // = −4 and v = 0, so strength 0.35 gives 1 − 1.4 = −0.4.
        return "float bottomLeftIntensity = texture2D(" + textureUniformName + ", bottomLeftTextureCoordinate).r;\n" +
                "float topRightIntensity = texture2D(" + textureUniformName + ", topRightTextureCoordinate).r;\n" +
                "float topLeftIntensity = texture2D(" + textureUniformName + ", topLeftTextureCoordinate).r;\n" +
                "float bottomRightIntensity = texture2D(" + textureUniformName + ", bottomRightTextureCoordinate).r;\n" +
                "float leftIntensity = texture2D(" + textureUniformName + ", leftTextureCoordinate).r;\n" +
                "float rightIntensity = texture2D(" + textureUniformName + ", rightTextureCoordinate).r;\n" +
                "float bottomIntensity = texture2D(" + textureUniformName + ", bottomTextureCoordinate).r;\n" +
                "float topIntensity = texture2D(" + textureUniformName + ", topTextureCoordinate).r;\n" +
                "float sketch_h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
                "float sketch_v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
                "//\n" +
                "float sketchMag = 1.0 - (length(vec2(sketch_h, sketch_v)) * sketchEdgeStrength);\n" +
                "//\n" +
                "frame = vec4(vec3(sketchMag), 1.0);\n";
    }

    public SketchEffect() {
        // The default edge strength is 0.35.
        this(0.35f);
    }

    public SketchEffect(float edgeStrength) {
        this.edgeStrength = edgeStrength;
    }

    @Override
    public void onProgramLinked(final int program) {
        super.onProgramLinked(program);

        edgeStrengthLocation = ShaderUtils.getUniformLocation(program, "sketchEdgeStrength");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();

        // A strength set before the program was linked reaches the shader here.
        setEdgeStrength(edgeStrength);
    }

    public void setEdgeStrength(final float edgeStrength) {
        this.edgeStrength = edgeStrength;
        setUniformFloat(edgeStrengthLocation, this.edgeStrength);
    }

    @Override
    public void setPercentage(int percentage) {
        // Maps 0–100 percent linearly onto a strength from 0 to 1.
        setEdgeStrength(percentToValue(percentage, 0f, 1f));
    }

    @Override
    public int getDefaultPercentage() {
        // Returns the default strength as a percentage, truncated toward zero.
        return valueToPercent(0.35f, 0f, 1f);
    }
}
