/*
 * Sepia preset of the colour-matrix effect. It gives the parent a fixed 4x4 matrix, maps the
 * slider percentage linearly onto the blend intensity from 0 to 1, and defaults to full strength.
 */
package tv.soldevik.solo.opengl.effects;

/**
 * Sepia tone as a colour matrix blended in by cm_intensity.
 */
public class SepiaEffect extends ColorMatrixEffect {

    public SepiaEffect() {
        this(1f);
    }

    public SepiaEffect(float intensity) {
        // Zeros in the last row and column, with 1 in the corner, keep alpha separate from the
        // colour channels and leave it as it is.
        super(intensity, new float[] {
                0.3588f, 0.7044f, 0.1368f, 0.0f,
                0.2990f, 0.5870f, 0.1140f, 0.0f,
                0.2392f, 0.4696f, 0.0912f, 0.0f,
                0f, 0f, 0f, 1.0f
        });
    }

    @Override
    public void setPercentage(int percentage) {
        setIntensity(percentToValue(percentage, 0f, 1f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(1f, 0f, 1f);
    }
}
