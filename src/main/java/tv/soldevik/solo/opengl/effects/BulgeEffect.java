/*
 * Distorts the image inside a circle around a centre point, magnifying it or pinching it. The four
 * uniform locations are cached when the program is linked. prepareDraw then resends the stored
 * radius, scale, centre and aspect ratio. The public setters store a new value and upload it at
 * once, and setPercentage drives both radius and scale from a single slider value.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Bulges around the given center
 */
public class BulgeEffect extends ShaderEffect {

  /**
   * This one PointF instance is shared by every default-constructed effect and is stored by
   * reference, so changing its x or y would move the centre of all of them.
   */
  private static final PointF DEFAULT_CENTER = new PointF(0.5f, 0.5f);

  @Override public String getFragmentDeclarations() {
    return "uniform highp float b_aspectRatio;\n"
        + "uniform highp vec2 b_center;\n"
        + "uniform highp float b_radius;\n"
        + "uniform highp float b_scale;\n";
  }

  @Override public String getFragmentMain(String texture) {
    // The aspect ratio rescales y about 0.5, for the distance test only. Within this class it
    // stays 1, which leaves y unchanged. Inside the radius, the offset from the centre is
    // multiplied by percent squared. With radius 0.25 and scale 0.5, a pixel at the centre gets
    // percent 0.5, squared to 0.25, so it samples a quarter as far out and the middle is
    // magnified. At the rim, percent is 1, so the edge meets the untouched image without a seam. A
    // negative scale makes percent greater than 1 and pinches instead.
    return "highp vec2 bulgeTextureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * b_aspectRatio + 0.5 - 0.5 * b_aspectRatio));\n"
        + "highp float b_dist = distance(b_center, bulgeTextureCoordinateToUse);\n"
        + "bulgeTextureCoordinateToUse = textureCoordinate;\n"
        + "//\n"
        + "if (b_dist < b_radius){\n"
        + "bulgeTextureCoordinateToUse -= b_center;\n"
        + "highp float percent = 1.0 - ((b_radius - b_dist) / b_radius) * b_scale;\n"
        + "percent = percent * percent;\n"
        + "//\n"
        + "bulgeTextureCoordinateToUse = bulgeTextureCoordinateToUse * percent;\n"
        + "bulgeTextureCoordinateToUse += b_center;\n"
        + "}\n"
        + "frame = texture2D(" + texture + ", bulgeTextureCoordinateToUse );\n";
  }

  private int scaleLocation;
  private int radiusLocation;
  private int centerLocation;
  private int aspectRatioLocation;
  private float radius;
  private float scale;
  private PointF center;
  /**
   * Set to 1 in the constructor and changed only by the private setter with this same value.
   */
  private float aspectRatio;

  public BulgeEffect() {
    this(0.25f, 0.5f, DEFAULT_CENTER);
  }

  public BulgeEffect(float radius, float scale, PointF center) {
    this.radius = radius;
    this.scale = scale;
    this.center = center;
    this.aspectRatio = 1f;
  }

  @Override public void onProgramLinked(int program) {
    super.onProgramLinked(program);
    scaleLocation = ShaderUtils.getUniformLocation(program, "b_scale");
    radiusLocation = ShaderUtils.getUniformLocation(program, "b_radius");
    centerLocation = ShaderUtils.getUniformLocation(program, "b_center");
    aspectRatioLocation = ShaderUtils.getUniformLocation(program, "b_aspectRatio");
  }

  @Override public void prepareDraw() {
    super.prepareDraw();
    // All four values are pushed every time, because the setters are the only path to the
    // uniforms.
    setAspectRatio(aspectRatio);
    setRadius(radius);
    setScale(scale);
    setCenter(center);
  }

  private void setAspectRatio(float aspectRatio) {
    this.aspectRatio = aspectRatio;
    setUniformFloat(aspectRatioLocation, aspectRatio);
  }

  public void setRadius(float radius) {
    this.radius = radius;
    setUniformFloat(radiusLocation, radius);
  }

  /**
   * Intensity of the effect, between -1.0 and 1.0
   */
  public void setScale(float scale) {
    this.scale = scale;
    setUniformFloat(scaleLocation, scale);
  }

  public void setCenter(PointF center) {
    this.center = center;
    setUniformVec2(centerLocation, center);
  }

  @Override public void setPercentage(int percentage) {
    // One percentage drives both values: the default 25 gives the default radius 0.25 and scale
    // 0.5, 50 gives the midpoint of each range, and above it negative scales pinch instead of
    // bulging.
    this.setRadius(percentToValue(percentage, 0f, 1f));
    this.setScale(percentToValue(percentage, 1f, -1f));
  }

  @Override public int getDefaultPercentage() {
    return valueToPercent(0.25f, 0f, 1f);
  }
}
