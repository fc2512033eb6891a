/*
 * Callback pair reporting an output path on success or an error message on failure.
 */
package tv.soldevik.solo.listeners;

public interface FFMpegSimpleListener {
    public abstract void onSuccess(String outputPath);
    public abstract void onFailure(String errorMessage);
}
