/*
 * Builds the GLSL ES fragment shader source that combines a mask texture with one or two shader
 * effects. composeFragmentShader is the entry point. When the portrait and background effects
 * compare equal, it emits one effect. Otherwise it emits a header with both effects' declarations
 * and a main that runs the portrait effect where the mask's red channel is 1.0 and the background
 * effect where it is 0.0. Every generated main declares frame, samples maskImageTexture and writes
 * frame to gl_FragColor, so the effect main snippets are what assign frame.
 */
package tv.soldevik.solo.opengl;

import android.text.TextUtils;

import tv.soldevik.solo.opengl.effects.ShaderEffect;
import tv.soldevik.solo.utils.Utils;

/**
 * Has only static methods and keeps no state between calls.
 */
public class FragmentShaderComposer {

    /**
     * Because + binds tighter than ?:, the false branch is the dual header concatenated with the
     * dual main. The equals call dereferences portraitShaderEffect, so a null portrait effect
     * throws before the null checks in buildDualShaderHeader are reached.
     */
    public static String composeFragmentShader(boolean isCustomBackground, boolean isImage,
                                               ShaderEffect portraitShaderEffect, ShaderEffect backShaderEffect) {
        return portraitShaderEffect.equals(backShaderEffect) ?
                composeSingleShader(isCustomBackground, isImage, portraitShaderEffect)
                : buildDualShaderHeader(isCustomBackground, isImage, portraitShaderEffect, backShaderEffect)
                + buildDualMainFunction(isCustomBackground, portraitShaderEffect, backShaderEffect);
    }

    public static String composeSingleShader(boolean isCustomBackground, boolean isImage, ShaderEffect shaderEffect) {
        return buildSingleShaderHeader(isCustomBackground, isImage, shaderEffect)
                + buildSingleMainFunction(isCustomBackground, shaderEffect);
    }


    /**
     * isImage picks sampler2D for the input textures, and otherwise samplerExternalOES.
     * bgImageTexture is declared only when isCustomBackground is true, so generated code may name
     * that uniform only in that case.
     */
    private static String buildShaderHeader(boolean isCustomBackground, boolean isImage) {
        // Both helpers test exact equality, so a mask red value such as 0.5 satisfies neither
        // isForeground nor isntForeground.
        return isCustomBackground ?
                String.format(
                        "#extension GL_OES_EGL_image_external : require\n" +
                                "precision mediump float;\n" +
                                "//\n" +
                                "varying vec2 textureCoordinate;\n" +
                                "%s" + //foregound input
                                "uniform sampler2D maskImageTexture;\n" +
                                "%s" + // background input
                                "//\n" +
                                "bool isForeground(vec4 vColor){\n" +
                                "     return vColor.r == 1.0;\n" +
                                "}\n" +
                                "//\n" +
                                "bool isntForeground(vec4 vColor){\n" +
                                "    return vColor.r == 0.0;\n" +
                                "}\n" +
                                "//\n",
                        (isImage ? "uniform sampler2D inputImageTexture;\n" : "uniform samplerExternalOES inputImageTexture;\n"),
                        (isImage ? "uniform sampler2D bgImageTexture;\n" : "uniform samplerExternalOES bgImageTexture;\n")
                ) : String.format(
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "//\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "%s" + //foregound input
                        "uniform sampler2D maskImageTexture;\n" +
                        "%s" + // background input
                        "//\n" +
                        "bool isForeground(vec4 vColor){\n" +
                        "     return vColor.r == 1.0;\n" +
                        "}\n" +
                        "//\n" +
                        "bool isntForeground(vec4 vColor){\n" +
                        "    return vColor.r == 0.0;\n" +
                        "}\n" +
                        "//\n",
                (isImage ? "uniform sampler2D inputImageTexture;\n" : "uniform samplerExternalOES inputImageTexture;\n"),
                ""
        );


    }

    private static String buildSingleShaderHeader(boolean isCustomBackground, boolean isImage, ShaderEffect shaderEffect) {
        String header = buildShaderHeader(isCustomBackground, isImage);
        // TextUtils.concat returns a CharSequence, which is why toString is needed to get a
        // String.
        return TextUtils.concat(
                header,
                shaderEffect.getFragmentDeclarations()
        ).toString();
    }

