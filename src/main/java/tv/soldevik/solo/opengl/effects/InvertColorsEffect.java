/*
 * Replaces red, green and blue with one minus their value, so 0.2 becomes 0.8; alpha passes
 * through unchanged.
 */
package tv.soldevik.solo.opengl.effects;

/**
 * Inverts red, green and blue; alpha is kept.
 */
public class InvertColorsEffect extends ShaderEffect {

    @Override
    public String getFragmentMain(String textureUniformName) {
        return "frame = texture2D(" + textureUniformName + ", textureCoordinate);\n" +
                "frame = vec4(1.0 - frame.rgb, frame.a);\n";
    }
}
