/*
 * Tints the image: each pixel's luminance is overlay-blended with a filter colour, and the result
 * is mixed with the original by an intensity. Colour and intensity are kept in Java fields and
 * sent again in prepareDraw, after onProgramLinked has found their locations. setPercentage drives
 * only the intensity, over 0 to 1.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Overlays the luminance grey with mono_filterColor and blends the result in by mono_intensity.
 */
public class MonochromeEffect extends ShaderEffect {

    private int intensityLocation;
    private int filterColorLocation;

    private float intensity;
    private float[] color;

    @Override
    public String getFragmentDeclarations() {
        // The three luminance weights add up to 1, so a grey pixel keeps its value as luminance.
        return "uniform lowp float mono_intensity;\n" +
                "uniform lowp vec3 mono_filterColor;\n" +
                "const mediump vec3 mono_luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n";
    }

    /**
     * Example with the default colour (0.6, 0.45, 0.3) and a luminance of 0.25: the lower branch
     * gives 2*0.25*colour = (0.3, 0.225, 0.15). At full intensity that replaces the pixel's RGB.
     */
    @Override
    public String getFragmentMain(String textureUniformName) {
        // Overlay blend per channel: 2ab below grey 0.5, 1 - 2(1-a)(1-b) above.
        return "frame = texture2D(" + textureUniformName + ", textureCoordinate);\n" +
                "lowp float monoLum = dot(frame.rgb, mono_luminanceWeighting);\n" +
                "lowp vec3 monoOverlay = monoLum < 0.5 ? 2.0 * monoLum * mono_filterColor\n" +
                "        : 1.0 - 2.0 * (1.0 - monoLum) * (1.0 - mono_filterColor);\n" +
                "frame = vec4(mix(frame.rgb, monoOverlay, mono_intensity), frame.a);\n";
    }

    public MonochromeEffect() {
        // Full intensity, so the tinted grey replaces the image entirely by default.
        this(1.0f, new float[] {0.6f, 0.45f, 0.3f});
    }

    public MonochromeEffect(float intensity, float[] color) {
        this.intensity = intensity;
        this.color = color;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        intensityLocation = ShaderUtils.getUniformLocation(program, "mono_intensity");
        filterColorLocation = ShaderUtils.getUniformLocation(program, "mono_filterColor");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setIntensity(intensity);
        setColor(color);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setUniformFloat(intensityLocation, intensity);
    }

    public void setColor(float[] color) {
        this.color = color;
        setUniformVec3(filterColorLocation, color);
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
