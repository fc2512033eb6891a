/*
 * Blurs the image with a five-tap filter: the centre sample plus two symmetric pairs placed at
 * fractional offsets with fixed weights. setSize supplies the per-pixel step, the only uniform.
 * That uniform is uploaded only there, because prepareDraw adds nothing beyond the base class.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Gaussian blur using precomputed linear-sampling offsets and weights.
 */
public class GaussianBlurEffect extends ShaderEffect {

	@Override
	public String getFragmentDeclarations() {
		// The weights sum to 0.2270 + 2 × 0.3162 + 2 × 0.0703 = 1.0, so overall brightness is
		// kept. The offsets are in pixels, because the shader multiplies them by 1/width.
		return "uniform float gaus_imageWidthFactor; // render target width\n"
                + "const vec3 offset = vec3(0.0, 1.3846153846, 3.2307692308 );\n"
                + "const vec3 weight = vec3(0.2270270270, 0.3162162162, 0.0702702703); \n";
	}

	@Override
	public String getFragmentMain(String texture) {
		// vec2(offset) moves both x and y by the same amount, so each pair samples along the main
		// diagonal. The third texture2D argument is a level-of-detail bias of 0. Alpha is forced
		// to 1.
		return "  vec3 tc = vec3(1.0, 0.0, 0.0);\n"
                + "  tc = texture2D("+texture+", textureCoordinate).rgb * weight.x;\n"
                + "   tc += texture2D("+texture+", textureCoordinate + vec2(offset.y)*gaus_imageWidthFactor, 0.0).rgb * weight.y;\n"
                + "   tc += texture2D("+texture+", textureCoordinate - vec2(offset.y)*gaus_imageWidthFactor, 0.0).rgb * weight.y;\n"
                + "   tc += texture2D("+texture+", textureCoordinate + vec2(offset.z)*gaus_imageWidthFactor, 0.0).rgb * weight.z;\n"
                + "   tc += texture2D("+texture+", textureCoordinate - vec2(offset.z)*gaus_imageWidthFactor, 0.0).rgb * weight.z;\n"
                + "  frame = vec4(tc, 1.0);";
	}

	private int widthFactorLocation;

	@Override
	public void onProgramLinked(int program) {
		super.onProgramLinked(program);
		widthFactorLocation =ShaderUtils.getUniformLocation(program, "gaus_imageWidthFactor");
	}

	@Override
	public void prepareDraw() {
		super.prepareDraw();
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		// A width of 720 makes one unit equal to one pixel, so the first pair sits about 1.38
		// pixels from the centre. Nothing else sends this value, so it stays unset until setSize
		// is called.
		setUniformFloat(widthFactorLocation, 1f / width);
	}
}
