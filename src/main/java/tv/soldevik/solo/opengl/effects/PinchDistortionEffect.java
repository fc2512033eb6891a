/*
 * Pinches or bulges the image inside a circle around a center point. The fragment stage measures
 * each pixel's distance from pinch_center after stretching y about 0.5 by pinch_aspectRatio.
 * Inside pinch_radius it scales the pixel's offset from the center by a distance-dependent factor;
 * outside it samples the pixel unchanged. Each setter stores its value and queues the uniform, and
 * prepareDraw replays all four before each draw.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

public class PinchDistortionEffect extends ShaderEffect {
    private int aspectRatioLocation;

    private int centerLocation;

    private int radiusLocation;

    private int scaleLocation;

    /**
     * Radius in texture units. With the center at (0.5, 0.5) and ratio 1, the farthest corner lies
     * about 0.707 away, so the default of 1 puts every pixel inside.
     */
    private float radius;

    /**
     * Stretches y only for the distance test; the sampled coordinate is taken from the unstretched
     * textureCoordinate.
     */
    private float ratio;

    private float scale;

    private PointF center;

    @Override
    public String getFragmentDeclarations() {
        return "uniform highp float pinch_aspectRatio;\n" +
                "uniform highp vec2 pinch_center;\n" +
                "uniform highp float pinch_radius;\n" +
                "uniform highp float pinch_scale;\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // The factor uses a fixed 0.5, not pinch_radius. Example: at dist 0.1 with scale 0.5 the
        // factor is 1 + 0.8 × 0.5 = 1.4, so the pixel samples 1.4 times farther from the center.
        // At dist 0.5 the factor is 1 whatever the scale, and a negative scale gives factors below
        // 1.
        return " vec2 pinchTextureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * pinch_aspectRatio + 0.5 - 0.5 * pinch_aspectRatio));\n" +
                " float dist = distance(pinch_center, pinchTextureCoordinateToUse);\n" +
                " pinchTextureCoordinateToUse = textureCoordinate;\n" +
                "//\n" +
                "if (dist < pinch_radius) {\n" +
                "    pinchTextureCoordinateToUse -= pinch_center;\n" +
                "    float percent = 1.0 + ((0.5 - dist) / 0.5) * pinch_scale;\n" +
                "    pinchTextureCoordinateToUse = pinchTextureCoordinateToUse * percent;\n" +
                "    pinchTextureCoordinateToUse += pinch_center;\n" +
                "//\n" +
                "    frame = texture2D(" + textureUniformName + ", pinchTextureCoordinateToUse );\n" +
                "} else {\n" +
                "     frame = texture2D(" + textureUniformName + ", textureCoordinate);\n" +
                "}\n";
    }

    public PinchDistortionEffect() {
        this(1f, 1f, new PointF(0.5f, 0.5f), 0.5f);
    }

    public PinchDistortionEffect(float radius, float ratio, PointF center, float scale) {
        this.radius = radius;
        this.ratio = ratio;
        // Stored by reference; the queued vec2 reads x and y when it runs, so changes made to this
        // PointF before then are sent.
        this.center = center;
        this.scale = scale;
    }

    @Override
    public void onProgramLinked(final int program) {
        super.onProgramLinked(program);

        aspectRatioLocation = ShaderUtils.getUniformLocation(program, "pinch_aspectRatio");
        centerLocation = ShaderUtils.getUniformLocation(program, "pinch_center");
        radiusLocation = ShaderUtils.getUniformLocation(program, "pinch_radius");
        scaleLocation = ShaderUtils.getUniformLocation(program, "pinch_scale");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();

        // All four uniforms are queued again before each draw, from the stored fields.
        setRadius(radius);
        setCenter(center);
        setRatio(ratio);
        setScale(scale);
    }

    public void setRadius(final float radius) {
        this.radius = radius;
        setUniformFloat(radiusLocation, radius);
    }

    public void setRatio(final float ratio) {
        this.ratio = ratio;
        setUniformFloat(aspectRatioLocation, ratio);
    }

    public void setScale(final float scale) {
        this.scale = scale;
        setUniformFloat(scaleLocation, scale);
    }

    public void setCenter(final PointF center) {
        this.center = center;
        setUniformVec2(centerLocation, center);
    }

    @Override
    public void setPercentage(int percentage) {
        // Maps 0–100 percent onto a scale from −2 to 2, so 50 percent gives 0.
        setScale(percentToValue(percentage, -2f, 2f));
    }

    @Override
    public int getDefaultPercentage() {
        // The default scale of 0.5 gives (0.5 + 2) / 0.04 ≈ 62.5, which truncates to 62;
        // setPercentage(62) yields 0.48.
        return valueToPercent(0.5f, -2f, 2f);
    }
}
