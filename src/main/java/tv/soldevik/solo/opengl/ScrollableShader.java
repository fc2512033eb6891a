/*
 * Draws a chosen window of a photo or video texture stretched over the whole viewport, so callers
 * can zoom and pan within the image. The constructor compiles the program, fills the vertex buffer
 * and finds shader locations. setRect, zoom and pan then move the left/top/right/bottom window,
 * and each rewrites six vertices into the buffer that draw reads. draw does nothing before setup
 * finishes or after destroy.
 */
package tv.soldevik.solo.opengl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScrollableShader {
	private final String vertexSource = "attribute vec4 position;\n"
			+ "attribute vec4 inputTextureCoordinate;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform mat4 uSTMatrix;\n"
			+ "void main() {\n"
			+ "  gl_Position = position;\n"
			+ "  textureCoordinate = (uSTMatrix * inputTextureCoordinate).xy;\n"
			+ "}\n";

	/**
	 * Video variant: samplerExternalOES needs a texture bound to GL_TEXTURE_EXTERNAL_OES, which
	 * the constructor pairs with this source through isPhoto.
	 */
	private final String oesFragmentSource = "#extension GL_OES_EGL_image_external : require\n"
			+ "precision mediump float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform samplerExternalOES inputImageTexture;\n"
			+ "void main() {\n"
			+ "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
			+ "}\n";

	private final String fragmentSource2d = "#extension GL_OES_EGL_image_external : require\n"
			+ "precision mediump float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "void main() {\n"
			+ "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
			+ "}\n";

	private boolean initialized = false;

	private int width, height;
	private float[] vertices;
	private FloatBuffer vertexBuffer;
	private final int textureTarget;
	private int programId;
	private int positionLocation;
	private int textureCoordLocation;
	private int frameTextureLocation;
	private int stMatrixLocation;

	private float stepX = 1.0f / 70.0f;
	private float stepY = 1.0f / 70.0f;
	/**
	 * Visible window in texture coordinates, kept inside 0..1 by zoom and pan.
	 */
	float left, right, top, bottom;

	public ScrollableShader(boolean isPhoto) {
		initialized = false;
		String fragmentShader;
		if (isPhoto) {
			fragmentShader = fragmentSource2d;

		} else {
			fragmentShader = oesFragmentSource;
		}
		textureTarget = isPhoto ? GLES20.GL_TEXTURE_2D
				: GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

		createProgram(vertexSource, fragmentShader);

		Log.d("ScrollableShader", "VertexShader: \n" + vertexSource);
		Log.d("ScrollableShader", "FragmentShader: \n" + fragmentShader);

		// initBuffers must come before setRect, whose upload writes into vertexBuffer; initProgram
		// goes last because it sets initialized, which lets draw run.
		initBuffers();
		setRect(0.0f, 0.0f, 1.0f, 1.0f);
		initProgram(programId);
	}

	private void initBuffers() {
		buildVertices(0.0f, 0.0f, 1.0f, 1.0f);
		// 6 vertices × 5 floats × 4 bytes = 120 bytes, exactly the 30 floats buildVertices makes.
		vertexBuffer = ByteBuffer.allocateDirect(1 * 6 * 4 * 5)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	private void buildVertices(float left, float top, float right, float bottom) {
		// Two triangles covering clip space, each vertex stored as x, y, z, u, v; the lower screen
		// edge samples v = top and the upper edge samples v = bottom.
		vertices = new float[] { 
				-1.0f, -1.0f, 0.0f, left, top, 
				1.0f, -1.0f, 0.0f, right, top,
				-1.0f, 1.0f, 0.0f, left, bottom, 
				1.0f, -1.0f, 0.0f, right, top,
				-1.0f, 1.0f, 0.0f, left, bottom, 
				1.0f, 1.0f, 0.0f, right, bottom };
	}

	private void createProgram(String vertexSource, String fragmentSource) {
		Log.d("ScrollableShader", "createProgram start");
		programId = ShaderUtils.createProgram(vertexSource, fragmentSource);
		if (programId == 0) {
			throw new RuntimeException("mGLProgID == 0");
		}
		Log.d("ScrollableShader", "createProgram end");
	}
	
	public void setRect(float left, float top, float right, float bottom) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		uploadRect();
	}
	
	private void uploadRect() {
		Log.d("ScrollableShader", String.format("showTextureRect left: %.2f top: %.2f right: %.2f bottom: %.2f",
				left, top, right, bottom));
		buildVertices(left, top, right, bottom);
		vertexBuffer.position(0);
		vertexBuffer.put(vertices).position(0);
	}

	public void zoom(float deltaX) {
		// Steps are 1/70 of the current width and height, so each unit of deltaX moves an edge by
		// the same fraction at any zoom level.
		computeZoomStep();
		zoomRect(deltaX);
		uploadRect();
	}

	private void zoomRect(float deltaX) {
		// Positive deltaX pulls opposite edges together (zoom in). Example: window 0..1, step 1/70
		// and deltaX 7 give left 0.1 and right 0.9.
		float tempLeft = left + stepX * deltaX;
		float tempRight = right - stepX * deltaX;
		float tempTop = top + stepY * deltaX;
		float tempBottom = bottom - stepY * deltaX;

		float h = tempBottom - tempTop;
		float w = tempRight - tempLeft;
		float minSize = 0.1f;
		float maxSize = 1.0f;
		// The change is dropped unless both sizes fall strictly between 0.1 and 1.0, so zoom can
		// never produce a full 1.0 window.
		if (w > minSize && w < maxSize && h > minSize && h < maxSize) {
			// A widening zoom near an edge slides the window back inside and keeps the new width.
			// Horizontally, 0..0.5 with deltaX -7 gives -0.05..0.55, which is stored as 0..0.6.
			if (tempLeft < 0.0f) {
				left = 0.0f;
				right = w;
			} else if (tempRight > 1.0f) {
				right = 1.0f;
				left = 1.0f - w;
			} else {
				left = tempLeft;
				right = tempRight;
			}
			if (tempTop < 0.0f) {
				top = 0.0f;
				bottom = h;
			} else if (tempBottom > 1.0f) {
				bottom = 1.0f;
				top = 1.0f - h;
			} else {
				top = tempTop;
				bottom = tempBottom;
			}
		}
	}

	private void computeZoomStep() {
		int zoomSteps = 70;
		stepX = (right - left) / zoomSteps;
		stepY = (bottom - top) / zoomSteps;
	}

	public void pan(float panX, float panY) {	
		// Offsets scale with the window, so panX 0.5 on a window 0.4 wide moves it by 0.2.
		float deltaX = (panX * (right - left));
		float deltaY = panY * (bottom - top);
		panHorizontal(deltaX);
		panVertical(deltaY);
		uploadRect();
	}

	private void panHorizontal(float dX) {
		float w = right - left;
		float tempLeft = left + dX;
		float temRight = right + dX;

		// Clamping keeps width w, so an overshooting pan stops flush with the edge: 0.7..0.9 moved
		// by 0.2 becomes 0.8..1.0.
		if (tempLeft < 0.0f) {
			left = 0.0f;
			right = w;
		} else if (temRight > 1.0f) {
			left = 1.0f - w;
			right = 1.0f;
		} else {
			left = tempLeft;
			right = temRight;
		}
	}

	private void panVertical(float dY) {
		float h = bottom - top;
		float tempTop = top + dY;
		float temBottom = bottom + dY;

		if (tempTop < 0.0f) {
			top = 0.0f;
			bottom = h;
		} else if (temBottom > 1.0f) {
			top = 1.0f - h;
			bottom = 1.0f;
		} else {
			top = tempTop;
			bottom = temBottom;
		}
	}

	private void initProgram(int programId) {
		Log.d("ScrollableShader", "initProgram start");
		positionLocation = ShaderUtils.getAttribLocation(programId, "position");
		textureCoordLocation = ShaderUtils.getAttribLocation(programId, "inputTextureCoordinate");
		frameTextureLocation = ShaderUtils.getUniformLocation(programId, "inputImageTexture");
		stMatrixLocation = ShaderUtils.getUniformLocation(programId, "uSTMatrix");
		initialized = true;
		Log.d("ScrollableShader", "initProgram end");
	}

	public void onOutputSizeChanged(int width, int height) {
		Log.d("ScrollableShader", "onOutputSize changed w: " + width + " h: " + height);
		this.width = width;
		this.height = height;
	}

	/**
	 * Does nothing before init and after destroy(). textureMatrix must hold 16 floats (a 4x4
	 * matrix).
	 */
	public void draw(final int frameTexture, float[] textureMatrix) {
		if(!initialized)
			return;
		GLES20.glUseProgram(programId);
		ShaderUtils.checkGlError("glUseProgram");
		// Bind frame texture.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(textureTarget, frameTexture);
		ShaderUtils.checkGlError("Bind frame texture");
		GLES20.glUniform1i(frameTextureLocation, 0);

		vertexBuffer.position(0);
		// Vertices are 20 bytes apart; setting the buffer position to 0, then to 3, lets one
		// buffer feed both the position and the (u, v) attributes.
		int stride = 5 * 4;
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT,
				false, stride, vertexBuffer);
		ShaderUtils.checkGlError("glVertexAttribPointer maPosition");
		GLES20.glEnableVertexAttribArray(positionLocation);
		ShaderUtils.checkGlError("glEnableVertexAttribArray maPositionLocation");

		vertexBuffer.position(3);
		GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT,
				false, stride, vertexBuffer);
		ShaderUtils.checkGlError("glVertexAttribPointer mTextureCoordPosition");
		GLES20.glEnableVertexAttribArray(textureCoordLocation);
		ShaderUtils.checkGlError("glEnableVertexAttribArray mTextureCoordPosition");

		GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, textureMatrix, 0);
		// vertices.length / 5 is 6, the two triangles from buildVertices.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertices.length / 5);
		ShaderUtils.checkGlError("glDrawArrays");
		// Blocks until the GPU finishes the draw.
		GLES20.glFinish();
	}

	public final void destroy() {
		Log.d("ScrollableShader", "destroy");
		// Cleared first so later draw calls return instead of using the deleted program.
		initialized = false;
		GLES20.glDeleteProgram(programId);
		release();
	}

	public void release() {

	}

}
