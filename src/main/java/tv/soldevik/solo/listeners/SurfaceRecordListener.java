/*
 * Single-method callback that receives a video path when recording finishes.
 */
package tv.soldevik.solo.listeners;

public interface SurfaceRecordListener {
    public abstract void onRecordFinished(String videoPath);
}
