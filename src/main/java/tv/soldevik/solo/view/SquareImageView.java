/*
 * Image view that squares itself after the normal measure pass. In mode 1 both sides take the
 * measured height, and in any other mode both sides take the measured width. The mode comes from
 * the squareOn XML attribute or from setSquareOn.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import tv.soldevik.ioijie.solo.R;

public class SquareImageView extends ImageView {
    private final String tag = "SquareImageView";
    /**
     * Stays 1 when the view is built with only a context, because that constructor reads no
     * attributes.
     */
    private int squareMode = 1;

    public SquareImageView(Context context) {
        super(context);
    }
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }
    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }
    private void readAttributes(final Context context, final AttributeSet attrs) {
        // The TypedArray must be recycled after reading, so it is released in finally even if the
        // lookup throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SquareImageView,  0, 0);
        try {
            // 1 is used when the attribute is absent.
            squareMode = a.getInteger(R.styleable.SquareImageView_squareOn, 1);
        } finally {
            a.recycle();
        }
    }
    public void setSquareOn(int squareOn) {
        squareMode = squareOn;
    }
    @Override
    public void onMeasure(final int mWidthMeasureSpec, final int mHeightMeasureSpec) {
        super.onMeasure(mWidthMeasureSpec, mHeightMeasureSpec);
        if (squareMode == 1) {
            // E.g. a measured 300x200 becomes 200x200.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        } else {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }
}
