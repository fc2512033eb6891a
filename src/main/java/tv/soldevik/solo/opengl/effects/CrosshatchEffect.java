/*
 * Renders the image as black hatch lines on white, adding more line directions as a pixel gets
 * darker. The spacing and line-width uniform locations are cached on link. prepareDraw resends
 * both stored values. setSpacing clamps the spacing so that it is never finer than one pixel of
 * the current width.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class CrosshatchEffect extends ShaderEffect {

    @Override
    public String getFragmentDeclarations() {
        return "uniform highp float crossHatchSpacing;\n"
                + "uniform highp float ch_lineWidth;\n"
                + "const highp vec3 CH_W = vec3(0.2125, 0.7154, 0.0721);\n";
    }

    @Override
    public String getFragmentMain(String texture) {
        // Luminance uses Rec. 709-style weights. Each threshold below 1.0, 0.75, 0.5 and 0.3 adds
        // one more diagonal line family, so the darkest pixels get all four. A pixel is black if
        // any enabled family has mod(...) ≤ lineWidth. With the defaults of 0.03 and 0.003, lines
        // cover a tenth of each period.
        return "frame = texture2D(" + texture + ", textureCoordinate);\n"
                + "highp float luminance = dot(texture2D(" + texture + ", textureCoordinate).rgb, CH_W);\n"
                + "lowp vec4 colorToDisplay = vec4(1.0, 1.0, 1.0, 1.0);\n"
                + "if (luminance < 1.00) {\n"
                + "    if (mod(textureCoordinate.x + textureCoordinate.y, crossHatchSpacing) <= ch_lineWidth) {\n"
                + "        colorToDisplay = vec4(0.0, 0.0, 0.0, 1.0);\n"
                + "    }\n"
                + "}\n"
                + "if (luminance < 0.75) {\n"
                + "    if (mod(textureCoordinate.x - textureCoordinate.y, crossHatchSpacing) <= ch_lineWidth) {\n"
                + "        colorToDisplay = vec4(0.0, 0.0, 0.0, 1.0);\n"
                + "    }\n"
                + "}\n"
                + "if (luminance < 0.50) {\n"
                + "    if (mod(textureCoordinate.x + textureCoordinate.y - (crossHatchSpacing / 2.0), crossHatchSpacing) <= ch_lineWidth) {\n"
                + "        colorToDisplay = vec4(0.0, 0.0, 0.0, 1.0);\n"
                + "    }\n"
                + "}\n"
                + "if (luminance < 0.3) {\n"
                + "    if (mod(textureCoordinate.x - textureCoordinate.y - (crossHatchSpacing / 2.0), crossHatchSpacing) <= ch_lineWidth) {\n"
                + "        colorToDisplay = vec4(0.0, 0.0, 0.0, 1.0);\n"
                + "    }\n"
                + "}\n"
                + "frame = colorToDisplay;\n";
    }

    private int spacingLocation;
    private int lineWidthLocation;
    private float spacing;
    private float lineWidth;

    /**
     * Default constructor
     */
    public CrosshatchEffect() {
        this(0.03f, 0.003f);
    }

    /**
     * Constructor
     *
     * @param crossHatchSpacing 0.03 by default
     * @param lineWidth         0.003 by default
     */
    public CrosshatchEffect(float crossHatchSpacing, float lineWidth) {
        this.spacing = crossHatchSpacing;
        this.lineWidth = lineWidth;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);

        spacingLocation = ShaderUtils.getUniformLocation(program, "crossHatchSpacing");
        lineWidthLocation = ShaderUtils.getUniformLocation(program, "ch_lineWidth");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();

        setSpacing(spacing);
        setLineWidth(lineWidth);
    }

    /**
     * The fractional width of the image to use as a size for the crosshatches
     */
    public void setSpacing(float crossHatchSpacing) {
        // The lower bound is one pixel of the current width, or 1/2048 when getWidth returns 0. At
        // a width of 1000, a request of 0.0005 is raised to 0.001.
        float singlePixelSpacing;
        if (getWidth() != 0) {
            singlePixelSpacing = 1.0f / getWidth();
        } else {
            singlePixelSpacing = 1.0f / 2048.0f;
        }

        if (crossHatchSpacing < singlePixelSpacing) {
            this.spacing = singlePixelSpacing;
        } else {
            this.spacing = crossHatchSpacing;
        }

        // The clamped value, not the requested one, is stored and uploaded. Because prepareDraw
        // passes it back in, it is checked again against the width at that time.
        setUniformFloat(spacingLocation, this.spacing);
    }

    /**
     * A relative width for the crosshatch lines
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        setUniformFloat(lineWidthLocation, lineWidth);
    }

    @Override
    public void setPercentage(int percentage) {
        // Both values grow with the percentage. If both reach 0.001, mod is always below the line
        // width, so every pixel whose luminance enables hatching turns black.
        setSpacing(percentToValue(percentage, 0.001f, 0.06f));
        setLineWidth(percentToValue(percentage, 0.001f, 0.006f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(0.03f, 0.001f, 0.06f);
    }
}
