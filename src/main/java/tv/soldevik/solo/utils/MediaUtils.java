/*
 * Static helpers around the Android media store. They build content URIs from a cursor row's _ID,
 * resolve a content URI back to a file path, read a media file's duration, derive a MIME type from
 * a file extension and ask the media scanner to index a file. The projection and MIME type arrays
 * are constants for callers that build their own media queries.
 */
package tv.soldevik.solo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

public class MediaUtils {
    public static final String[] IMAGE_ID_PROJECTION = new String[] { MediaStore.Images.Media._ID };
    public static final String[] VIDEO_ID_PROJECTION = new String[] { MediaStore.Video.Media._ID };
    public static final String[] IMAGE_MIME_TYPES = new String[] {"image/jpeg"};
    public static final String[] VIDEO_MIME_TYPES = new String[] {"video/3gp", "video/mp4", "video/x-matroska"};

    public static Uri getImageUri(Cursor cursor) {
        return MediaUtils.getMediaUri(cursor, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static Uri getVideoUri(Cursor cursor) {
        return MediaUtils.getMediaUri(cursor, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    public static Uri getMediaUri(Cursor cursor, Uri base) {
        String id = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        return Uri.withAppendedPath(base, id);
    }

    public static String getFilePath(ContentResolver contentResolver, Uri contentURI) {
        String result = null;
        Cursor cursor = contentResolver.query(contentURI, null, null, null, null);
        if (cursor == null) {
            // Without a cursor, the URI's own path is returned as the file path.
            result = contentURI.getPath();
        } else {
            cursor.moveToFirst();
            // DATA is the shared media column holding the file path, so this lookup is not limited
            // to image rows.
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            try {
                // Any failure reading the column leaves result null.
                result = cursor.getString(idx);
            } catch (Exception e) {
            }
            cursor.close();
        }
        return result;
    }

    public static long getMediaDuration(Context context, String url) {
        // Stays 0 when the source cannot be set or prepared, so a return of 0 also signals
        // failure.
        long timeInMillisec = 0;
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setDataSource(context, Uri.parse(url));
            // The synchronous prepare blocks the calling thread until the media is ready.
            mp.prepare();
            timeInMillisec = mp.getDuration();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Done in finally so the player's native resources are freed on both success and
            // failure.
            if (mp != null) {
                mp.reset();
                mp.release();
            }
        }

        return timeInMillisec;
    }

    public static String getMimeType(String path) {

        String extension = Utils.getFileExtension(path);

        // MimeTypeMap returns null for an extension it does not know.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

    }

    public static void scanMediaFile(Context context, String filePath)
    {
        // The scan finishes asynchronously; the callback only logs the scanned path and the
        // resulting URI.
        MediaScannerConnection.scanFile(context, new String[] {filePath}, new String[]{getMimeType(filePath)}, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.d("MediaUtils", "scanFiles onScanCompleted path : " + path + " uri: " + uri);
            }
        });

    }

}
