package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Élément d'effet de traitement d'image / vidéo
 * qui s'appuie sur le langage GLSL : OpenGL Shading Language.
 */
public abstract class ShaderEffect {

    /**
     * le pseudo de l'effet
     */
    protected String name;

    /**
     * les dimensions de la scène où est appliqué l'effet
     */
    private int width;

    /**
     * Width and height stay 0 until setSize is called, and subclasses read or divide by them.
     */
    private int height;

    /**
     * file des actions à effectuer si besoin de définir des valeurs de variables GLSL
     * passées par référence
     */
    private LinkedList<Runnable> runOnDrawQueue;

    protected ShaderEffect() {

        runOnDrawQueue = new LinkedList<Runnable>();

        // The name is the simple class name, so equals and hashCode treat all instances of one
        // class as the same effect, whatever their parameters.
        name = getClass().getSimpleName();
    }

    /**
     * définition des éventuelles déclarations
     * du vertex shader nécessaires à l'application de l'effet
     *
     * @return déclarations du vertex shader
     */
    public String getVertexDeclarations() {
        return "";
    }

    /**
     * définition du main du vertex shader spécifique à l'effet
     *
     * @return main du vertex shader
     */
    public String getVertexMain() {
        // Subclasses that extend the vertex main append to this text, so gl_Position and
        // textureCoordinate are assigned before their own lines use them.
        return "  gl_Position = position;\n" +
                "  textureCoordinate = (uSTMatrix * inputTextureCoordinate).xy;\n";
    }

    /**
     * définition des éventuelles déclarations
     * du fragment shader nécessaires à l'application de l'effet
     *
     * @return déclarations du fragment shader
     */
    public String getFragmentDeclarations() {
        return "";
    }

    /**
     * définition du main du fragment shader spécifique à l'effet
     *
     * @return main du fragment shader
     */
    public String getFragmentMain(String textureUniformName) {
        return "";
    }

    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * mise à disposition du shader compilé à l'effet
     *
     * @param program the shader compilé
     */
    public void onProgramLinked(final int program) {
    }

    /**
     * préparation à l'application de l'effet sur la texture
     */
    public void prepareDraw() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Comparing runtime classes keeps a subclass from being equal to its parent even when the
        // names match.
        if (o == null || getClass() != o.getClass()) return false;

        final ShaderEffect that = (ShaderEffect) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    /**
     * conversion d'une valeur exprimée en pourcentage en un flottant entre start et end
     * @param percentage le pourcentage
     * @param start valeur minimum cible 
     * @param end valeur maximum cible
     * @return la valeur entre start et end correspondant au pourcentage
     */
    protected float percentToValue(int percentage, float start, float end) {
        // Linear map: 50 percent of -2..2 gives 0. Percentages outside 0..100 extrapolate past
        // start or end.
        return ((end - start) * percentage / 100.0f) + start;
    }


    /**
     * conversion d'une valeur exprimée en pourcentage en un entier entre start et end
     * @param percentage le pourcentage
     * @param start valeur minimum cible
     * @param end valeur maximum cible
     * @return la valeur entre start et end correspondant au pourcentage
     */
    protected int percentToValue(int percentage, int start, int end) {
        // Integer division truncates toward zero: 42 percent of 4..32 gives 1176 / 100 = 11, plus
        // 4, which is 15.
        return ((end - start) * percentage / 100) + start;
    }

    /**
     * conversion d'une valeur entière en un pourcentage
     * @param value la valeur entière 
     * @param start valeur minimum cible
     * @param end valeur maximum cible
     * @return le percentage
     */
    protected int valueToPercent(int value, int start, int end) {
        float value4OnePercent = (end - start) / 100f;
        // The cast truncates toward zero, so a round trip through percentToValue can land below
        // the original value. When start equals end the step is 0, and the cast then yields
        // Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
        return (int) ((value - start) / value4OnePercent);
    }

