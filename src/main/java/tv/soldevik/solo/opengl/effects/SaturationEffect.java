/*
 * Blends each pixel between its grey luminance and its own color by sat_saturation. A value of 0
 * gives grey, 1 leaves the image unchanged, and values above 1 push colors away from grey.
 * prepareDraw queues the value before each draw.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class SaturationEffect extends ShaderEffect {

    private int saturationLocation;

    private float saturation;

    @Override
    public String getFragmentDeclarations() {
        return " uniform lowp float sat_saturation;\n" +
                " const mediump vec3 sat_luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // mix gives grey + (color − grey) × saturation. Example: red 0.8, luminance 0.5 and
        // saturation 2 give 0.5 + 0.3 × 2 = 1.1.
        return "frame = texture2D(" + textureUniformName + ", textureCoordinate);\n" +
                "lowp float luminance = dot(frame.rgb, sat_luminanceWeighting);\n" +
                "lowp vec3 greyScaleColor = vec3(luminance);\n" +
                "//\n" +
                "frame = vec4(mix(greyScaleColor, frame.rgb, sat_saturation), frame.a);\n";
    }

    public SaturationEffect() {
        this(1.0f);
    }

    public SaturationEffect(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public void onProgramLinked(final int program) {
        super.onProgramLinked(program);

        saturationLocation = ShaderUtils.getUniformLocation(program, "sat_saturation");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();

        // A value set before the program was linked reaches the shader here.
        setSaturation(saturation);
    }

    public void setSaturation(final float saturation) {
        this.saturation = saturation;
        setUniformFloat(saturationLocation, this.saturation);
    }

    @Override
    public void setPercentage(int percentage) {
        // Maps 0–100 percent onto 0 to 2, so 50 percent gives 1, the unchanged image.
        setSaturation(percentToValue(percentage, 0f, 2f));
    }

    @Override
    public int getDefaultPercentage() {
        // A saturation of 1 corresponds to 50 percent.
        return valueToPercent(1f, 0f, 2f);
    }

}
