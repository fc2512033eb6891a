/*
 * Turns the image into a grid of round dots. Each cell takes the color sampled at its center, and
 * pixels outside a circle around that center are set to black while the sampled alpha is kept. The
 * cell width is pixelWidth in texture units, its height is that width divided by aspectRatio, and
 * the dot radius is half the width times dotScaling. Each setter stores its value and queues the
 * uniform, and prepareDraw replays all three.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class PolkaDotEffect extends ShaderEffect {
    private int fractionalWidthOfPixelLocation;

    private int aspectRatioLocation;

    private int dotScalingLocation;

    /**
     * Cell width as a fraction of the texture; the default of 0.05 gives 20 cells across.
     */
    private float pixelWidth;

    /**
     * Divides the cell width to get the cell height, and stretches y about 0.5 for the distance
     * test.
     */
    private float aspectRatio;

    /**
     * Below 1, this leaves a gap between neighbouring dots.
     */
    private float dotScaling;

    @Override
    public String getFragmentDeclarations() {
        return "uniform float pd_fractionalWidthOfPixel;\n" +
                " uniform float pd_aspectRatio;\n" +
                " uniform float pd_dotScaling;\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // Example: width 0.05, ratio 1 and x = 0.123 give samplePos.x = 0.123 − 0.023 + 0.025 =
        // 0.125. The dot radius is 0.025 × 0.9 = 0.0225, and step returns 1 only when the distance
        // does not exceed it.
        return "vec2 sampleDivisor = vec2(pd_fractionalWidthOfPixel, pd_fractionalWidthOfPixel / pd_aspectRatio);\n" +
                "//\n" +
                "vec2 samplePos = textureCoordinate - mod(textureCoordinate, sampleDivisor) + 0.5 * sampleDivisor;\n" +
                "vec2 pdTextureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * pd_aspectRatio + 0.5 - 0.5 * pd_aspectRatio));\n" +
                "vec2 adjustedSamplePos = vec2(samplePos.x, (samplePos.y * pd_aspectRatio + 0.5 - 0.5 * pd_aspectRatio));\n" +
                "float distanceFromSamplePoint = distance(adjustedSamplePos, pdTextureCoordinateToUse );\n" +
                "float checkForPresenceWithinDot = step(distanceFromSamplePoint, (pd_fractionalWidthOfPixel * 0.5) * pd_dotScaling);\n" +
                "//\n" +
                "vec4 inputColor = texture2D(" + textureUniformName + ", samplePos);\n" +
                "//\n" +
                "frame = vec4(inputColor.rgb * checkForPresenceWithinDot, inputColor.a);";
    }


    public PolkaDotEffect() {
        // Argument order is aspectRatio, dotScaling, pixelWidth.
        this(1f, 0.9f, 0.05f);
    }

    public PolkaDotEffect(float aspectRatio, float dotScaling, float pixelWidth) {
        this.aspectRatio = aspectRatio;
        this.dotScaling = dotScaling;
        this.pixelWidth = pixelWidth;
    }

    @Override
    public void onProgramLinked(final int program) {
        super.onProgramLinked(program);
        fractionalWidthOfPixelLocation = ShaderUtils.getUniformLocation(program, "pd_fractionalWidthOfPixel");
        aspectRatioLocation = ShaderUtils.getUniformLocation(program, "pd_aspectRatio");
        dotScalingLocation = ShaderUtils.getUniformLocation(program, "pd_dotScaling");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();

        setAspectRatio(aspectRatio);
        setDotScaling(dotScaling);
        setPixelWidth(pixelWidth);
    }

    public void setAspectRatio(final float aspectRatio) {
        this.aspectRatio = aspectRatio;
        setUniformFloat(aspectRatioLocation, this.aspectRatio);
    }

    public void setDotScaling(final float dotScaling) {
        this.dotScaling = dotScaling;
        setUniformFloat(dotScalingLocation, this.dotScaling);
    }

    public void setPixelWidth(final float pixelWidth) {
        this.pixelWidth = pixelWidth;
        setUniformFloat(fractionalWidthOfPixelLocation, this.pixelWidth);
    }


    @Override
    public void setPercentage(int percentage) {
        // Maps 0–100 percent onto cell widths from 0.01 to 0.3.
        setPixelWidth(percentToValue(percentage, 0.01f, 0.3f));
    }

    @Override
    public int getDefaultPercentage() {
        // The default of 0.05 gives 0.04 / 0.0029 ≈ 13.8, which truncates to 13; setPercentage(13)
        // yields about 0.048.
        return valueToPercent(0.05f, 0.01f, 0.3f);
    }
}
