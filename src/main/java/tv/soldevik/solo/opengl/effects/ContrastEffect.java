/*
 * Scales each colour channel's distance from mid-grey to change contrast. The uniform location is
 * cached on link. prepareDraw resends the stored contrast, and setContrast or setPercentage
 * uploads a new value.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class ContrastEffect extends ShaderEffect {

  @Override
  public String getFragmentDeclarations() {
    return " uniform lowp float c_contrast;\n";
  }

  @Override
  public String getFragmentMain(String texture) {
    // A contrast of 2 turns 0.7 into (0.2 × 2) + 0.5 = 0.9, and 0 collapses every channel to 0.5.
    // Values above 1 can push channels past 0..1.
    return "frame = texture2D(" + texture + ", textureCoordinate);\n"
        + "frame = vec4(((frame.rgb - vec3(0.5)) * c_contrast + vec3(0.5)), frame.w);\n";

  }

  private int contrastLocation;
  private float contrast;

  /**
   * Default constructor
   */
  public ContrastEffect() {
    this(1f);
  }

  /**
   * Constructor
   *
   * @param contrast 1.0 is normal contrast, 0.0 removes all contrast
   */
  public ContrastEffect(float contrast) {
    this.contrast = contrast;
  }

  @Override
  public void onProgramLinked(int program) {
    super.onProgramLinked(program);
    contrastLocation = ShaderUtils.getUniformLocation(program, "c_contrast");
  }

  @Override
  public void prepareDraw() {
    super.prepareDraw();
    setContrast(contrast);
  }

  /**
   * Set the contrast of the image Range of values 0.0 to 4.0, with 1.0 being default
   */
  public void setContrast(float contrast) {
    this.contrast = contrast;
    setUniformFloat(contrastLocation, contrast);
  }

  @Override
  public void setPercentage(int percentage) {
    // Mapped onto 0..4, and getDefaultPercentage maps the neutral contrast of 1 onto that same
    // range.
    setContrast(percentToValue(percentage, 0f, 4f));
  }

  @Override
  public int getDefaultPercentage() {
    return valueToPercent(1f, 0f, 4f);
  }
}
