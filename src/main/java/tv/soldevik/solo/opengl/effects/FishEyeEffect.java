/*
 * Bends the image with a fish-eye projection around its centre. The radius and maximum-factor
 * uniforms are cached on link and resent on every prepareDraw. setPercentage changes only the
 * radius, so the maximum factor stays at its constructor value of 0.1 unless setMaxFactor is
 * called.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class FishEyeEffect extends ShaderEffect {

  @Override
  public String getFragmentDeclarations() {
    return "const float PI = 3.1415926535; \n"
        + "uniform float fish_radius; \n"
        + "uniform float fish_maxFactor; \n";
  }

  @Override
  public String getFragmentMain(String texture) {
    // xy centres the coordinate at zero and spans ±radius/2. Points within 2 - maxFactor are
    // remapped along their own angle to a new distance r = atan(d·maxFactor, z)/PI, and the rest
    // keep their coordinate. With radius 2 and maxFactor 0.1, the point xy = (1, 0) gives d 0.1
    // and r ≈ 0.032, so it samples at u ≈ 0.532.
    return "vec2 uv = textureCoordinate;\n"
        + "vec2 xy = fish_radius * textureCoordinate - fish_radius / 2.0;\n"
        + "float d = length(xy);\n"
        + "if (d < (2.0 - fish_maxFactor)) {\n"
        + "  d = length(xy * fish_maxFactor);\n"
        + "  float z = sqrt(1.0 - d * d);\n"
        + "  float r = atan(d, z) / PI;\n"
        + "  float phi = atan(xy.y, xy.x);\n"
        + "//\n"
        + "  uv.x = r * cos(phi) + 0.5;\n"
        + "  uv.y = r * sin(phi) + 0.5;\n"
        + "}\n"
        + "frame = texture2D(" + texture + ", uv);\n";
  }

  private int radiusLocation;
  private int maxFactorLocation;
  private float radius ;
  private float maxFactor;

  public FishEyeEffect() {
    this(2f);
  }

  public FishEyeEffect(float radius) {
    this.radius = radius;
    // Fixed here; no constructor takes it as an argument.
    this.maxFactor = 0.1f;
  }

  @Override
  public void onProgramLinked(int program) {
    super.onProgramLinked(program);
    radiusLocation = ShaderUtils.getUniformLocation(program, "fish_radius" );
    maxFactorLocation = ShaderUtils.getUniformLocation(program, "fish_maxFactor" );
  }

  @Override
  public void prepareDraw() {
    super.prepareDraw();

    setRadius(radius);
    setMaxFactor(maxFactor);
  }

  public void setRadius(float fishRadius) {
    this.radius = fishRadius;
    setUniformFloat(radiusLocation, this.radius);
  }

  public void setMaxFactor(float fishMaxFactor) {
    this.maxFactor = fishMaxFactor;
    setUniformFloat(maxFactorLocation, this.maxFactor);
  }

  @Override public void setPercentage(int percentage) {
    // Only the radius is slider-driven, over 1..4. A larger radius widens the span of xy, so more
    // of the image falls outside the remapped disc.
    setRadius(percentToValue(percentage, 1f, 4f));
  }

  @Override public int getDefaultPercentage() {
    return valueToPercent(2f, 1f, 4f);
  }
}
