/*
 * Gives every 3x3 neighbourhood effect the texture coordinates of a pixel's eight neighbours. The
 * vertex stage turns the texel-sized steps i3x3_texelWidth and i3x3_texelHeight into eight
 * varyings, and a subclass's fragment stage samples them. Each step is lineSize divided by the
 * output size in pixels. The steps are therefore computed again when the size changes and before
 * each draw. onProgramLinked must come first so the uniform locations are known.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Base of the 3x3 neighbourhood effects: the vertex stage passes the eight neighbour coordinates,
 * lineSize texels away, as varyings. The texel uniforms keep one name in every 3x3 effect, so two
 * of them share the uniforms in a dual shader.
 */
public class Image3x3TextureSamplingEffect extends ShaderEffect {

    private int texelWidthLocation;
    private int texelHeightLocation;

    /**
     * Neighbour distance in pixels: 1 samples the adjacent pixels, and 2 skips one pixel on each
     * side.
     */
    private float lineSize = 1f;

    @Override
    public String getVertexDeclarations() {
        return super.getVertexDeclarations() +
                "uniform highp float i3x3_texelWidth;\n" +
                "uniform highp float i3x3_texelHeight;\n" +
                "varying vec2 leftTextureCoordinate;\n" +
                "varying vec2 rightTextureCoordinate;\n" +
                "varying vec2 topTextureCoordinate;\n" +
                "varying vec2 topLeftTextureCoordinate;\n" +
                "varying vec2 topRightTextureCoordinate;\n" +
                "varying vec2 bottomTextureCoordinate;\n" +
                "varying vec2 bottomLeftTextureCoordinate;\n" +
                "varying vec2 bottomRightTextureCoordinate;\n";
    }

    @Override
    public String getVertexMain() {
        // Appends to the parent's vertex code, which supplies textureCoordinate. A smaller y
        // counts as top here, so topRight is the coordinate plus (w, -h), and bottomLeft is the
        // coordinate minus that same step.
        return super.getVertexMain() +
                "vec2 widthStep = vec2(i3x3_texelWidth, 0.0);\n" +
                "vec2 heightStep = vec2(0.0, i3x3_texelHeight);\n" +
                "vec2 widthHeightStep = vec2(i3x3_texelWidth, i3x3_texelHeight);\n" +
                "vec2 widthNegativeHeightStep = vec2(i3x3_texelWidth, -i3x3_texelHeight);\n" +
                "leftTextureCoordinate = textureCoordinate - widthStep;\n" +
                "rightTextureCoordinate = textureCoordinate + widthStep;\n" +
                "topTextureCoordinate = textureCoordinate - heightStep;\n" +
                "topLeftTextureCoordinate = textureCoordinate - widthHeightStep;\n" +
                "topRightTextureCoordinate = textureCoordinate + widthNegativeHeightStep;\n" +
                "bottomTextureCoordinate = textureCoordinate + heightStep;\n" +
                "bottomLeftTextureCoordinate = textureCoordinate - widthNegativeHeightStep;\n" +
                "bottomRightTextureCoordinate = textureCoordinate + widthHeightStep;\n";
    }

    @Override
    public String getFragmentDeclarations() {
        // Super is not called here, so these varyings are the whole fragment declaration list at
        // this level. Subclasses append their uniforms after it.
        return "varying vec2 leftTextureCoordinate;\n" +
                "varying vec2 rightTextureCoordinate;\n" +
                "//\n" +
                "varying vec2 topTextureCoordinate;\n" +
                "varying vec2 topLeftTextureCoordinate;\n" +
                "varying vec2 topRightTextureCoordinate;\n" +
                "//\n" +
                "varying vec2 bottomTextureCoordinate;\n" +
                "varying vec2 bottomLeftTextureCoordinate;\n" +
                "varying vec2 bottomRightTextureCoordinate;\n";
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        texelWidthLocation = ShaderUtils.getUniformLocation(program, "i3x3_texelWidth");
        texelHeightLocation = ShaderUtils.getUniformLocation(program, "i3x3_texelHeight");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setLineSize(lineSize);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The texel steps depend on the output size, so a resize must recompute them.
        setLineSize(lineSize);
    }

    /**
     * Distance of the neighbours in pixels. Nothing is queued before setSize gives a width.
     */
    public void setLineSize(float size) {
        lineSize = size;
        // Guards the division, since width and height are 0 before setSize. Example: lineSize 2 on
        // a 1080-pixel-wide output gives a texel width of 2/1080, about 0.00185. The new size is
        // stored even when nothing can be sent yet.
        if (getWidth() > 0 && getHeight() > 0) {
            setUniformFloat(texelWidthLocation, size / getWidth());
            setUniformFloat(texelHeightLocation, size / getHeight());
        }
    }
}
