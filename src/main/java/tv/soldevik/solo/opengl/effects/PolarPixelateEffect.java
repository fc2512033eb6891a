/*
 * Quantizes each pixel's polar coordinates around a center, so the image breaks into
 * ring-and-wedge blocks. The fragment stage maps coordinates to −1..1 and subtracts the center. It
 * then converts to radius and angle, rounds both down to multiples of pp_pixelSize, adds 0.03 to
 * the radius, converts back and samples. prepareDraw queues the size and the center before each
 * draw.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

public class PolarPixelateEffect extends ShaderEffect {
    /**
     * One shared instance; the default constructor passes this same PointF, and the queued vec2
     * reads its x and y only when it runs.
     */
    private static final PointF DEFAULT_CENTER = new PointF(0.5f, 0.5f);

    private int pixelSizeLocation;

    private int centerLocation;

    /**
     * Used as the step for both the radius, in −1..1 units, and the angle, in radians.
     */
    private float radius;

    private PointF center;

    @Override
    public String getFragmentDeclarations() {
        return " uniform highp vec2 pp_center;\n" +
                " uniform highp float pp_pixelSize;\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // Example with step 0.05: a radius of 0.37 becomes 0.37 − 0.02 + 0.03 = 0.38.
        return "vec2 normCoord = 2.0 * textureCoordinate - 1.0;\n" +
                "vec2 normCenter = 2.0 * pp_center - 1.0;\n" +
                "//\n" +
                "normCoord -= normCenter;\n" +
                "//\n" +
                "float r = length(normCoord); // to polar coords \n" +
                "float phi = atan(normCoord.y, normCoord.x); // to polar coords \n" +
                "//\n" +
                "r = r - mod(r, pp_pixelSize) + 0.03;\n" +
                "phi = phi - mod(phi, pp_pixelSize);\n" +
                "normCoord.x = r * cos(phi);\n" +
                "normCoord.y = r * sin(phi);\n" +
                "//\n" +
                "normCoord += normCenter;\n" +
                "//\n" +
                "vec2 ppTextureCoordinateToUse = normCoord * 0.5 + 0.5;\n" +
                "//\n" +
                "frame = texture2D(" + textureUniformName + ", ppTextureCoordinateToUse);\n";
    }

    public PolarPixelateEffect() {
        this(0.05f, DEFAULT_CENTER);
    }

    public PolarPixelateEffect(float radius, PointF center) {
        this.radius = radius;
        this.center = center;
    }


    @Override
    public void onProgramLinked(final int program) {
        super.onProgramLinked(program);
        pixelSizeLocation = ShaderUtils.getUniformLocation(program, "pp_pixelSize");
        centerLocation = ShaderUtils.getUniformLocation(program, "pp_center");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setRadius(radius);
        setCenter(center);
    }

    public void setRadius(final float radius) {
        // Zero is ignored, leaving both the field and the uniform at their last value; the shader
        // takes mod by this size.
        if (radius != 0f) {
            this.radius = radius;
            setUniformFloat(pixelSizeLocation, this.radius);
        }
    }

    public void setCenter(final PointF center) {
        this.center = center;
        setUniformVec2(centerLocation, center);
    }

    @Override
    public void setPercentage(int percentage) {
        // Maps 0–100 percent onto −0.1 to 0.1, so percentages below 50 give a negative step; a
        // result of exactly 0 is dropped by setRadius.
        setRadius(percentToValue(percentage, -0.1f, 0.1f));
    }

    @Override
    public int getDefaultPercentage() {
        // The default of 0.05 lies roughly 75 percent of the way from −0.1 to 0.1, and the float
        // quotient is truncated.
        return valueToPercent(0.05f, -0.1f, 0.1f);
    }
}
