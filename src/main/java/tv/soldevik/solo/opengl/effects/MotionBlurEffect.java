/*
 * Smears the image along one direction by blending nine texture samples per pixel: the pixel
 * itself plus four steps backward and four forward along a step vector. The vertex stage builds
 * the eight offset coordinates from the uniform mb_directionalTexelStep and hands them to the
 * fragment stage as varyings, where they are weighted and summed. updateTexelOffsets derives that
 * vector from blurSize, blurAngle and the scene height, and queues it only once setSize has given
 * a positive height. prepareDraw queues it again before each draw. onProgramLinked must run before
 * any value is queued, because the location is read when the value is queued.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

public class MotionBlurEffect extends ShaderEffect {

    /**
     * Uniform location found in onProgramLinked; each queued vec2 carries the value this field had
     * when it was queued.
     */
    private int directionalTexelStepLocation;

    /**
     * Length of one step in pixels; updateTexelOffsets divides it by the height to get
     * texture-coordinate units.
     */
    private float blurSize;

    /**
     * Angle in degrees; at 0 the step lies along y only, since sin 0 is 0, and at 90 it lies along
     * x.
     */
    private float blurAngle;

    @Override
    public String getVertexDeclarations() {
        // Keeps the base declarations and adds the step uniform and eight varyings, four behind
        // the pixel and four ahead of it.
        return super.getVertexDeclarations() +
                "uniform vec2 mb_directionalTexelStep;\n" +
                "varying vec2 oneStepBackTextureCoordinate;\n" +
                "varying vec2 twoStepsBackTextureCoordinate;\n" +
                "varying vec2 threeStepsBackTextureCoordinate;\n" +
                "varying vec2 fourStepsBackTextureCoordinate;\n" +
                "varying vec2 oneStepForwardTextureCoordinate;\n" +
                "varying vec2 twoStepsForwardTextureCoordinate;\n" +
                "varying vec2 threeStepsForwardTextureCoordinate;\n" +
                "varying vec2 fourStepsForwardTextureCoordinate;\n";
    }

    @Override
    public String getVertexMain() {
        // The base main runs first because it assigns textureCoordinate, which every offset below
        // is computed from.
        return super.getVertexMain() +
                "oneStepBackTextureCoordinate = textureCoordinate - mb_directionalTexelStep;\n" +
                "twoStepsBackTextureCoordinate = textureCoordinate - 2.0 * mb_directionalTexelStep;\n" +
                "threeStepsBackTextureCoordinate = textureCoordinate - 3.0 * mb_directionalTexelStep;\n" +
                "fourStepsBackTextureCoordinate = textureCoordinate - 4.0 * mb_directionalTexelStep;\n" +
                "oneStepForwardTextureCoordinate = textureCoordinate + mb_directionalTexelStep;\n" +
                "twoStepsForwardTextureCoordinate = textureCoordinate + 2.0 * mb_directionalTexelStep;\n" +
                "threeStepsForwardTextureCoordinate = textureCoordinate + 3.0 * mb_directionalTexelStep;\n" +
                "fourStepsForwardTextureCoordinate = textureCoordinate + 4.0 * mb_directionalTexelStep;\n";
    }

    @Override
    public String getFragmentDeclarations() {
        // The fragment stage redeclares the same eight varyings, with matching names, to receive
        // the interpolated coordinates.
        return " varying vec2 oneStepBackTextureCoordinate;\n varying vec2 twoStepsBackTextureCoordinate;\n varying vec2 threeStepsBackTextureCoordinate;\n varying vec2 fourStepsBackTextureCoordinate;\n varying vec2 oneStepForwardTextureCoordinate;\n varying vec2 twoStepsForwardTextureCoordinate;\n varying vec2 threeStepsForwardTextureCoordinate;\n varying vec2 fourStepsForwardTextureCoordinate;\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        // The weights sum to 0.18 + 2 × (0.15 + 0.12 + 0.09 + 0.05) = 1.0, so overall brightness
        // is kept; the first line uses = and so replaces any earlier frame value.
        return  "frame = texture2D(" + textureUniformName + ", textureCoordinate) * 0.18;\n" +
                "frame += texture2D(" + textureUniformName + ", oneStepBackTextureCoordinate) * 0.15;\n" +
                "frame += texture2D(" + textureUniformName + ", twoStepsBackTextureCoordinate) *  0.12;\n" +
                "frame += texture2D(" + textureUniformName + ", threeStepsBackTextureCoordinate) * 0.09;\n" +
                "frame += texture2D(" + textureUniformName + ", fourStepsBackTextureCoordinate) * 0.05;\n" +
                "frame += texture2D(" + textureUniformName + ", oneStepForwardTextureCoordinate) * 0.15;\n" +
                "frame += texture2D(" + textureUniformName + ", twoStepsForwardTextureCoordinate) *  0.12;\n" +
                "frame += texture2D(" + textureUniformName + ", threeStepsForwardTextureCoordinate) * 0.09;\n" +
                "frame += texture2D(" + textureUniformName + ", fourStepsForwardTextureCoordinate) * 0.05;\n";
    }

    public MotionBlurEffect() {
        // Defaults to a step of 2.5 pixels at angle 0.
        this(2.5f, 0f);
    }

    public MotionBlurEffect(float blurSize, float angle) {
        this.blurSize = blurSize;
        this.blurAngle = angle;
    }


    @Override
    public void onProgramLinked(final int program) {
        super.onProgramLinked(program);
        directionalTexelStepLocation = ShaderUtils.getUniformLocation(program, "mb_directionalTexelStep");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();

        // Goes through setBlurAngle so that the offsets are recomputed from the current size and
        // queued for this draw.
        setBlurAngle(blurAngle);
    }

    public void setBlurAngle(final float blurAngle) {
        this.blurAngle = blurAngle;
        updateTexelOffsets();
    }

    @Override
    public void setSize(final int width, final int height) {
        super.setSize(width, height);
        // A new height changes the step length in texture units, so the offsets must be rebuilt.
        updateTexelOffsets();
    }

    private void updateTexelOffsets() {
        // Until a positive height is known nothing is queued, which avoids dividing by zero.
        if (getHeight() > 0) {
            // Fixed at 1, so x and y are both scaled by the height. Example: blurSize 2.5, angle
            // 0, height 720 gives x = 0 and y = 2.5 / 720 ≈ 0.00347.
            float aspectRatio = 1.0f;
            PointF texelOffsets = new PointF();
            texelOffsets.x = (float) (blurSize * Math.sin(blurAngle * Math.PI / 180.0f) * aspectRatio / getHeight());
            texelOffsets.y = (float) (blurSize * Math.cos(blurAngle * Math.PI / 180.0f) / getHeight());
            // A new PointF is made on each call; the queued action reads its x and y when it runs.
            setUniformVec2(directionalTexelStepLocation, texelOffsets);
        }
    }

    @Override
    public void setPercentage(int percentage) {
        // Maps 0–100 percent onto 0–180 degrees, so 50 percent gives 90 degrees, a step along x.
        setBlurAngle(percentToValue(percentage, 0f, 180f));
    }

    @Override
    public int getDefaultPercentage() {
        // An angle of 0 degrees corresponds to 0 percent.
        return valueToPercent(0f, 0f, 180f);
    }
}
