/*
 * Breaks the image into square blocks by snapping each coordinate down to the corner of its block.
 * The fragment stage then samples there with alpha forced to 1. The block size in texture units is
 * pixel × 1/width across and pixel × 1/height down. setSize queues the two reciprocals, and
 * prepareDraw queues the block size.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class PixellateEffect extends ShaderEffect {

    private int imageWidthFactorLocation;

    private int imageHeightFactorLocation;

    private int pixelLocation;

    /**
     * Block edge in pixels.
     */
    private float pixel = 5.0f;

    @Override
    public String getFragmentDeclarations() {
        return "uniform float pixelation_imageWidthFactor;\n" +
                "uniform float pixelation_imageHeightFactor;\n" +
                "uniform float pixelation_pixel;\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // Example: width 1000 and pixel 5 give dx = 0.005, so x = 0.0123 becomes 0.005 ×
        // floor(2.46) = 0.01.
        return "float dx = pixelation_pixel * pixelation_imageWidthFactor;\n" +
                "float dy = pixelation_pixel * pixelation_imageHeightFactor;\n" +
                "vec2 coord = vec2(dx * floor(textureCoordinate.x / dx), dy * floor(textureCoordinate.y / dy));\n" +
                "frame = vec4(texture2D(" + textureUniformName + ", coord).xyz, 1.0);\n";
    }

    public PixellateEffect() {
    }

    @Override
    public void onProgramLinked(final int program) {
        super.onProgramLinked(program);
        imageWidthFactorLocation = ShaderUtils.getUniformLocation(program, "pixelation_imageWidthFactor");
        imageHeightFactorLocation = ShaderUtils.getUniformLocation(program, "pixelation_imageHeightFactor");
        pixelLocation = ShaderUtils.getUniformLocation(program, "pixelation_pixel");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setPixel(pixel);
    }

    @Override
    public void setSize(final int width, final int height) {
        super.setSize(width, height);
        // Only queued here, not in prepareDraw, so the factors change only when the size changes.
        // A zero size gives an infinite factor, because float division does not throw.
        setUniformFloat(imageWidthFactorLocation, 1.0f / width);
        setUniformFloat(imageHeightFactorLocation, 1.0f / height);
    }

    public void setPixel(final float pixel) {
        this.pixel = pixel;
        setUniformFloat(pixelLocation, this.pixel);
    }

    @Override
    public void setPercentage(int percentage) {
        // Maps 0–100 percent onto blocks from 1 to 100 pixels.
        setPixel(percentToValue(percentage, 1f, 100f));
    }

    @Override
    public int getDefaultPercentage() {
        // The default of 5 pixels gives (5 − 1) / 0.99 ≈ 4.04, which truncates to 4;
        // setPercentage(4) yields 4.96.
        return valueToPercent(5f, 1f, 100f);
    }
}
