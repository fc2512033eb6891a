/*
 * Multiplies each pixel by a 4x4 colour matrix and blends the result with the original by an
 * intensity factor. Both uniform locations are cached when the program is linked. prepareDraw
 * resends the stored intensity and matrix, and the two setters upload new values directly.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class ColorMatrixEffect extends ShaderEffect {

  @Override
  public String getFragmentDeclarations() {
    return "uniform lowp mat4 colorMatrix;\n"
        + "uniform lowp float cm_intensity;\n";
  }

  @Override
  public String getFragmentMain(String texture) {
    // Multiplying frame by colorMatrix treats the colour as a row vector. An intensity of 0 keeps
    // the original, 1 gives the full matrix result, and 0.5 averages the two.
    return "frame = texture2D(" + texture + ", textureCoordinate);\n"
        + "lowp vec4 outputColor = frame * colorMatrix;\n"
        + "frame = (cm_intensity * outputColor) + ((1.0 - cm_intensity) * frame);\n";
  }

  private int colorMatrixLocation;
  private int intensityLocation;
  private float intensity;
  private float[] colorMatrix;

  /**
   * There is no default constructor, because there is no default matrix. The array feeds a mat4
   * uniform, so it holds 16 values, and it is kept by reference rather than copied.
   */
  public ColorMatrixEffect(float intensity, float[] colorMatrix) {
    this.intensity = intensity;
    this.colorMatrix = colorMatrix;
  }

  @Override
  public void onProgramLinked(int program) {
    super.onProgramLinked(program);
    colorMatrixLocation = ShaderUtils.getUniformLocation(program, "colorMatrix");
    intensityLocation = ShaderUtils.getUniformLocation(program, "cm_intensity");
  }

  @Override
  public void prepareDraw() {
    super.prepareDraw();
    setIntensity(intensity);
    setColorMatrix(colorMatrix);
  }

  public void setIntensity(float intensity) {
    this.intensity = intensity;
    setUniformFloat(intensityLocation, intensity);
  }

  public void setColorMatrix(float[] colorMatrix) {
    this.colorMatrix = colorMatrix;
    setUniformMatrix4(colorMatrixLocation, colorMatrix);
  }
}
