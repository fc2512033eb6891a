/*
 * Declares no methods, so implementing it adds no callbacks.
 */
package tv.soldevik.solo.listeners;

public interface OnSingleTapListener {
}
