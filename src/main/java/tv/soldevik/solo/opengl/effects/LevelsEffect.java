/*
 * Adjusts tone per channel through five vec3 uniforms: input black point, gamma, input white point
 * and the output range. The Java side keeps all five arrays. prepareDraw sends them after
 * onProgramLinked has found their locations. setMiddle and setPercentage change only the gamma,
 * and the slider drives one gamma shared by all three channels.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Levels per channel: the input range min..max is stretched to 0..1, gamma-corrected by 1/mid and
 * mapped onto minOut..maxOut.
 */
public class LevelsEffect extends ShaderEffect {

    private int minLocation;
    private int midLocation;
    private int maxLocation;
    private int minOutputLocation;
    private int maxOutputLocation;

    private float[] min;
    private float[] mid;
    private float[] max;
    private float[] minOutput;
    private float[] maxOutput;

    @Override
    public String getFragmentDeclarations() {
        return "uniform mediump vec3 lv_levelMinimum;\n" +
                "uniform mediump vec3 lv_levelMiddle;\n" +
                "uniform mediump vec3 lv_levelMaximum;\n" +
                "uniform mediump vec3 lv_minOutput;\n" +
                "uniform mediump vec3 lv_maxOutput;\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // Example for one channel with min 0.2, max 0.8 and mid 2: input 0.5 gives (0.5-0.2)/0.6 =
        // 0.5, then pow(0.5, 0.5) is about 0.71, which is then placed between minOut and maxOut.
        // Inputs below min clamp to 0 and inputs above max clamp to 1. Max minus min is the
        // divisor, so max must differ from min.
        return "frame = texture2D(" + textureUniformName + ", textureCoordinate);\n" +
                "mediump vec3 lvIn = min(max(frame.rgb - lv_levelMinimum, vec3(0.0)) / (lv_levelMaximum - lv_levelMinimum), vec3(1.0));\n" +
                "frame = vec4(mix(lv_minOutput, lv_maxOutput, pow(lvIn, 1.0 / lv_levelMiddle)), frame.a);\n";
    }

    /**
     * Defaults leave the image unchanged: full input range, gamma 1 and full output range.
     */
    public LevelsEffect() {
        this(new float[] {0f, 0f, 0f}, new float[] {1f, 1f, 1f}, new float[] {1f, 1f, 1f},
                new float[] {0f, 0f, 0f}, new float[] {1f, 1f, 1f});
    }

    public LevelsEffect(float[] min, float[] mid, float[] max, float[] minOutput, float[] maxOutput) {
        this.min = min;
        this.mid = mid;
        this.max = max;
        this.minOutput = minOutput;
        this.maxOutput = maxOutput;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        minLocation = ShaderUtils.getUniformLocation(program, "lv_levelMinimum");
        midLocation = ShaderUtils.getUniformLocation(program, "lv_levelMiddle");
        maxLocation = ShaderUtils.getUniformLocation(program, "lv_levelMaximum");
        minOutputLocation = ShaderUtils.getUniformLocation(program, "lv_minOutput");
        maxOutputLocation = ShaderUtils.getUniformLocation(program, "lv_maxOutput");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setUniformVec3(minLocation, min);
        // Gamma is sent through setMiddle, the same path that setPercentage uses.
        setMiddle(mid);
        setUniformVec3(maxLocation, max);
        setUniformVec3(minOutputLocation, minOutput);
        setUniformVec3(maxOutputLocation, maxOutput);
    }

    public void setMiddle(float[] mid) {
        this.mid = mid;
        setUniformVec3(midLocation, mid);
    }

    @Override
    public void setPercentage(int percentage) {
        // The slider moves the gamma of all three channels over 0.2..1.8; 50 percent leaves 1.
        float gamma = percentToValue(percentage, 0.2f, 1.8f);
        setMiddle(new float[] {gamma, gamma, gamma});
    }

    @Override
    public int getDefaultPercentage() {
        // Inverse of the mapping in setPercentage, giving the slider position at which gamma is
        // exactly 1.
        return valueToPercent(1f, 0.2f, 1.8f);
    }
}
