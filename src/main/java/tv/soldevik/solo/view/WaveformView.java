/*
 * Draws an audio waveform as vertical bars and turns touches into callbacks on a WaveformListener.
 * setSoundFile reads frame gains, smooths and normalises them in computeGains, and stretches them
 * so that the video duration spans the measured view width. The first onDraw afterwards turns
 * those 0..1 heights into pixel heights from the view's half height. The caller then steers the
 * drawing through setSelection (left-edge offset), setPlayback and setPixelOffsetAtStart.
 * setVideoDuration has to be called before setSoundFile, because the scaling reads the duration
 * when the file is set.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Random;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.audio.SoundFile;

/**
 * WaveformView is an Android view that displays a visual representation
 * of an audio waveform, scaled so that the video duration fills the view width.
 * <p/>
 * This class doesn't handle selection or any of the touch interactions
 * directly, so it forwards touch and fling events to a {@link WaveformListener}.
 */

public class WaveformView extends View {
    /**
     * Ratio of drawn pixels to sound-file frames, set in computeGains; it multiplies every zoomed
     * conversion.
     */
    private double zoomScale;
    // Vertical center line of the waveform, recomputed when the view is resized.
    private int centerY;
    // Selection bounds and the first pixel drawn at the left edge of the view.
    private int start;
    private int end;
    /**
     * Index of the first waveform pixel drawn at the left edge of the view.
     */
    private int offset;
    private int viewWidth;
    private int viewHeight;
    private int pixelOffsetAtStart;
    private int startPixel;
    /**
     * Pixel index of the playback head; -1 marks every pixel as not played.
     */
    private int playbackPos;
    /**
     * Length in seconds that the whole view width stands for.
     */
    private float videoDuration = 3;
    /**
     * Message 0 triggers a redraw on the thread that created the view; other message codes are
     * ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    invalidate();
                    break;
                default:
                    break;
            }
        }
    };
    private boolean dataReady;
    private Paint playedPaint;
    private Paint notPlayedPaint;
    private SoundFile soundFile;
    private double[] normalizedHeights; // Height in 0..1
    /**
     * Half-heights in screen pixels, derived from normalizedHeights and centerY; null means they
     * must be recomputed.
     */
    private int[] pixelHeights;
    private WaveformListener listener;
    private float touchDownX;
    private float touchDownY;
    /**
     * Number of drawn waveform columns, which can exceed the view width.
     */
    private int pixelCount;
    private GestureDetector gestureDetector;
    private int touchSlop;
    private int sampleRate;
    private int samplesPerFrame;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        Resources res = getResources();
        notPlayedPaint = new Paint();
        notPlayedPaint.setAntiAlias(false);
        notPlayedPaint.setColor(res.getColor(R.color.not_played_color));
        playedPaint = new Paint();
        playedPaint.setAntiAlias(false);
        playedPaint.setColor(res.getColor(R.color.played_color));
        gestureDetector = new GestureDetector(
                context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float vx, float vy) {
                        // The fling is consumed here, so onTouchEvent forwards nothing else for
                        // that gesture.
                        listener.onFling(vx);
                        return true;
                    }
                }
        );
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        soundFile = null;
        pixelCount = 0;
        normalizedHeights = null;
        pixelHeights = null;
        offset = 0;
        playbackPos = -1;
        start = 0;
        end = 0;
        dataReady = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        // When the whole waveform fits inside the view, there is nothing to scroll, so the touch
        // is swallowed without reaching the listener.
        if (this.getMeasuredWidth() >= pixelCount) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onTouchDown(event.getX());
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onTouchDrag(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                // Only horizontal travel counts: a release at least touchSlop pixels from the
                // press is reported as a move rather than a tap.
                float dx = Math.abs(event.getX() - touchDownX);
                boolean isMove = (dx >= touchSlop);
                listener.onTouchUp(isMove);
                break;
        }
        return true;
    }

    // Schedules a redraw after the given delay, replacing any pending one
    public void invalidateDelayed(int delay) {
        // Removing any queued message first keeps at most one delayed redraw pending.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, delay);
    }

    public void setVideoDuration(float videoDurationSec) {
        videoDuration = videoDurationSec;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        sampleRate = this.soundFile.getSampleRate();
        samplesPerFrame = this.soundFile.getSamplesPerFrame();
        // Computes the new heights and pixelCount using the width measured at this moment; a width
        // of 0 yields no pixels.
        computeGains();
        // Discards the old screen heights, so the next onDraw rebuilds them for the new file.
        pixelHeights = null;
    }

    public void clearSoundFile() {
        soundFile = null;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public int getPixelCount() {
        return pixelCount;
    }

    public int secondsToPixels(double seconds) {
        // Unzoomed frame index for a time, rounded to nearest: 2 s at 44100 Hz with 1024 samples
        // per frame gives 86.13 + 0.5, which truncates to 86.
        return (int) (seconds * sampleRate / samplesPerFrame + 0.5);
    }

    public int secondsToZoomedPixels(double seconds) {
        double z = zoomScale;
        return (int) (z * seconds * sampleRate / samplesPerFrame + 0.5);
    }

    public int millisToPixels(int ms) {
        // Despite the name, the result is zoomed: the milliseconds go through seconds and
        // zoomScale.
        return secondsToZoomedPixels(ms / 1000.0f);
    }

    public double pixelsToSeconds(int pixels) {
        double z = zoomScale;
        // Inverse of secondsToZoomedPixels, without rounding.
        return (pixels * (double) samplesPerFrame / (sampleRate * z));
    }

    public int millisToZoomedPixels(int msecs) {
        double z = zoomScale;
        return (int) (msecs * 1.0 * sampleRate * z / (1000.0 * samplesPerFrame) + 0.5);
    }

    public void setSelection(int start, int end, int offset) {
        this.start = start;
        // start is taken as milliseconds and its zoomed pixel position is cached; end and offset
        // are stored unconverted.
        startPixel = millisToPixels(this.start);
        this.end = end;
        this.offset = offset;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }

    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    /**
     * Called once when a new sound file is added
     */
    private void computeGains() {
        int numFrames = soundFile.getTotalFrames();
        Log.d("WaveformView", "computeDoublesForAllZoomLevels numFrames " + numFrames + " w: " + getMeasuredWidth());
        int[] frameGains = soundFile.getFrameGains();
        double[] smoothedGains = new double[numFrames];
        int i;
        // Smooths with a 3-frame moving average and a 2-frame average at each end: gains 10, 20,
        // 30 become 15, 20, 25.
        if (numFrames == 1) {
            smoothedGains[0] = frameGains[0];
        } else if (numFrames == 2) {
            smoothedGains[0] = frameGains[0];
            smoothedGains[1] = frameGains[1];
        } else if (numFrames > 2) {
            smoothedGains[0] = ((double) frameGains[0] / 2.0) +
                    ((double) frameGains[1] / 2.0);
            for (i = 1; i < numFrames - 1; i++) {
                smoothedGains[i] = ((double) frameGains[i - 1] / 3.0) +
                        ((double) frameGains[i] / 3.0) +
                        ((double) frameGains[i + 1] / 3.0);
            }
            smoothedGains[numFrames - 1] =
                    ((double) frameGains[numFrames - 2] / 2.0) +
                            ((double) frameGains[numFrames - 1] / 2.0);
        }
        // Make sure the range is no more than 0 - 255
        double maxGain = 1.0;
        for (i = 0; i < numFrames; i++) {
            if (smoothedGains[i] > maxGain) {
                maxGain = smoothedGains[i];
            }
        }
        double scaleFactor = 1.0;
        if (maxGain > 255.0) {
            // A peak of 510 gives a factor of 0.5, so every smoothed gain fits a histogram bin.
            scaleFactor = 255 / maxGain;
        }
        // Build histogram of 256 bins and figure out the new scaled max
        maxGain = 0;
        int gainHist[] = new int[256];
        for (i = 0; i < numFrames; i++) {
            int smoothedGain = (int) (smoothedGains[i] * scaleFactor);
            if (smoothedGain < 0)
                smoothedGain = 0;
            if (smoothedGain > 255)
                smoothedGain = 255;

            if (smoothedGain > maxGain)
                maxGain = smoothedGain;

            gainHist[smoothedGain]++;
        }
        // Re-calibrate the min to be 5%
        double minGain = 0;
        int sum = 0;
        // Raises the floor bin by bin until about 5% of frames lie below it: with 1000 frames it
        // stops after 50 are counted. With fewer than 20 frames the target is 0, and the floor
        // stays 0.
        while (minGain < 255 && sum < numFrames / 20) {
            sum += gainHist[(int) minGain];
            minGain++;
        }

        // Re-calibrate the max to be 99%
        sum = 0;
        // Lowers the ceiling until about 1% of frames lie above it, but not below 2.
        while (maxGain > 2 && sum < numFrames / 100) {
            sum += gainHist[(int) maxGain];
            maxGain--;
        }

        // Compute the heights
        double[] heights = new double[numFrames];
        // A silent or steady sound leaves maxGain at or below minGain; one bin then keeps the
        // heights finite and puts the quietest frames at 0.
        double range = maxGain > minGain ? maxGain - minGain : 1;
        for (i = 0; i < numFrames; i++) {
            double value = (smoothedGains[i] * scaleFactor - minGain) / range;
            if (value < 0.0)
                value = 0.0;
            if (value > 1.0)
                value = 1.0;
            // Squaring stretches the contrast: a mid value of 0.5 becomes 0.25.
            heights[i] = value * value;
        }

        // Scale so that the video duration fills the view width
        int frames4VideoDuration = secondsToPixels(videoDuration);
        float frameScale = (float) getMeasuredWidth() / frames4VideoDuration;

        int len4ZoomLevel = (int) (numFrames * frameScale);
        // The fixed seed makes the jitter identical on every recompute for the same data.
        Random r = new Random(47);
        pixelCount = len4ZoomLevel;
        zoomScale = (float) len4ZoomLevel / (float) numFrames;
        normalizedHeights = new double[pixelCount];
        for (i = 0; i < pixelCount; i++) {
            // Each pixel reuses the frame it falls into, so a frame is repeated about frameScale
            // times.
            int originalI = (int) (i / frameScale);
            double heightI = heights[originalI];
            int intHeight = (int) (heightI * 100);
            // Half the height plus a random part of at most the other half: for 0.8 the result
            // lies in 0.40..0.80, so it never exceeds the source height.
            normalizedHeights[i] = heightI / 2 + (r.nextInt(intHeight / 2 + 1) / 100.0);
        }
        dataReady = true;
    }

    /**
     * Called on the first draw after a new sound file is set.
     */
    private void computePixelHeights() {
        pixelHeights = new int[pixelCount];
        for (int i = 0; i < pixelCount; i++) {
            // Scales by centerY, so a height of 1 reaches from the centre to the top edge.
            pixelHeights[i] = (int) (normalizedHeights[i] * centerY);
        }
    }

    /**
     * Draw one vertical line on the waveform
     */
    protected void drawWaveformLine(Canvas canvas,
                                    int x, int y0, int y1,
                                    Paint paint) {
        canvas.drawLine(x, y0, x, y1, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // Leaves one row below the centre, since each bar is drawn from centerY - h to centerY + 1
        // + h.
        centerY = viewHeight / 2 - 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (soundFile == null) {
            canvas.drawColor(Color.BLACK);
        } else {
            // Built lazily here because centerY is only known once the view has a size.
            if (pixelHeights == null) {
                computePixelHeights();
            }

            // Columns left after the offset, capped at the view width.
            int width = pixelHeights.length - offset;
            if (width > viewWidth)
                width = viewWidth;

            for (int i = 0; i < width; i++) {
                int v = i + offset;
                // Pixels between the selection start and the playback position are drawn as played
                Paint paint = ((v <= playbackPos) && (v >= pixelOffsetAtStart)) ? playedPaint : notPlayedPaint;
                drawWaveformLine(canvas, i,
                        centerY - pixelHeights[v],
                        centerY + 1 + pixelHeights[v],
                        paint);
            }

            if (listener != null)
                listener.onWaveformDrawn();
        }
    }

    public void setPixelOffsetAtStart(int selectionStart) {
        // Takes milliseconds and stores the zoomed pixel where played colouring begins.
        pixelOffsetAtStart = millisToPixels(selectionStart);
    }

    private int getPixelOffsetAtStart() {
        return pixelOffsetAtStart;
    }

    public interface WaveformListener {
        void onTouchDown(float x);

        void onTouchDrag(float x);

        void onTouchUp(boolean isMove);

        // Called after each onDraw() pass that drew the waveform
        void onWaveformDrawn();

        /**
         * Receives the horizontal fling velocity only.
         */
        void onFling(float velocity);
    }
}
