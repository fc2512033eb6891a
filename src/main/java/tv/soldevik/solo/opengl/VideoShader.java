/*
 * Renders one full-screen quad that combines a video or photo frame, a mask texture and optionally
 * a custom background, using a program assembled from a portrait effect and a background effect.
 * Construction picks texture targets from isPhoto and builds the program, retrying with NoEffect
 * in both slots if that fails. It then looks up locations and tells the effects the program is
 * linked and ready. setOutputSize, the draw methods and setFilterPercentage forward to the
 * effects, calling each distinct effect once when both fields hold equal effects. destroy clears
 * initialized so later draws return at once.
 */
package tv.soldevik.solo.opengl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.opengl.effects.NoEffect;
import tv.soldevik.solo.opengl.effects.ShaderEffect;

public class VideoShader {

	private static final String TAG = VideoShader.class.getSimpleName();
	private FloatBuffer vertexBuffer;
	/**
	 * Four vertices of x, y, z, u, v drawn as a triangle strip covering clip space: (-1,-1) with
	 * (0,0), (1,-1) with (1,0), (-1,1) with (0,1), and (1,1) with (1,1).
	 */
	private final float[] vertices = { -1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F,
			-1.0F, 0.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F,
			0.0F, 1.0F, 1.0F };
	private int programId;
	private int positionLocation;
	private int textureCoordLocation;
	private int stMatrixLocation;
	private int frameTextureLocation;
	private int maskTextureLocation;
	private int bgTextureLocation;
	/**
	 * Column-major 4x4 matrix sent as uSTMatrix; it maps texture (u, v) to (u, 1 - v), flipping
	 * the image vertically, so v = 0 becomes 1 and v = 1 becomes 0.
	 */
	private final float[] flipMatrix = { 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F,
			0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F };
	private int outputWidth;
	private int outputHeight;
	private boolean initialized = false;
	private boolean showCustomBg;
	private ShaderEffect portraitEffect;
	private ShaderEffect backgroundEffect;

	private final boolean isPhoto;
	private int bgTextureTarget;
	private final int frameTextureTarget;

	public VideoShader(final boolean isPhoto, final boolean showCustomBG,
			final ShaderEffect effect) {
		initialized = false;
		showCustomBg = showCustomBG;
		this.isPhoto = isPhoto;
		// Photos use GL_TEXTURE_2D for both frame and background, and video uses
		// GL_TEXTURE_EXTERNAL_OES; the mask is always bound as GL_TEXTURE_2D in the draw methods.
		bgTextureTarget = (isPhoto) ? GLES20.GL_TEXTURE_2D
				: GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
		frameTextureTarget = (!isPhoto) ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES
				: GLES20.GL_TEXTURE_2D;
		// Passing the same effect twice makes VertexShaderComposer emit it once and the notify
		// helpers call it once.
		createProgram(effect, effect);
		initProgram(programId);
	}

	public VideoShader(final boolean isPhoto, final boolean showCustomBG,
			final ShaderEffect pEffect, final ShaderEffect bgEffect) {
		initialized = false;
		showCustomBg = showCustomBG;
		this.isPhoto = isPhoto;
		bgTextureTarget = (isPhoto) ? GLES20.GL_TEXTURE_2D
				: GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
		frameTextureTarget = (!isPhoto) ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES
				: GLES20.GL_TEXTURE_2D;
		createProgram(pEffect, bgEffect);
		initProgram(programId);
	}

	private void createProgram(final ShaderEffect portraitEffect,
			final ShaderEffect backgroundEffect) {
		this.portraitEffect = portraitEffect;
		this.backgroundEffect = backgroundEffect;
		programId = ShaderUtils.createProgram(VertexShaderComposer.compose(
				portraitEffect, backgroundEffect),
				FragmentShaderComposer.composeFragmentShader(showCustomBg, isPhoto,
						portraitEffect, backgroundEffect));

		// On failure the error is reported to the crash log and the program is rebuilt with
		// NoEffect in both slots. The recursive call overwrites the effect fields, so NoEffect is
		// what later calls use. If both were already NoEffect, construction throws; this stop
		// depends on equals matching a fresh NoEffect.
		if (programId == 0) {
			CrashlyticsHelper.logException(
					new RuntimeException("create program == 0"
							+ " p: " + this.portraitEffect
							+ " bg: " + this.backgroundEffect));
			// Fall back to plain effects unless they already failed
			if (this.portraitEffect.equals(new NoEffect())
					&& this.backgroundEffect.equals(new NoEffect())) {
				throw new RuntimeException("mGLProgID == 0");
			} else {
				createProgram(new NoEffect(), new NoEffect());
			}
		}
	}

