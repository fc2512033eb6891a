/*
 * Turns the frame into a black-and-white edge map. It computes a Sobel gradient from the red
 * channel of the eight neighbours and compares one minus its magnitude with a threshold uniform.
 * The threshold is stored on construction and pushed to the shader in every prepareDraw, after
 * onProgramLinked has found its location. The control percentage moves it between 0.8 and 1.0.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class ThresholdEdgeDetectionEffect extends Image3x3TextureSamplingEffect{
    private int thresholdLocation;
    private float threshold;

    @Override
    public String getFragmentDeclarations() {
        return    "varying vec2 leftTextureCoordinate;\n" +
                "varying vec2 rightTextureCoordinate;\n" +
                "//\n" +
                "varying vec2 topTextureCoordinate;\n" +
                "varying vec2 topLeftTextureCoordinate;\n" +
                "varying vec2 topRightTextureCoordinate;\n" +
                "//\n" +
                "varying vec2 bottomTextureCoordinate;\n" +
                "varying vec2 bottomLeftTextureCoordinate;\n" +
                "varying vec2 bottomRightTextureCoordinate;\n" +
                "//\n" +
                "uniform lowp float ted_threshold;\n";
    }

    @Override
    public String getFragmentMain(String inputFrame) {
        // Flat areas become white and edges black: step gives 1 only where 1 - magnitude is at
        // least the threshold. Example with 0.9: a magnitude of 0.05 gives 0.95, so white, and a
        // magnitude of 0.3 gives 0.7, so black. Magnitudes above 1 make ted_mag negative, which is
        // always black.
        return  "float bottomLeftIntensity = texture2D(" + inputFrame + ", bottomLeftTextureCoordinate).r;\n" +
                "float topRightIntensity = texture2D(" + inputFrame + ", topRightTextureCoordinate).r;\n" +
                "float topLeftIntensity = texture2D(" + inputFrame + ", topLeftTextureCoordinate).r;\n" +
                "float bottomRightIntensity = texture2D(" + inputFrame + ", bottomRightTextureCoordinate).r;\n" +
                "float leftIntensity = texture2D(" + inputFrame + ", leftTextureCoordinate).r;\n" +
                "float rightIntensity = texture2D(" + inputFrame + ", rightTextureCoordinate).r;\n" +
                "float bottomIntensity = texture2D(" + inputFrame + ", bottomTextureCoordinate).r;\n" +
                "float topIntensity = texture2D(" + inputFrame + ", topTextureCoordinate).r;\n" +
                "float ted_h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
                "float ted_v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
                "//\n" +
                "float ted_mag = 1.0 - length(vec2(ted_h, ted_v));\n" +
                "ted_mag = step(ted_threshold, ted_mag);\n" +
                "//\n" +
                "frame = vec4(vec3(ted_mag), 1.0);\n";
    }

    public ThresholdEdgeDetectionEffect(){
        this(0.9f);
    }

    public ThresholdEdgeDetectionEffect(float threshold){
        super();
        this.threshold = threshold;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        thresholdLocation = ShaderUtils.getUniformLocation(program, "ted_threshold");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setThreshold(threshold);
    }

    public void setThreshold(float threshold){
        this.threshold = threshold;
        setUniformFloat(thresholdLocation, threshold);
    }

    @Override
    public void setPercentage(int percentage) {
        // A higher threshold needs a smaller gradient to stay white, so more pixels turn black. At
        // 1.0 only a gradient of exactly 0 stays white.
        setThreshold(percentToValue(percentage, 0.8f, 1.0f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(0.9f, 0.8f, 1.0f);
    }
}
