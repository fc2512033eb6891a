/*
 * Warps the sampling coordinates with a 4x4 matrix built by a look-at from an eye that circles the
 * y axis at the given angle. The matrix is rebuilt and uploaded on each setAngle call, including
 * the one in every prepareDraw, and its location comes from onProgramLinked. The control
 * percentage covers a full turn.
 */
package tv.soldevik.solo.opengl.effects;

import android.opengl.Matrix;
import android.util.Log;

import java.util.Arrays;

import tv.soldevik.solo.opengl.ShaderUtils;

public class Transform3DEffect extends ShaderEffect{
    private int matrixLocation;
    private float[] matrix;
    private float angle;

    @Override
    public String getFragmentDeclarations() {
        return "uniform mat4 rotationMatrix;\n";
    }

    @Override
    public String getFragmentMain(String inputFrame) {
        // The w component is 0, so the matrix's translation is ignored and only its rotation acts.
        // For this look-at the result is x * cos(angle) with y unchanged. Example: at 60 degrees x
        // is halved, so the left half of the source fills the frame. Between 90 and 270 degrees x
        // turns negative, and what is sampled then depends on the texture's wrap mode.
        return  "vec4 coordinateToUse = vec4(textureCoordinate, 0.0, 0.0);\n" +
                "coordinateToUse = rotationMatrix * coordinateToUse; \n" +
                "frame = texture2D("+ inputFrame +", coordinateToUse.xy); \n";
    }

    public Transform3DEffect(float angle){
        super();
        this.matrix = new float[16];
        this.angle = angle;
        Matrix.setIdentityM(matrix, 0);
    }

    public Transform3DEffect(){
        this(45f);
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        this.matrixLocation = ShaderUtils.getUniformLocation(program, "rotationMatrix");
    }

    @Override
    public void prepareDraw() {
        super.prepareDraw();
        setAngle(angle);
    }

    public void setAngle(float angle){
        float rad = (float)(Math.PI*angle/180);
        this.angle = angle;
        // The same 16-float buffer is reused for every call, and it is rebuilt each time so
        // nothing accumulates. The eye turns by the angle around the y axis.
        Matrix.setIdentityM(matrix, 0);
        Matrix.setLookAtM(matrix, 0, (float) Math.sin(rad), 0.0f, (float) Math.cos(rad), 0, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        Log.d("Transform", "setRotation angle: "+ angle +" matrix: "+ Arrays.toString(this.matrix));
        setUniformMatrix4(this.matrixLocation, this.matrix);
    }

    @Override
    public void setPercentage(int percentage) {
        // Float arithmetic keeps fractional degrees: 25 gives 90 and 33 gives 118.8. Each call
        // also logs the whole matrix.
        setAngle((360f*percentage)/100);
    }

    @Override
    public int getDefaultPercentage() {
        return valueToPercent(45f, 0f, 360f);
    }
}
