/*
 * Magnifies the area around a movable centre by warping the sampling coordinates in the fragment
 * shader, while leaving the outer parts in place. The centre is kept in texture coordinates. Its
 * uniform location is looked up once the program is linked, and the stored centre is uploaded
 * again in every prepareDraw.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

public class StretchDistortionEffect extends ShaderEffect{
    private int centerLocation;
    private PointF center;

    @Override
    public String getFragmentDeclarations() {
        return "uniform highp vec2 stretch_center; \n";
    }

    @Override
    public String getFragmentMain(String inputFrame) {
        // Coordinates are taken to -1..1 and made relative to the centre, and each axis is then
        // warped by its distance x. The new distance is 0.5x + 0.5 * smoothstep(0.25, 0.5, x) * x.
        // Example: x = 0.2 samples at 0.1, which doubles the centre, and x = 0.8 stays at 0.8. The
        // sign is restored afterwards, so the warp is the same on both sides of the centre.
        return "vec2 stretchNormCoord = 2.0 * textureCoordinate - 1.0;\n" +
                "vec2 stretchNormCenter = 2.0 * stretch_center - 1.0;\n" +
                "//\n" +
                "stretchNormCoord -= stretchNormCenter;\n" +
                "mediump vec2 s = sign(stretchNormCoord);\n" +
                "stretchNormCoord = abs(stretchNormCoord);\n" +
                "stretchNormCoord = 0.5 * stretchNormCoord + 0.5 * smoothstep(0.25, 0.5, stretchNormCoord) * stretchNormCoord;\n" +
                "stretchNormCoord = s * stretchNormCoord;\n" +
                "//\n" +
                "stretchNormCoord += stretchNormCenter;\n" +
                "//\n" +
                "vec2 stretchTextureCoordinateToUse = stretchNormCoord * 0.5 + 0.5;\n" +
                "//\n" +
                "frame = texture2D(" + inputFrame + ", stretchTextureCoordinateToUse); \n";
    }

    public StretchDistortionEffect(){
        this(new PointF(0.5f, 0.5f));
    }

    public StretchDistortionEffect(PointF centerIn){
        super();
        this.center = centerIn;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        this.centerLocation = ShaderUtils.getUniformLocation(program, "stretch_center");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setCenter(this.center);
    }

    public void setCenter(PointF center){
        this.center = center;
        setUniformVec2(this.centerLocation, center);
    }
}
