package tv.soldevik.solo.interfaces;

/**
 * Gets the saved file name on success, or the path that was being written on failure.
 */
public interface FileSavedListener {
    void onFileSaved(String fileName);
    void onFileFailed(String writingFilePath);
}