	private void initProgram(final int programId) {
		// 4 bytes per float × 20 floats = 80 bytes, direct and in native byte order, as GL reads
		// it in place.
		vertexBuffer = ByteBuffer.allocateDirect(4 * vertices.length)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertices).position(0);

		positionLocation = ShaderUtils.getAttribLocation(programId, "position");
		textureCoordLocation = ShaderUtils.getAttribLocation(programId, "inputTextureCoordinate");
		stMatrixLocation = ShaderUtils.getUniformLocation(programId, "uSTMatrix");
		frameTextureLocation = ShaderUtils.getUniformLocation(programId, "inputImageTexture");
		maskTextureLocation = ShaderUtils.getUniformLocation(programId, "maskImageTexture");
		bgTextureLocation = ShaderUtils.getUniformLocation(programId, "bgImageTexture");
		// Effects get onProgramLinked before initialized is set, and prepareDraw only after it,
		// each distinct effect once.
		initEffects(programId);
		initialized = true;

		postInitEffects();
	}

	private void initEffects(final int programId) {
		if (backgroundEffect != null && portraitEffect != null) {
			// Equal effects in both slots are notified once; the same equals check is repeated in
			// postInitEffects, notifyOutputSize and prepareEffects.
			if (backgroundEffect.equals(portraitEffect)) {
				portraitEffect.onProgramLinked(programId);
			} else {
				portraitEffect.onProgramLinked(programId);
				backgroundEffect.onProgramLinked(programId);
			}
		} else {
			if (backgroundEffect != null) {
				backgroundEffect.onProgramLinked(programId);
			}
			if (portraitEffect != null) {
				portraitEffect.onProgramLinked(programId);
			}
		}
	}

	private void postInitEffects() {
		if (backgroundEffect != null && portraitEffect != null) {
			if (backgroundEffect.equals(portraitEffect)) {
				portraitEffect.prepareDraw();
			} else {
				portraitEffect.prepareDraw();
				backgroundEffect.prepareDraw();
			}
		} else {
			if (backgroundEffect != null) {
				backgroundEffect.prepareDraw();
			}
			if (portraitEffect != null) {
				portraitEffect.prepareDraw();
			}
		}
	}

	public void setOutputSize(final int width, final int height) {
		outputWidth = width;
		outputHeight = height;
		notifyOutputSize(width, height);
	}

	private void notifyOutputSize(final int width, final int height) {
		if (backgroundEffect != null && portraitEffect != null) {
			if (backgroundEffect.equals(portraitEffect)) {
				portraitEffect.setSize(width, height);
			} else {
				portraitEffect.setSize(width, height);
				backgroundEffect.setSize(width, height);
			}
		} else {
			if (backgroundEffect != null) {
				backgroundEffect.setSize(width, height);
			}
			if (portraitEffect != null) {
				portraitEffect.setSize(width, height);
			}
		}
	}

	public void drawFrame(final int frameTexture, final int maskTexture) {
		if (!initialized) {
			return;
		}

		// Draw texture
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		GLES20.glUseProgram(programId);
		ShaderUtils.checkGlError("glUseProgram");
		// Runs after glUseProgram, so any uniform the effects' pending work sets lands in this
		// program.
		prepareEffects();

		// Bind frame texture.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// The frame goes on unit 0 and the mask on unit 1, and each sampler uniform is given the
		// matching unit number; changing one without the other samples the wrong texture.
		GLES20.glBindTexture(frameTextureTarget, 0);
		GLES20.glBindTexture(frameTextureTarget, frameTexture);
		ShaderUtils.checkGlError("Bind texture video ");
		GLES20.glUniform1i(frameTextureLocation, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
		GLES20.glUniform1i(maskTextureLocation, 1);

		vertexBuffer.position(0);
		// 20-byte stride; buffer positions 0 and 3 point the position and texture attributes at
		// the same interleaved data.
		int stride = 5 * 4;
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT,
				false, stride, vertexBuffer);
		ShaderUtils.checkGlError("glVertexAttribPointer maPosition");
		GLES20.glEnableVertexAttribArray(positionLocation);
		ShaderUtils.checkGlError("glEnableVertexAttribArray maPositionPosition");

		vertexBuffer.position(3);
		GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT,
				false, stride, vertexBuffer);
		ShaderUtils.checkGlError("glVertexAttribPointer mTextureCoordPosition");
		GLES20.glEnableVertexAttribArray(textureCoordLocation);
		ShaderUtils.checkGlError("glEnableVertexAttribArray mTextureCoordPosition");

		GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, flipMatrix, 0);
		// Four vertices drawn as a strip give two triangles covering the whole viewport.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		ShaderUtils.checkGlError("glDrawArrays");
		// glFinish blocks the caller until the GPU has finished this frame.
		GLES20.glFinish();
	}

	/**
	 * Same sequence as drawFrame, plus the background texture on unit 2 using bgTextureTarget, so
	 * a video background must be an external OES texture and a photo background a 2D one.
	 */
	public void drawWithBackground(final int frameTexture,
			final int maskTexture, final int bgTexture) {
		if (!initialized) {
			return;
		}

		// Draw texture
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		GLES20.glUseProgram(programId);
		ShaderUtils.checkGlError("glUseProgram");
		prepareEffects();

		// Bind frame texture.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(frameTextureTarget, 0);
		GLES20.glBindTexture(frameTextureTarget, frameTexture);
		ShaderUtils.checkGlError("Bind texture video ");
		GLES20.glUniform1i(frameTextureLocation, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
		GLES20.glUniform1i(maskTextureLocation, 1);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(bgTextureTarget, 0);
		GLES20.glBindTexture(bgTextureTarget, bgTexture);
		ShaderUtils.checkGlError("Bind customBG texture ");
		// Sampler value 2 matches the GL_TEXTURE2 unit activated above.
		GLES20.glUniform1i(bgTextureLocation, 2);

		vertexBuffer.position(0);
		int stride = 5 * 4;
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT,
				false, stride, vertexBuffer);
		ShaderUtils.checkGlError("glVertexAttribPointer maPosition");
		GLES20.glEnableVertexAttribArray(positionLocation);
		ShaderUtils.checkGlError("glEnableVertexAttribArray maPositionPosition");

		vertexBuffer.position(3);
		GLES20.glVertexAttribPointer(textureCoordLocation, 2,
				GLES20.GL_FLOAT, false, stride, vertexBuffer);
		ShaderUtils.checkGlError("glVertexAttribPointer mTextureCoordPosition");
		GLES20.glEnableVertexAttribArray(textureCoordLocation);
		ShaderUtils.checkGlError("glEnableVertexAttribArray mTextureCoordPosition");

		GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, flipMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		ShaderUtils.checkGlError("glDrawArrays");
		GLES20.glFinish();
	}

	private void prepareEffects() {
		if (backgroundEffect != null && portraitEffect != null) {
			if (backgroundEffect.equals(portraitEffect)) {
				portraitEffect.runPendingRunnables();
			} else {
				portraitEffect.runPendingRunnables();
				backgroundEffect.runPendingRunnables();
			}
		} else {
			if (backgroundEffect != null) {
				backgroundEffect.runPendingRunnables();
			}
			if (portraitEffect != null) {
				portraitEffect.runPendingRunnables();
			}
		}
	}

	public final void destroy() {
		// Cleared before deletion so drawFrame and drawWithBackground return early afterwards.
		initialized = false;
		GLES20.glDeleteProgram(programId);
		release();
	}

	/**
	 * Empty hook called at the end of destroy; destroy is final, but release can be overridden.
	 */
	public void release() {

	}

	/**
	 * category 0 changes the portrait effect, 1 the background effect, and 2 both. Any other value
	 * is ignored. If both fields hold the same effect, case 2 sets it twice.
	 */
	public void setFilterPercentage(final int category, final int percentage) {
		switch (category) {
		case 0:
			portraitEffect.setPercentage(percentage);
			break;
		case 1:
			backgroundEffect.setPercentage(percentage);
			break;
		case 2:
			portraitEffect.setPercentage(percentage);
			backgroundEffect.setPercentage(percentage);
			break;
		default:
			break;
		}
	}

}
