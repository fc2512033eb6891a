/*
 * Darkens or tints the frame toward a colour as distance from a centre grows. It blends smoothly
 * between a start radius and an end radius in texture coordinates. Centre, colour, start and end
 * are kept in fields, located after linking and all pushed again in every prepareDraw. The control
 * percentage moves only the start radius.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

public class VignetteEffect extends ShaderEffect{
    private int centerLocation;
    private int colorLocation;
    private int startLocation;
    private int endLocation;

    private PointF center;
    private float[] color;
    private float start;
    private float end;

    @Override
    public String getFragmentDeclarations() {
        return " uniform lowp vec2 vignetteCenter;\n" +
                " uniform lowp vec3 vignetteColor;\n" +
                " uniform highp float vignetteStart;\n" +
                " uniform highp float vignetteEnd;\n";
    }

    @Override
    public String getFragmentMain(String inputFrame) {
        // smoothstep is 0 up to the start distance and 1 beyond the end distance, and each RGB
        // channel is mixed toward the colour by that amount. Example with the defaults 0.3 and
        // 0.75: the centre is unchanged, while a corner at about 0.707 gets roughly 0.97 of the
        // colour.
        return "frame = texture2D(" + inputFrame + ", textureCoordinate);\n" +
                "lowp float d = distance(textureCoordinate, vignetteCenter);\n" +
                "lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n" +
                "frame = vec4(mix(frame.x, vignetteColor.x, percent), mix(frame.y, vignetteColor.y, percent), mix(frame.z, vignetteColor.z, percent), frame.a);\n";
    }

    public VignetteEffect(){
        this(new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.3f, 0.75f);
    }

    public VignetteEffect(PointF vignetteCenter, float[] vignetteColor, float vignetteStart, float vignetteEnd){
        super();
        this.center = vignetteCenter;
        // The array reference is stored, not copied, so later changes to the caller's array reach
        // the shader at the next prepareDraw. It must hold at least three floats for the vec3
        // upload.
        this.color = vignetteColor;
        this.start = vignetteStart;
        this.end = vignetteEnd;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        this.centerLocation = ShaderUtils.getUniformLocation(program, "vignetteCenter");
        this.colorLocation = ShaderUtils.getUniformLocation(program, "vignetteColor");
        this.startLocation = ShaderUtils.getUniformLocation(program, "vignetteStart");
        this.endLocation = ShaderUtils.getUniformLocation(program, "vignetteEnd");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setCenter(this.center);
        setColor(this.color);
        setStart(this.start);
        setEnd(this.end);
    }

    public void setCenter(PointF vignetteCenter){
        this.center = vignetteCenter;
        setUniformVec2(this.centerLocation, this.center);
    }

    public void setColor(float[] vignetteColor){
        this.color = vignetteColor;
        setUniformVec3(this.colorLocation, this.color);
    }

    public void setStart(float vignetteStart){
        this.start = vignetteStart;
        setUniformFloat(this.startLocation, this.start);
    }

    public void setEnd(float vignetteEnd){
        this.end = vignetteEnd;
        setUniformFloat(this.endLocation, this.end);
    }

    @Override
    public void setPercentage(int percentage) {
        // The start radius ranges over 0 to 0.75, and the end radius stays where it was.
        setStart(percentToValue(percentage, 0f, 0.75f));
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(0.3f, 0f, 0.75f);
    }
}
