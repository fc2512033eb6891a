/*
 * Draws a rounded strip of video thumbnails under a highlighted selection window. addFrame
 * center-crops each incoming bitmap to the shape of one eighth of the padded width, scales it and
 * appends it to the list. onDraw lays the stored frames left to right, then fills and outlines the
 * selection rectangle built from startPos and endPos. Redraws are posted to the main thread
 * through a Handler. onDraw needs updateLayout, run by setStartPos, setEndPos or clearFrames, to
 * have built selectionRect and clipPath first.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import tv.soldevik.ioijie.solo.R;

public class TrimBackgroundView extends View {

	private int startPos;
	private int endPos;
	private Paint borderPaint;
	private Paint overlayPaint;
	private Paint bitmapPaint;
	private float horizontalPadding;
	private float verticalPadding;
	private ArrayList<Bitmap> frames = new ArrayList<>();
	private Matrix matrix = new Matrix();
	private RectF selectionRect;
	private float cornerRadius;
	private Path clipPath;
	private int usableWidth;
	private int usableHeight;
	private int frameWidth;
	private int frameHeight;
	/**
	 * Message 0 is the only one handled; it calls invalidate on the main looper, so every redraw
	 * request is delivered on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					invalidate();
					break;
			}

		}
	};

	public TrimBackgroundView(Context context) {
		super(context);
		init();
	}

	public TrimBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TrimBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	    init();
	}

	private void init() {
		Log.d("TrimBGView", "init");
		Resources resources = getResources();
		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(false);
		overlayPaint.setColor(resources.getColor(R.color.trim_bg_overlay_color));

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(resources.getDimension(R.dimen.trim_bg_border_width));
		borderPaint.setColor(resources.getColor(R.color.trim_bg_border_color));
		borderPaint.setStyle(Paint.Style.STROKE);

		cornerRadius = resources.getDimension(R.dimen.trim_bg_corner_radius);

		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		horizontalPadding = resources.getDimension(R.dimen.trim_bg_lines_padding_horizontal);
		verticalPadding = resources.getDimension(R.dimen.trim_bg_lines_padding_vertical);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
	    // Drawable area inside the paddings on both sides, e.g. a width of 820 with padding 10
	    // gives 800.
	    usableWidth = (int) (getMeasuredWidth() - horizontalPadding * 2);
	    usableHeight = (int) (getMeasuredHeight() - verticalPadding * 2);
	}

	public void setStartPos(int startPosition) {
	    startPos = startPosition;
	    updateLayout();
	}

	public void setEndPos(int endPosition) {
	    endPos = endPosition;
	    updateLayout();
	}

	private void updateLayout() {
	    // Inset by the paddings, e.g. startPos 100 and endPos 300 with horizontal padding 10 give
	    // left 110 and right 290. The height comes from the laid-out size, not the measured one.
	    selectionRect = new RectF(startPos + horizontalPadding, verticalPadding, endPos - horizontalPadding, getHeight() - verticalPadding);
	    handler.sendEmptyMessage(0);
	    clipPath = new Path();
	    // The clip covers the whole view with twice the selection's corner radius and is rebuilt
	    // on every position change.
	    clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius * 2, cornerRadius * 2, Path.Direction.CCW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    canvas.clipPath(clipPath);
	    for (int i = 0; i < frames.size(); i++) {
	        matrix.reset();
	        // Placement depends only on list order: frame i starts at i * frameWidth past the left
	        // padding, e.g. with frameWidth 100 and padding 10 the third frame (i = 2) starts at
	        // 210.
	        matrix.postTranslate(frameWidth * i + horizontalPadding, verticalPadding);
	        canvas.drawBitmap(frames.get(i), matrix, bitmapPaint);
	    }
        canvas.drawRoundRect(selectionRect, cornerRadius, cornerRadius, overlayPaint);
        canvas.drawRoundRect(selectionRect, cornerRadius, cornerRadius, borderPaint);
	}

	/**
	 * The frame number is only logged. The view takes ownership of the passed bitmap: it is
	 * recycled here when cropped or scaled, and otherwise stored and recycled later by
	 * clearFrames. It relies on a prior measure pass for usableWidth and usableHeight.
	 */
	public void addFrame(int frame, Bitmap bitmap) {
        Log.d("TrimBGView",
                "frameNum #" + frame + " bitmap: " + bitmap + " w: " + bitmap.getWidth() + " h: " + bitmap.getHeight());
        // the strip shows eight frames side by side
        frameWidth = Math.round(usableWidth / 8.0f);
        frameHeight = usableHeight;
        // E.g. usableWidth 800 and usableHeight 60 give frameWidth 100 and a target ratio of about
        // 1.667.
        float targetFrameRatio = (float)frameWidth / (float)frameHeight;

        Bitmap croppedBitmap = cropBitmap(bitmap, targetFrameRatio);
        Bitmap scaledBitmap = scaleBitmap(croppedBitmap, frameWidth, frameHeight);
        frames.add(scaledBitmap);

        handler.sendEmptyMessage(0);
	}

	private Bitmap scaleBitmap(final Bitmap bitmap, final int newFrameWidth, final int newFrameHeight) {
		Bitmap outputBitmap = bitmap;
		if (outputBitmap.getWidth() != newFrameWidth || outputBitmap.getHeight() != newFrameHeight)
		{
			Bitmap resultBitmap = Bitmap.createScaledBitmap(outputBitmap, newFrameWidth, newFrameHeight, true);
			outputBitmap.recycle();
			outputBitmap = resultBitmap;
		}

		return outputBitmap;
	}

	private Bitmap cropBitmap(Bitmap bitmap, float targetFrameRatio) {
        Bitmap outputBitmap = bitmap;
        int bitmapWidth = outputBitmap.getWidth();
        int bitmapHeight = outputBitmap.getHeight();
        float bitmapRatio = (float)bitmapWidth / (float)bitmapHeight;
        // A bitmap that already has the exact ratio is returned untouched; both branches below
        // compute the same crop.
        if (bitmapRatio != targetFrameRatio) {
            int outputWidth = 0;
            int outputHeight = 0;
            if (isPortrait(bitmapRatio)) {
            	Log.d("TrimBGView", "getCroppedBitmap: frame isPortrait");
                // A portrait 720x1280 frame (ratio 0.5625) with target 1.667 takes the else path
                // and becomes 720x432.
                if (bitmapRatio > targetFrameRatio) {
                    outputHeight = bitmapHeight;
                    outputWidth = (int) (outputHeight * targetFrameRatio);
                } else {
                    outputWidth = bitmapWidth;
                    outputHeight = (int) (outputWidth / targetFrameRatio);
                }
            } else {
            	Log.d("TrimBGView", "getCroppedBitmap: frame is Landscape");
                // Landscape frames wider than the target keep their full height, e.g. 1280x720
                // with target 1.0 becomes 720x720. Narrower ones keep their width: 1280x720 with
                // target 2.0 becomes 1280x640.
                if (bitmapRatio > targetFrameRatio) {
                    outputHeight = bitmapHeight;
                    outputWidth = (int) (outputHeight * targetFrameRatio);
                } else {
                    outputWidth = bitmapWidth;
                    outputHeight = (int) (outputWidth / targetFrameRatio);
                }
            }

            // Centers the crop: in the 720x432 case startX is 0 and startY is 640 - 216 = 424.
            int outputStartX = bitmapWidth / 2 - outputWidth / 2;
            int outputStartY = bitmapHeight / 2 - outputHeight / 2;
            Bitmap resultBitmap = Bitmap.createBitmap(outputBitmap, outputStartX, outputStartY, outputWidth, outputHeight);
            Log.d("TrimBGView", "getCroppedBitmap: outputSizes w: " + outputWidth + " h: " + outputHeight);
            outputBitmap.recycle();
            outputBitmap = resultBitmap;
        }

        return outputBitmap;
    }

	private boolean isPortrait(float bitmapRatio) {
        // Square frames count as portrait.
        return bitmapRatio <= 1.0f;
    }

	public void clearFrames() {
		// Recycles every stored bitmap before dropping the references; updateLayout then also
		// posts a redraw.
		for (Bitmap bitmap : frames) {
			bitmap.recycle();
		}

		frames.clear();
		updateLayout();
	}

}
