/*
 * Builds vertex shader source text from one or two ShaderEffects. A fixed header declares
 * uSTMatrix, the position and texture attributes and the textureCoordinate varying, then the
 * effects add their declarations and the body of main. When both effects are equal, one effect's
 * code is used once; otherwise the declarations and bodies of both are combined with
 * Utils.mergeUniqueLines.
 */
package tv.soldevik.solo.opengl;

import android.text.TextUtils;

import tv.soldevik.solo.opengl.effects.ShaderEffect;
import tv.soldevik.solo.utils.Utils;

public class VertexShaderComposer {

	public static String compose(final ShaderEffect pEffect,
			final ShaderEffect bgEffect) {
		String shader;
		// pEffect must be non-null, since equals is called on it.
		if (pEffect.equals(bgEffect)) {
			shader = composeSingle(pEffect);
		} else {
			shader = buildHeader(pEffect, bgEffect) + buildMain(pEffect, bgEffect);
		}
		return shader;
	}

	public static String composeSingle(final ShaderEffect effect) {
		return buildHeader(effect, null) + buildSingleMain(effect);
	}

	private static String buildHeader(final ShaderEffect pEffect,
			final ShaderEffect bgEffect) {
		String result = "uniform mat4 uSTMatrix;\n"
				+ "attribute vec4 position;\n"
				+ "attribute vec4 inputTextureCoordinate;\n//\n"
				+ "varying vec2 textureCoordinate;\n";

		// composeSingle passes a null background, so only the other effect's declarations are
		// appended.
		if (pEffect != null || bgEffect != null) {
			if (pEffect == null) {
				result = TextUtils.concat(result, bgEffect.getVertexDeclarations())
						.toString();
			} else if (bgEffect == null) {
				result = TextUtils.concat(result, pEffect.getVertexDeclarations())
						.toString();
			} else {
				result += Utils.mergeUniqueLines(pEffect.getVertexDeclarations(),
						bgEffect.getVertexDeclarations(), "\n");
			}
		}

		return result;
	}

	private static String buildMain(final ShaderEffect pEffect,
			final ShaderEffect bgEffect) {
		String result = "void main() {\n";
		result += mergeBodies(pEffect, bgEffect);
		result += "}\n";
		return result;
	}

	private static String buildSingleMain(final ShaderEffect effect) {
		// The wrapper adds no statements, so the effect's vertex main has to write gl_Position
		// itself.
		String result = "void main() {\n";
		result += buildBody(effect);
		result += "}\n";
		return result;
	}

	private static String buildBody(final ShaderEffect effect) {
		return effect.getVertexMain();
	}

	private static String mergeBodies(final ShaderEffect pEffect,
			final ShaderEffect bgEffect) {
		return Utils.mergeUniqueLines(pEffect.getVertexMain(), bgEffect.getVertexMain(),
				"\n");
	}

}
