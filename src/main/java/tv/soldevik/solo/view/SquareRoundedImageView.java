/*
 * Keeps an image view square and clips its drawing to a rounded rectangle inside the padding.
 * onMeasure forces the height to the measured width, and onSizeChanged rebuilds the clip path from
 * the new size. onDraw clips the image to that path and then strokes the border over it while the
 * view is selected. setSelected redraws, so the border follows the selection at once.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import tv.soldevik.ioijie.solo.R;

/**
 * Square ImageView (side taken from the width) with rounded corners; a selected view gets a border.
 */
public class SquareRoundedImageView extends ImageView {
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;

    public SquareRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 6 dp in pixels and the border stroke is half of it: at density 2 that
        // gives a 12 px radius and a 6 px stroke.
        radius = 6 * getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(radius / 2);
        borderPaint.setColor(ContextCompat.getColor(context, R.color.main_color));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is rebuilt on every size change, because the rounded rectangle follows the view
        // size minus its padding.
        rect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // The border is stroked after restore, so the clip does not cut it and it lies over the
        // image.
        canvas.restore();
        if (isSelected()) {
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        }
    }
}
