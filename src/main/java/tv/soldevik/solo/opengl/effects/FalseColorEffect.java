/*
 * Recolours the image by mapping each pixel's luminance onto a gradient between two RGB colours.
 * The colour arrays are kept from construction and resent on each prepareDraw. Both uniform
 * locations are looked up when the program is linked.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class FalseColorEffect extends ShaderEffect {

  @Override
  public String getFragmentDeclarations() {
    return "uniform float intensity;\n"
        + "uniform vec3 firstColor;\n"
        + "uniform vec3 secondColor;\n"
        + "//\n"
        + "const mediump vec3 false_luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n";
  }

  @Override
  public String getFragmentMain(String texture) {
    // mix puts luminance 0 at firstColor, 1 at secondColor and 0.5 halfway between. With the
    // defaults, black becomes (0, 0, 0.7), white becomes (0.7, 0, 0), and mid-grey lands near
    // (0.35, 0, 0.35). Alpha is kept.
    return "frame = texture2D(" + texture + ", textureCoordinate);\n"
        + "float luminance = dot(frame.rgb, false_luminanceWeighting);\n"
        + "frame = vec4( mix(firstColor.rgb, secondColor.rgb, luminance), frame.a);\n";
  }

  private int firstColorLocation;
  private int secondColorLocation;
  private float[] firstColor;
  private float[] secondColor;

  public FalseColorEffect() {
    // The default gradient runs from dark blue for shadows to dark red for highlights.
    this(0f, 0f, 0.7f, 0.7f, 0f, 0f);
  }

  public FalseColorEffect(float firstRed, float firstGreen, float firstBlue, float secondRed,
      float secondGreen, float secondBlue) {
    // Each colour is packed into a three-element array, to match the vec3 uniforms.
    this(new float[] { firstRed, firstGreen, firstBlue },
        new float[] { secondRed, secondGreen, secondBlue });
  }

  /**
   * The arrays are stored by reference, not copied. Later changes to them reach the shader on the
   * next prepareDraw.
   */
  public FalseColorEffect(float[] firstColor, float[] secondColor) {
    this.firstColor = firstColor;
    this.secondColor = secondColor;
  }

  @Override
  public void onProgramLinked(int program) {
    super.onProgramLinked(program);

    firstColorLocation = ShaderUtils.getUniformLocation(program, "firstColor" );
    secondColorLocation = ShaderUtils.getUniformLocation(program, "secondColor" );
  }

  @Override
  public void prepareDraw() {
    super.prepareDraw();
    setFirstColor(firstColor);
    setSecondColor(secondColor);
  }

  public void setFirstColor(float[] color) {
    this.firstColor = color;
    setUniformVec3(firstColorLocation, firstColor);
  }

  public void setSecondColor(float[] color) {
    this.secondColor = color;
    setUniformVec3(secondColorLocation, secondColor);
  }
}
