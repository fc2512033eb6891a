/*
 * Turns the image into cross-stitch cells. Each cell is filled with its top-left colour,
 * brightened, and crossed by two diagonal threads. setSize converts the render target's size into
 * per-pixel factors. onProgramLinked caches three uniform locations, and the stitch size is resent
 * on each prepareDraw or when it is set.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Cross-stitch effect; the stitch size is given in pixels.
 */
public class CrossStitchEffect extends ShaderEffect {

  @Override
  public String getFragmentDeclarations() {
    return "uniform float cs_imageWidthFactor;\n"
        + "uniform float cs_imageHeightFactor;\n"
        + "uniform float stitching_size;\n";
  }

  @Override
  public String getFragmentMain(String texture) {
    // cPos is the pixel position, since each factor is 1/size. With a stitch size of 20, pixel
    // (45, 47) snaps to the cell corner (40, 40) and samples there at 1.4× brightness. Pixel (45,
    // 54) has remX 5, and 59 - 54 is also 5, so it lies on the anti-diagonal and gets the thread
    // colour instead.
    return "frame = texture2D(" + texture + ", textureCoordinate);\n"
        + "vec4 c = vec4(0.0);\n"
        + "vec2 cPos = textureCoordinate * vec2(1.0 / cs_imageWidthFactor, 1.0 / cs_imageHeightFactor);\n"
        + "vec2 tlPos = floor(cPos / vec2(stitching_size, stitching_size));\n"
        + "tlPos *= stitching_size;\n"
        + "int remX = int(mod(cPos.x, stitching_size));\n"
        + "int remY = int(mod(cPos.y, stitching_size));\n"
        + "if (remX == 0 && remY == 0)\n"
        + "  tlPos = cPos;\n"
        + "vec2 blPos = tlPos;\n"
        + "blPos.y += (stitching_size - 1.0);\n"
        + "if ((remX == remY) ||\n"
        + "   (((int(cPos.x) - int(blPos.x)) == (int(blPos.y) - int(cPos.y))))){\n"
        + "    c = vec4(0.2, 0.15, 0.05, 1.0);\n"
        + "} else { c = texture2D(" + texture + ", tlPos * vec2(cs_imageWidthFactor, cs_imageHeightFactor)) * 1.4;\n"
        + "}\n"
        + "frame = c;\n";
  }

  private int widthFactorLocation;
  private int heightFactorLocation;
  private int stitchSizeLocation;
  private float stitchSize;

  public CrossStitchEffect() {
    // Stitch size in pixels, not in texture units.
    this.stitchSize = 20f;
  }

  @Override
  public void onProgramLinked(int program) {
    super.onProgramLinked(program);

    widthFactorLocation = ShaderUtils.getUniformLocation(program, "cs_imageWidthFactor");
    heightFactorLocation = ShaderUtils.getUniformLocation(program, "cs_imageHeightFactor");
    stitchSizeLocation = ShaderUtils.getUniformLocation(program, "stitching_size");
  }

  @Override
  public void prepareDraw() {
    super.prepareDraw();
    setStitchSize(stitchSize);
  }

  @Override
  public void setSize(int width, int height) {
    // The base class records the size before the per-pixel factors are uploaded.
    super.setSize(width, height);

    // A width of 1080 gives a factor of 1/1080, so multiplying a normalized coordinate by its
    // reciprocal yields whole pixels.
    setUniformFloat(widthFactorLocation, 1f / width);
    setUniformFloat(heightFactorLocation, 1f / height);
  }

  /**
   * Set the stitch size in pixels
   */
  public void setStitchSize(float stitchSize) {
    this.stitchSize = stitchSize;
    setUniformFloat(stitchSizeLocation, stitchSize);
  }

  @Override
  public void setPercentage(int percentage) {
    // Slider range of 10 to 60 pixels per stitch.
    setStitchSize(percentToValue(percentage, 10f, 60f));
  }

  @Override
  public int getDefaultPercentage() {
    return valueToPercent(20f, 10f, 60f);
  }
}