    /**
     * If both effects are null, only the header is returned. If one is null, the other effect's
     * declarations are used as they are. Only when both are present do their declarations go
     * through Utils.mergeUniqueLines.
     */
    private static String buildDualShaderHeader(boolean isCustomBackground, boolean isImage, ShaderEffect shaderEffect, ShaderEffect backShaderEffect) {
        String header = buildShaderHeader(isCustomBackground, isImage);

        if (shaderEffect == null && backShaderEffect == null) {
            return header;
        } else if (shaderEffect == null) {
            return TextUtils.concat(
                    header,
                    backShaderEffect.getFragmentDeclarations()
            ).toString();
        } else if (backShaderEffect == null) {
            return TextUtils.concat(
                    header,
                    shaderEffect.getFragmentDeclarations()
            ).toString();
        } else {
            header += Utils.mergeUniqueLines(
                    shaderEffect.getFragmentDeclarations(),
                    backShaderEffect.getFragmentDeclarations(),
                    "\n"
            );
        }
        return header;
    }

    /**
     * The mask is sampled at the same textureCoordinate as the effects, so each pixel's region
     * decision lines up with the pixel being shaded.
     */
    private static String buildDualMainFunction(boolean isCustomBackground, ShaderEffect portraitShaderEffect, ShaderEffect backShaderEffect) {
        String mainFunction = "" +
                "void main() {\n" +
                "    vec4 frame;\n" +
                "    vec4 mask = texture2D(maskImageTexture, textureCoordinate);\n" +
                "//\n";
        mainFunction += buildDualMaskBody(isCustomBackground, portraitShaderEffect, backShaderEffect);
        mainFunction += "" +
                "    gl_FragColor = frame;\n" +
                "}\n";
        return mainFunction;
    }

    /**
     * Example: an empty portrait snippet with a non-empty background snippet gives only an
     * isntForeground block, so only pixels whose mask red is exactly 0.0 run the background code.
     */
    private static String buildDualMaskBody(boolean isCustomBackground, ShaderEffect portraitShaderEffect, ShaderEffect backShaderEffect) {
        String body;

        if (TextUtils.isEmpty(portraitShaderEffect.getFragmentMain("inputImageTexture")) &&
                TextUtils.isEmpty(backShaderEffect.getFragmentMain(getBackgroundTextureName(isCustomBackground)))) {
            body = "";
        } else if (TextUtils.isEmpty(portraitShaderEffect.getFragmentMain("inputImageTexture"))) {
            body = String.format("" +
                            "if (isntForeground(mask)) {\n" +
                            "%s" +
                            "}\n",
                    backShaderEffect.getFragmentMain(getBackgroundTextureName(isCustomBackground)));
        } else if (TextUtils.isEmpty(backShaderEffect.getFragmentMain(getBackgroundTextureName(isCustomBackground)))) {
            body = String.format("" +
                            "if (isForeground(mask)) {\n" +
                            "%s" +
                            "}\n",
                    portraitShaderEffect.getFragmentMain("inputImageTexture"));
        } else {
            body = String.format("" +
                            "if (isForeground(mask)) {\n" +
                            "%s" +
                            "} else {\n" +
                            "%s" +
                            "} \n",
                    portraitShaderEffect.getFragmentMain("inputImageTexture"),
                    backShaderEffect.getFragmentMain(getBackgroundTextureName(isCustomBackground))
            );
        }

        return body;
    }

    /**
     * With a custom background, the one effect runs twice: on inputImageTexture for the foreground
     * and on bgImageTexture elsewhere. Without one, the snippet runs on every pixel whatever the
     * mask holds.
     */
    private static String buildSingleMainFunction(boolean isCustomBackground, ShaderEffect shaderEffect) {
        String mainFunction = "" +
                "void main() {\n" +
                "    vec4 frame;\n" +
                "    vec4 mask = texture2D(maskImageTexture, textureCoordinate);\n" +
                "//\n";

        if (isCustomBackground) {
            mainFunction += String.format("" +
                            "if (isForeground(mask)) {\n" +
                            "%s" +
                            "} else {\n" +
                            "%s" +
                            "} \n",
                    shaderEffect.getFragmentMain("inputImageTexture"),
                    shaderEffect.getFragmentMain("bgImageTexture"));
        } else {
            mainFunction += shaderEffect.getFragmentMain("inputImageTexture");
        }

        mainFunction += "" +
                "    gl_FragColor = frame;\n" +
                "}\n";
        return mainFunction;
    }

    /**
     * These names must match the uniforms declared in buildShaderHeader, where bgImageTexture
     * exists only for a custom background.
     */
    private static String getBackgroundTextureName(boolean isCustomBackground) {
        return isCustomBackground ? "bgImageTexture" : "inputImageTexture";
    }

}
