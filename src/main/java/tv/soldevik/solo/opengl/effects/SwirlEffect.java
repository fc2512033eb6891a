/*
 * Twists the image inside a circle around a centre point by rotating each sampling coordinate
 * about that centre, more strongly the nearer it lies. Radius, angle and centre are kept in fields
 * and copied to uniforms whose locations are found after linking. prepareDraw pushes all three
 * again before each draw, and the control percentage drives only the angle.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

public class SwirlEffect extends ShaderEffect{
    private int radiusLocation;
    private int centerLocation;
    private int angleLocation;

    private float radius;
    private float angle;
    private PointF center;

    @Override
    public String getFragmentDeclarations() {
        return "uniform highp vec2 swirl_center;\n" +
               "uniform highp float swirl_radius;\n" +
               "uniform highp float swirl_angle;\n";
    }

    @Override
    public String getFragmentMain(String inputFrame) {
        // Distance is measured in texture coordinates, so on a non-square frame the circle
        // stretches with the frame. percent is 1 at the centre and 0 at the rim, and the rotation
        // is theta = percent^2 * angle * 8 radians. Example with angle 0.3: theta is 2.4 at the
        // centre and 0.6 halfway out. With a radius of 0 the test never passes, so the division is
        // never reached.
        return "highp vec2 swirlTextureCoordinateToUse = textureCoordinate;\n" +
                "highp float dist = distance(swirl_center, textureCoordinate);\n" +
                "if (dist < swirl_radius){\n" +
                "    swirlTextureCoordinateToUse -= swirl_center;\n" +
                "    highp float percent = (swirl_radius - dist) / swirl_radius;\n" +
                "    highp float theta = percent * percent * swirl_angle * 8.0;\n" +
                "    highp float s = sin(theta);\n" +
                "    highp float c = cos(theta);\n" +
                "    swirlTextureCoordinateToUse = vec2(dot(swirlTextureCoordinateToUse, vec2(c, -s)), dot(swirlTextureCoordinateToUse, vec2(s, c)));\n" +
                "    swirlTextureCoordinateToUse += swirl_center;\n" +
                "}\n" +
                "frame = texture2D("+ inputFrame +", swirlTextureCoordinateToUse );\n";
    }

    public SwirlEffect(){
        this(0.5f, 0.3f, new PointF(0.5f, 0.5f));
    }

    public SwirlEffect(float radius, float angle, PointF centerIn){
        super();
        this.radius = radius;
        this.angle = angle;
        this.center = centerIn;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        this.angleLocation = ShaderUtils.getUniformLocation(program, "swirl_angle");
        this.radiusLocation = ShaderUtils.getUniformLocation(program, "swirl_radius");
        this.centerLocation = ShaderUtils.getUniformLocation(program, "swirl_center");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setRadius(radius);
        setAngle(angle);
        setCenter(center);
    }

    public void setRadius(float radius){
        this.radius = radius;
        setUniformFloat(this.radiusLocation, radius);
    }

    public void setAngle(float angle){
        this.angle = angle;
        setUniformFloat(this.angleLocation, angle);
    }

    public void setCenter(PointF center){
        this.center = center;
        setUniformVec2(this.centerLocation, center);
    }

    @Override
    public void setPercentage(int percentage) {
        // The percentage is mapped onto an angle between 0 and 1. The radius and centre keep their
        // last values.
        setAngle(percentToValue(percentage, 0f, 1f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(0.3f, 0f, 1f);
    }
}
