/*
 * Writes one bitmap to a JPEG file off the UI thread and reports the outcome to an optional
 * listener on the UI thread. The first bitmap passed to execute goes through saveBitmap to
 * writeBitmap, which compresses it at quality 100 to the path given in the constructor. It then
 * recycles the bitmap if that was requested. A failure stores a message in errorMessage, which
 * notifyListener passes on when the result is false; on success the listener receives the file
 * name.
 */
package tv.soldevik.solo.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import tv.soldevik.solo.interfaces.FileSavedListener;

public class SaveBitmapToFileTask extends AsyncTask<Bitmap, Void, Boolean> {

    private final String fileName;
    private final FileSavedListener listener;
    /**
     * When true, the bitmap is recycled only after a successful write, and the caller must not
     * draw it afterwards.
     */
    private final boolean recycleBitmap;
    /**
     * Set on the background thread and read in onPostExecute; AsyncTask makes the value visible
     * across that handoff.
     */
    private String errorMessage;

    @Override
    protected Boolean doInBackground(Bitmap... bitmaps) {
        return saveBitmap(bitmaps);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyListener(result);
    }

    public SaveBitmapToFileTask(boolean recycle, String fileName, FileSavedListener listener) {
        this.listener = listener;
        this.fileName = fileName;
        this.recycleBitmap = recycle;
    }

    protected Boolean saveBitmap(Bitmap... params){
        // Only the first bitmap given to execute is written; any others are ignored.
        return writeBitmap(params[0]);
    }

    private Boolean writeBitmap(Bitmap bm) {
        Boolean success = true;
        // A null or already recycled bitmap fails without the file being opened.
        if (bm != null && !bm.isRecycled()) {
            try {
                FileOutputStream outStream = new FileOutputStream(fileName);
                // JPEG has no alpha channel, so any transparency in the bitmap is lost.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
                outStream.close();
                if (recycleBitmap) bm.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                success = false;
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                success = false;
            }
        } else {
            success = false;
            errorMessage = "Bitmap null or recycled";
        }

        return success;
    }

    protected void notifyListener(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        if (listener != null) {
            if (isSuccess) {
                listener.onFileSaved(fileName);
            } else {
                listener.onFileFailed(errorMessage);
            }
        }
    }
}
