/*
 * Adjusts exposure in photographic stops by scaling each pixel's colour by a power of two. The
 * uniform location is cached on link. The stored exposure is resent on each prepareDraw and
 * uploaded directly by setExposure or setPercentage.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class ExposureEffect extends ShaderEffect {

    @Override
    public String getFragmentDeclarations() {
        return " uniform highp float exp_exposure;\n";
    }

    @Override
    public String getFragmentMain(String texture) {
        // Colour is multiplied by 2^exposure, so 1 doubles each channel, -1 halves it and 0 leaves
        // it unchanged. Alpha is kept as it is.
        return "frame = texture2D(" + texture + ", textureCoordinate);\n"
                + "frame = vec4(frame.rgb * pow(2.0, exp_exposure), frame.a);\n";
    }

    private int exposureLocation;
    private float exposure;

    /**
     * Default constructor
     */
    public ExposureEffect() {
        this(0.0f);
    }

    /**
     * Constructor
     *
     * @param exposure The adjusted exposure (-8.0 - 8.0, with 0.0 as the default)
     */
    public ExposureEffect(float exposure) {
        this.exposure = exposure;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);

        exposureLocation = ShaderUtils.getUniformLocation(program, "exp_exposure");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();

        setExposure(exposure);
    }

    /**
     * Set the exposure of the effect.
     *
     * @param exposure The adjusted exposure (-8.0 - 8.0, with 0.0 as the default)
     */
    public void setExposure(float exposure) {
        this.exposure = exposure;
        setUniformFloat(exposureLocation, exposure);
    }

    @Override
    public void setPercentage(int percentage) {
        // A range of -8 to 8 stops spans a factor of 2^16 between its ends, which is why the
        // default percentage maps to 0.
        setExposure(percentToValue(percentage, -8f, 8f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(0f, -8f, 8f);
    }
}
