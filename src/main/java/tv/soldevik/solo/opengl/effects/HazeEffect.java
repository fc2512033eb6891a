/*
 * Supplies fragment code and two uniforms for a haze effect. onProgramLinked finds their
 * locations, prepareDraw sends the cached distance and slope again, and the slider percentage sets
 * only the distance.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Adds (negative haze_distance) or removes haze: d = y * slope + distance, colour = (c - d) / (1 - d).
 */
public class HazeEffect extends ShaderEffect {

    private int distanceLocation;
    private int slopeLocation;

    private float distance;
    private float slope;

    @Override
    public String getFragmentDeclarations() {
        // Not named "distance": that would hide the built-in distance() other effects call.
        return "uniform lowp float haze_distance;\n" +
                "uniform highp float haze_slope;\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // Alpha goes through the same formula, so alpha 1 stays 1. With distance 0.2 and slope 0,
        // a channel of 0.6 becomes (0.6 - 0.2) / 0.8 = 0.5. Distance -0.2 lifts it to 0.8 / 1.2 ≈
        // 0.67. A slope of 0.1 adds 0.1 more to d at y = 1 than at y = 0.
        return "highp float hazeD = textureCoordinate.y * haze_slope + haze_distance;\n" +
                "frame = texture2D(" + textureUniformName + ", textureCoordinate);\n" +
                "frame = (frame - hazeD * vec4(1.0)) / (1.0 - hazeD);\n";
    }

    public HazeEffect() {
        this(0.2f, 0.0f);
    }

    public HazeEffect(float distance, float slope) {
        this.distance = distance;
        this.slope = slope;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        distanceLocation = ShaderUtils.getUniformLocation(program, "haze_distance");
        slopeLocation = ShaderUtils.getUniformLocation(program, "haze_slope");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setDistance(distance);
        setSlope(slope);
    }

    public void setDistance(float distance) {
        this.distance = distance;
        setUniformFloat(distanceLocation, distance);
    }

    public void setSlope(float slope) {
        this.slope = slope;
        setUniformFloat(slopeLocation, slope);
    }

    @Override
    public void setPercentage(int percentage) {
        // Percentages map into -0.3..0.3, so both adding and removing haze are reachable.
        setDistance(percentToValue(percentage, -0.3f, 0.3f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(0.2f, -0.3f, 0.3f);
    }
}
