/*
 * Supplies fragment code and one uniform for hue rotation. onProgramLinked finds the location and
 * prepareDraw sends the cached hue again. The hue is kept in degrees but sent to the shader in
 * radians, and the slider covers a full turn.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Turns the hue in YIQ space: the chroma angle atan(Q, I) is reduced by hue_adjust radians while
 * luma and chroma length stay.
 */
public class HueEffect extends ShaderEffect {

    private int hueAdjustLocation;

    private float hue;

    @Override
    public String getFragmentDeclarations() {
        return "uniform mediump float hue_adjust;\n" +
                "const highp vec3 hue_kRGBToYPrime = vec3(0.299, 0.587, 0.114);\n" +
                "const highp vec3 hue_kRGBToI = vec3(0.595716, -0.274453, -0.321263);\n" +
                "const highp vec3 hue_kRGBToQ = vec3(0.211456, -0.522591, 0.31135);\n" +
                "const highp vec3 hue_kYIQToR = vec3(1.0, 0.9563, 0.6210);\n" +
                "const highp vec3 hue_kYIQToG = vec3(1.0, -0.2721, -0.6474);\n" +
                "const highp vec3 hue_kYIQToB = vec3(1.0, -1.1070, 1.7046);\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        return "frame = texture2D(" + textureUniformName + ", textureCoordinate);\n" +
                "highp float hueY = dot(frame.rgb, hue_kRGBToYPrime);\n" +
                "highp float hueI = dot(frame.rgb, hue_kRGBToI);\n" +
                "highp float hueQ = dot(frame.rgb, hue_kRGBToQ);\n" +
                "highp float hueAngle = atan(hueQ, hueI) - hue_adjust;\n" +
                "highp float hueChroma = sqrt(hueI * hueI + hueQ * hueQ);\n" +
                "highp vec3 hueYIQ = vec3(hueY, hueChroma * cos(hueAngle), hueChroma * sin(hueAngle));\n" +
                "frame = vec4(dot(hueYIQ, hue_kYIQToR), dot(hueYIQ, hue_kYIQToG), dot(hueYIQ, hue_kYIQToB), frame.a);\n";
    }

    public HueEffect() {
        // Default 90 degrees, sent as π/2 ≈ 1.571 radians once prepareDraw runs.
        this(90f);
    }

    /**
     * @param hue rotation in degrees
     */
    public HueEffect(float hue) {
        this.hue = hue;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        hueAdjustLocation = ShaderUtils.getUniformLocation(program, "hue_adjust");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setHue(hue);
    }

    public void setHue(float hue) {
        this.hue = hue;
        // Java's % keeps the sign: 450 gives 90, i.e. 1.571 rad, while -90 stays -90, i.e. -1.571
        // rad, and 360 gives 0, no change.
        setUniformFloat(hueAdjustLocation, (float) ((hue % 360.0f) * Math.PI / 180.0f));
    }

    @Override
    public void setPercentage(int percentage) {
        // Percentages span 0..360 degrees; both ends produce the same colours.
        setHue(percentToValue(percentage, 0f, 360f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(90f, 0f, 360f);
    }
}
