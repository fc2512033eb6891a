package tv.soldevik.solo.interfaces;

/**
 * Gets the saved file name on success, or the error message on failure.
 */
public interface FileSavedListener {
    void onFileSaved(String fileName);
    void onFileFailed(String errorMessage);
}
