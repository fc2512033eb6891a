/*
 * Draws a horizontal bar whose length follows elapsed time, counted in milliseconds of uptime.
 * startProgress records a starting point and posts a repeating runnable on the UI thread handler.
 * Each tick recomputes progress from the clock, clamps it to maxProgress, redraws, and tells the
 * listener. pauseProgress stops the ticks and records the current value, and onDraw paints one
 * narrow mark for each recorded value on top of the filled part.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Recording bar driven by time: between startProgress and pauseProgress it grows by the elapsed
 * milliseconds up to the maximum; each pause leaves a mark at the segment boundary.
 */
public class CustomProgressBar extends View {

    public interface OnProgressChangeListener {
        void onProgressChanged(CustomProgressBar customProgress, long newValue);

        void onProgressFinished(CustomProgressBar customProgress);
    }

    private final Paint progressPaint = new Paint();
    private final Paint pausePaint = new Paint();
    /**
     * Progress values in the order pauseProgress was called; only resetProgress empties the list.
     */
    private final List<Long> pauses = new ArrayList<Long>();
    private final Handler handler = new Handler();
    private OnProgressChangeListener listener;
    private long maxProgress = 100;
    private long progress;
    /**
     * startProgress and startTime are always set together in startProgress(), and updateProgress
     * measures from this pair.
     */
    private long startProgress;
    private long startTime;
    private int updateTimeMS = 10;
    private float pauseBarWidth;
    private boolean running;

    /**
     * Reposts itself every updateTimeMS until progress reaches maxProgress, then clears running
     * and reports onProgressFinished once.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (progress >= maxProgress) {
                running = false;
                if (listener != null) {
                    listener.onProgressFinished(CustomProgressBar.this);
                }
            } else {
                handler.postDelayed(this, updateTimeMS);
            }
        }
    };

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxProgress(long maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setUpdateTimeMS(int updateTimeMS) {
        this.updateTimeMS = updateTimeMS;
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
    }

    public void setPauseBarWidth(float width) {
        pauseBarWidth = width;
    }

    public void setPauseColor(int color) {
        pausePaint.setColor(color);
    }

    public void setProgress(long progress) {
        // Clamps only the upper end, so a later redraw never paints past the right edge; this
        // method never notifies the listener.
        this.progress = Math.min(progress, maxProgress);
        invalidate();
    }

    public void setProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void startProgress() {
        // The running check keeps a second call from posting a second runnable, and a full bar
        // cannot restart.
        if (!running && progress < maxProgress) {
            running = true;
            startProgress = progress;
            startTime = SystemClock.uptimeMillis();
            handler.postDelayed(updateRunnable, updateTimeMS);
        }
    }

    public void pauseProgress() {
        if (running) {
            // The pending tick is removed before the last reading, so progress advances one final
            // time to the exact pause moment.
            handler.removeCallbacks(updateRunnable);
            running = false;
            updateProgress();
        }
        // A mark is added even when the bar was not running.
        pauses.add(progress);
        invalidate();
    }

    public void resetProgress() {
        handler.removeCallbacks(updateRunnable);
        running = false;
        pauses.clear();
        setProgress(0);
        if (listener != null) {
            // setProgress(0) does not notify, so the listener hears of the reset here.
            listener.onProgressChanged(this, 0);
        }
    }

    private void updateProgress() {
        // Progress is the value at start plus the time since start, e.g. 500 + (10250 - 10000) =
        // 750.
        setProgress(startProgress + SystemClock.uptimeMillis() - startTime);
        if (listener != null) {
            listener.onProgressChanged(this, progress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Pixels per progress unit, e.g. a width of 400 and a maximum of 10000 give 0.04, so a
        // pause at 2500 sits at x = 100.
        float scale = (float) getWidth() / maxProgress;
        canvas.drawRect(0, 0, progress * scale, getHeight(), progressPaint);
        for (long pause : pauses) {
            float x = pause * scale;
            // The mark lies to the left of the boundary and ends exactly at x.
            canvas.drawRect(x - pauseBarWidth, 0, x, getHeight(), pausePaint);
        }
    }
}
