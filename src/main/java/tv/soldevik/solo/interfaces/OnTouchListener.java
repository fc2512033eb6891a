/*
 * Callback for touch gestures. It covers touch start, end and cancel, horizontal scroll distance,
 * drag position, fling velocity with an axis, and tap coordinates.
 */
package tv.soldevik.solo.interfaces;

public interface OnTouchListener {
    void onTouchStart();
    void onScrollHorizontal(float distance);
    void onDrag(float dragX, float dragY);
    void onFling(float velocityX, float velocityY, int axis);
    void onTouchEnd();
    void onTap(float positionX, float positionY);
    void onTouchCancel();
}
