/*
 * Callback with a single method that reports whether an operation succeeded.
 */
package tv.soldevik.solo.interfaces;

public interface OnCompletionListener {
    void onCompletion(boolean success);
}
