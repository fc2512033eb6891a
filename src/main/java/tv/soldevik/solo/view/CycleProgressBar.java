/*
 * Draws a turning quarter-circle arc while spinning is set. Each onDraw paints the arc, advances
 * the angle and asks for another frame, so the animation drives itself. stopSpinning makes onDraw
 * return early, which ends the chain of frames and leaves the view blank.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import tv.soldevik.ioijie.solo.R;

/**
 * Indeterminate spinner: a quarter arc that turns while spinning.
 */
public class CycleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean spinning;
    private float angle;

    public CycleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp, converted to pixels with the display density.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.main_color));
    }

    public boolean isSpinning() {
        return spinning;
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!spinning) {
            return;
        }
        // Insetting by the stroke width keeps the whole stroke inside the padded area.
        float inset = paint.getStrokeWidth();
        rect.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(rect, angle, 90, false, paint);
        // Adds 6 degrees per frame, wrapping at 360; for example 357 becomes 3.
        angle = (angle + 6) % 360;
        // Schedules the next frame; without it the arc would stay still.
        postInvalidateOnAnimation();
    }
}
