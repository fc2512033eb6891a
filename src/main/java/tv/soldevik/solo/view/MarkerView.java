/*
 * An image view used as a draggable trim marker that hands its touch events to a listener. A press
 * asks for focus and reports the start, and moves and releases are reported as raw screen X
 * values. Gaining focus by any means also reaches the listener. The type and the count start edge
 * are stored for the listener to read.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A trim marker. It reports its own drags to the listener with the raw screen X, so only
 * differences between positions matter.
 */
public class MarkerView extends ImageView {

    public enum MarkerType {LEFT, RIGHT}

    /**
     * The edge of the marker that sits on the marked position.
     */
    public enum CountStartPosition {LEFT, RIGHT}

    public interface MarkerListener {
        void onMarkerTouchStart(MarkerView marker, float pos);

        void onMarkerMove(MarkerView marker, float pos);

        void onMarkerTouchEnd(MarkerView marker);

        void onMarkerFocus(MarkerView marker);

        void onMarkerReset();
    }

    private MarkerType type = MarkerType.LEFT;
    private CountStartPosition countStartPosition = CountStartPosition.LEFT;
    private MarkerListener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    public void setType(MarkerType type) {
        this.type = type;
    }

    public MarkerType getType() {
        return type;
    }

    public void setCountStartPosition(CountStartPosition countStartPosition) {
        this.countStartPosition = countStartPosition;
    }

    /**
     * Offset in pixels from the marker's left edge to the marked position.
     */
    public int getCountStartPosition() {
        // For example, a marker 40 px wide that counts from its RIGHT edge returns 40, and one
        // counting from its LEFT edge returns 0.
        return countStartPosition == CountStartPosition.LEFT ? 0 : getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener the view behaves as a plain ImageView.
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Taking focus here also fires onMarkerFocus through onFocusChanged, before
                // onMarkerTouchStart.
                requestFocus();
                listener.onMarkerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onMarkerTouchEnd(this);
                break;
        }
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && listener != null) {
            listener.onMarkerFocus(this);
        }
    }
}
