/*
 * Raises or lowers brightness by adding one uniform value to every colour channel of each sampled
 * pixel. The shader snippets are what the base ShaderEffect puts into the fragment program. Once
 * that program is linked, the uniform's location is looked up. The stored brightness is then sent
 * on every prepareDraw, and on every call to setBrightness or setPercentage.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class BrightnessEffect extends ShaderEffect {

  @Override
  public String getFragmentDeclarations() {
    return " uniform lowp float b_brightness;";
  }

  @Override
  public String getFragmentMain(String texture) {
    // Adds the same value to r, g and b and keeps alpha as it is, so a brightness of 0.2 turns
    // (0.5, 0.3, 0.1) into (0.7, 0.5, 0.3).
    return "frame = texture2D(" + texture + ", textureCoordinate);\n"
        + "frame = vec4((frame.rgb + vec3(b_brightness)), frame.a);\n";
  }

  private int brightnessLocation;
  private float brightness;

  /**
   * Default constructor
   */
  public BrightnessEffect() {
    this(0);
  }

  /**
   * Constructor
   *
   * @param brightness Brightness, between -1.0 and 1.0
   */
  public BrightnessEffect(float brightness) {
    this.brightness = brightness;
  }

  @Override
  public void onProgramLinked(int program) {
    super.onProgramLinked(program);

    brightnessLocation = ShaderUtils.getUniformLocation(program, "b_brightness");
  }

  @Override
  public void prepareDraw() {
    super.prepareDraw();

    // Re-sending the stored value here means a brightness set before the program was linked still
    // reaches the shader once prepareDraw runs.
    setBrightness(brightness);
  }

  /**
   * Set the brightness of the effect.
   *
   * @param brightness Brightness, between -1.0 and 1.0
   */
  public void setBrightness(float brightness) {
    this.brightness = brightness;
    setUniformFloat(brightnessLocation, brightness);
  }

  @Override
  public void setPercentage(int percentage) {
    // The percentage is mapped onto the same -1..1 range that getDefaultPercentage uses, so the
    // default percentage stands for a brightness of 0.
    setBrightness(percentToValue(percentage, -1f, 1f));
  }

  @Override
  public int getDefaultPercentage() {
    return valueToPercent(0f, -1f, 1f);
  }
}
