/*
 * Produces an emboss by giving the inherited 3x3 convolution a kernel whose strength depends on
 * one intensity value. The kernel is rebuilt and handed to the base class on every prepareDraw and
 * every setIntensity or setPercentage call.
 */
package tv.soldevik.solo.opengl.effects;

public class EmbossEffect extends Image3x3ConvolutionEffect {
  private float intensity;

  /**
   * Default constructor
   */
  public EmbossEffect() {
    this(1f);
  }

  /**
   * Constructor
   *
   * @param intensity strength of the emboss kernel, 1.0 by default
   */
  public EmbossEffect(float intensity) {
    this.intensity = intensity;
  }

  @Override
  public void prepareDraw() {
    super.prepareDraw();
    setIntensity(intensity);
  }

  public void setIntensity(float intensity) {
    this.intensity = intensity;
    // Weights change sign across the diagonal while the centre stays 1. An intensity of 0
    // therefore gives the identity kernel and leaves the image unchanged, and larger values deepen
    // the relief.
    setConvolutionKernel(new float[] {
        -2.0f * intensity, -1.0f * intensity, 0.0f,
        -1.0f * intensity, 1.0f, intensity,
        0.0f, intensity, 2.0f * intensity
    });
  }

  @Override
  public int getDefaultPercentage() {
    return valueToPercent(1f, 0f, 4f);
  }

  @Override
  public void setPercentage(int percentage) {
    // Mapped onto 0..4, the same range getDefaultPercentage uses for its default of 1.
    setIntensity(percentToValue(percentage, 0f, 4f));
  }
}
