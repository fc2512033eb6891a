/*
 * Copies each pixel unchanged by sampling the texture at its own coordinate.
 */
package tv.soldevik.solo.opengl.effects;

public class NoEffect extends ShaderEffect {

    @Override
    public String getFragmentMain(String textureUniformName) {
        return "frame = texture2D(" + textureUniformName + ", textureCoordinate);\n";
    }
}