    /**
     * conversion d'une valeur flottante en un pourcentage
     * @param value la valeur flottante (remarquez que les valeurs passées
     *              doivent être avec un suffixe f)
     * @param start valeur minimum cible
     * @param end valeur maximum cible
     * @return le percentage
     */
    protected int valueToPercent(float value, float start, float end) {
        float value4OnePercent = (end - start) / 100f;
        // Same truncation as the integer version: 5 in 1..100 gives 4.04, which becomes 4.
        return (int) ((value - start) / value4OnePercent);
    }

    /**
     * Définition de la valeur de l'effet en fonction d'un percentage.
     * @param percentage le pourcentage 
     */
    public void setPercentage(int percentage) {
    }

    /**
     * Valeur par défaut pour l'effet
     * @return le percentage, -1 si ne s'applique pas
     */
    public int getDefaultPercentage() {
        // A value of -1 marks an effect that has no percentage control.
        return -1;
    }

    /**
     * affectation à une variable uniform float au sein du fragment shader de la valeur qui lui correspond
     * @param location id de la variable shader
     * @param floatValue la valeur 
     */
    protected void setUniformFloat(final int location, final float floatValue) {
        // Nothing is sent to GL here. The value is captured now and applied when
        // runPendingRunnables runs, which must be on the thread owning the GL context with this
        // effect's program in use.
        queueOnDraw(new Runnable() {

            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     * affectation à une variable uniform vec3 au sein du fragment shader de la valeur qui lui correspond
     * @param location id de la variable shader
     * @param arrayValue la valeur
     */
    protected void setUniformVec3(final int location, final float[] arrayValue) {
        queueOnDraw(new Runnable() {

            public void run() {
                // FloatBuffer.wrap does not copy, so the array's contents at run time are what
                // gets sent.
                GLES20.glUniform3fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    /**
     * affectation à une variable uniform vec2 au sein du fragment shader de la valeur qui lui correspond
     * @param location id de la variable shader
     * @param point la valeur (exprimé sous forme d'un PointF)
     */
    protected void setUniformVec2(final int location, final PointF point) {
        queueOnDraw(new Runnable() {

            public void run() {
                // The point is read when the action runs, not when it is queued, so later changes
                // to the same PointF are what reach the shader.
                float[] vec2 = new float[]{point.x, point.y};
                GLES20.glUniform2fv(location, 1, vec2, 0);
            }
        });
    }


    /**
     * affectation à une variable uniform mat3 au sein du fragment shader de la valeur qui lui correspond
     * @param location id de la variable shader
     * @param matrix la valeur (exprimé sous forme de matrix (tableau de 3 vecteurs))
     */
    protected void setUniformMatrix3(final int location, final float[] matrix) {
        queueOnDraw(new Runnable() {

            public void run() {
                // The array is read when the action runs and must hold at least 9 floats.
                GLES20.glUniformMatrix3fv(location, 1, false, matrix, 0);
            }
        });
    }

    /**
     * affectation à une variable uniform mat4 au sein du fragment shader de la valeur qui lui correspond
     * @param location id de la variable shader
     * @param matrix la valeur (exprimé sous forme de matrix (tableau de 4 vecteurs))
     */
    protected void setUniformMatrix4(final int location, final float[] matrix) {
        queueOnDraw(new Runnable() {

            public void run() {
                // The array is read when the action runs and must hold at least 16 floats.
                GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
            }
        });
    }


    /**
     * Ajout d'une action à effectuer sur une variable uniform
     * @param runnable action à effectuer
     */
    protected void queueOnDraw(Runnable runnable) {
        synchronized (runOnDrawQueue) {
            runOnDrawQueue.addLast(runnable);
        }
    }

    /**
     * execution des actions en attente
     */
    public void runPendingRunnables() {
        // Actions run in queue order, so when a location was set several times the last value
        // wins. The queue is locked while it drains: actions that a running action queues run in
        // the same pass, and other threads wait until the pass ends.
        synchronized (runOnDrawQueue) {
            while (!runOnDrawQueue.isEmpty()) {
                runOnDrawQueue.removeFirst().run();
            }
        }
    }
}
