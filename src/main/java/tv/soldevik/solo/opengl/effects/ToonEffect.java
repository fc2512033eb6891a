/*
 * Gives a cartoon look: the full-colour pixel is posterised to a fixed number of levels, and
 * pixels on strong edges are blacked out. The edges come from a Sobel gradient over the red
 * channel of the eight neighbours provided by the 3x3 sampling parent. The threshold and level
 * count are kept in fields, located in onProgramLinked and uploaded again in every prepareDraw.
 * Defaults are a threshold of 0.2 and 10 levels.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class ToonEffect extends Image3x3TextureSamplingEffect{
    int thresholdLocation;
    int quantizationLocation;

    float threshold;
    float quantizationLevels;

    @Override
    public String getFragmentDeclarations() {
        return  "varying vec2 leftTextureCoordinate;\n"+
                "varying vec2 rightTextureCoordinate;\n"+
                "//\n"+
                "varying vec2 topTextureCoordinate;\n"+
                "varying vec2 topLeftTextureCoordinate;\n"+
                "varying vec2 topRightTextureCoordinate;\n"+
                "//\n"+
                "varying vec2 bottomTextureCoordinate;\n"+
                "varying vec2 bottomLeftTextureCoordinate;\n"+
                "varying vec2 bottomRightTextureCoordinate;\n"+
                "//\n" +
                "uniform highp float toon_threshold;\n" +
                "uniform highp float t_quantizationLevels;\n";
    }

    @Override
    public String getFragmentMain(String inputFrame) {
        // Each channel is rounded to the nearest multiple of 1/levels. Example with 10 levels:
        // 0.34 gives floor(3.9) / 10 = 0.3. thresholdTest is 0 where the gradient magnitude
        // reaches the threshold, so those pixels lose their colour and form black outlines, while
        // alpha is kept from the centre sample.
        return  "frame = texture2D(" + inputFrame + ", textureCoordinate);\n" +
                "float bottomLeftIntensity = texture2D(" + inputFrame + ", bottomLeftTextureCoordinate).r;\n" +
                "float topRightIntensity = texture2D(" + inputFrame + ", topRightTextureCoordinate).r;\n" +
                "float topLeftIntensity = texture2D(" + inputFrame + ", topLeftTextureCoordinate).r;\n" +
                "float bottomRightIntensity = texture2D(" + inputFrame + ", bottomRightTextureCoordinate).r;\n" +
                "float leftIntensity = texture2D(" + inputFrame + ", leftTextureCoordinate).r;\n" +
                "float rightIntensity = texture2D(" + inputFrame + ", rightTextureCoordinate).r;\n" +
                "float bottomIntensity = texture2D(" + inputFrame + ", bottomTextureCoordinate).r;\n" +
                "float topIntensity = texture2D(" + inputFrame + ", topTextureCoordinate).r;\n" +
                "float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
                "float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
                "//\n" +
                "float mag = length(vec2(h, v));\n" +
                "//\n" +
                "vec3 posterizedImageColor = floor((frame.rgb * t_quantizationLevels) + 0.5) / t_quantizationLevels;\n" +
                "//\n" +
                "float thresholdTest = 1.0 - step(toon_threshold, mag);\n" +
                "//\n" +
                "frame = vec4(posterizedImageColor * thresholdTest, frame.a);\n";
    }

    public ToonEffect(){
        this(0.2f, 10f);
    }

    /**
     * A larger threshold draws fewer outlines, and more levels keep more colour detail.
     */
    public ToonEffect(float threshold, float quantizationLevels){
        super();
        this.threshold = threshold;
        this.quantizationLevels = quantizationLevels;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        thresholdLocation = ShaderUtils.getUniformLocation(program, "toon_threshold");
        quantizationLocation = ShaderUtils.getUniformLocation(program, "t_quantizationLevels");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setThreshold(threshold);
        setQuantizationLevels(quantizationLevels);
    }

    public void setThreshold(float threshold){
        this.threshold = threshold;
        setUniformFloat(thresholdLocation, threshold);
    }

    public void setQuantizationLevels(float quantizationLevels){
        this.quantizationLevels = quantizationLevels;
        setUniformFloat(quantizationLocation, quantizationLevels);
    }
}
