/*
 * A greyscale pass with no uniforms, so nothing is set per draw.
 */
package tv.soldevik.solo.opengl.effects;

/**
 * Replaces each colour by its luminance grey; alpha is kept.
 */
public class GreyScaleEffect extends ShaderEffect {

    @Override
    public String getFragmentDeclarations() {
        // The weights sum to 1.0, so white stays 1.0 and black stays 0.
        return "const highp vec3 gs_luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n";
    }

    @Override
    public String getFragmentMain(String textureUniformName) {
        return "frame = texture2D(" + textureUniformName + ", textureCoordinate);\n" +
                "frame = vec4(vec3(dot(frame.rgb, gs_luminanceWeighting)), frame.a);\n";
    }
}
