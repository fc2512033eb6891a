/*
 * Supplies fragment code and two uniforms for shadow and highlight correction. onProgramLinked
 * finds their locations and prepareDraw sends the cached values again. The slider percentage
 * drives only the shadows; highlights change only through the constructor or setHighlights.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Lifts shadows (hs_shadows 0..1, 0 = unchanged) and darkens highlights (hs_highlights 0..1,
 * 1 = unchanged) through curves on the luminance, then rescales the colour to the new luminance.
 */
public class HighLightShadowEffect extends ShaderEffect {

    private int shadowsLocation;
    private int highlightsLocation;

    private float shadows;
    private float highlights;

    @Override
    public String getFragmentDeclarations() {
        // Luminance here is 0.3 times the channel sum, e.g. (0.5, 0.5, 0.5) gives 0.45.
        return "uniform lowp float hs_shadows;\n" +
                "uniform lowp float hs_highlights;\n" +
                "const mediump vec3 hs_luminanceWeighting = vec3(0.3, 0.3, 0.3);\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // At the defaults both corrections clamp to 0. With hs_shadows 0 the shadow term is -0.76
        // L² before clamping, and with hs_highlights 1 the highlight term is 0.8 (1 - L)². With
        // hs_shadows 1 and L = 0.25, the shadow term is 0.5 - 0.19 - 0.25 = 0.06. The colour is
        // then scaled by 0.31 / 0.25 = 1.24.
        return "frame = texture2D(" + textureUniformName + ", textureCoordinate);\n" +
                "mediump float hsLum = dot(frame.rgb, hs_luminanceWeighting);\n" +
                "mediump float hsShadow = clamp((pow(hsLum, 1.0 / (hs_shadows + 1.0)) - 0.76 * pow(hsLum, 2.0 / (hs_shadows + 1.0))) - hsLum, 0.0, 1.0);\n" +
                "mediump float hsHighlight = clamp((1.0 - (pow(1.0 - hsLum, 1.0 / (2.0 - hs_highlights)) - 0.8 * pow(1.0 - hsLum, 2.0 / (2.0 - hs_highlights)))) - hsLum, -1.0, 0.0);\n" +
                "frame = vec4((hsLum + hsShadow + hsHighlight) * (frame.rgb / hsLum), frame.a);\n";
    }

    public HighLightShadowEffect() {
        this(0.0f, 1.0f);
    }

    public HighLightShadowEffect(float shadows, float highlights) {
        this.shadows = shadows;
        this.highlights = highlights;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        shadowsLocation = ShaderUtils.getUniformLocation(program, "hs_shadows");
        highlightsLocation = ShaderUtils.getUniformLocation(program, "hs_highlights");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setShadows(shadows);
        setHighlights(highlights);
    }

    public void setShadows(float shadows) {
        this.shadows = shadows;
        setUniformFloat(shadowsLocation, shadows);
    }

    public void setHighlights(float highlights) {
        this.highlights = highlights;
        setUniformFloat(highlightsLocation, highlights);
    }

    @Override
    public void setPercentage(int percentage) {
        // Percentages map shadows into 0..1; the default 0 leaves shadows unchanged.
        setShadows(percentToValue(percentage, 0f, 1f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(0f, 0f, 1f);
    }
}
