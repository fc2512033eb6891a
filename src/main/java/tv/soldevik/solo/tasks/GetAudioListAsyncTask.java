/*
 * Queries the device's external audio media store off the UI thread and hands the resulting tracks
 * to a listener on the UI thread. The constructor stores a caller-supplied where clause, optional
 * arguments and sort order, which go straight into the content resolver query. doInBackground
 * calls loadTracks, which turns any exception into a null result, and onPostExecute passes that to
 * deliverResult. Each cursor row becomes a TrackItem whose album-art URI is built from the row's
 * album id. A null list reaches the listener as an error message, while an empty list, including
 * the null-cursor case, arrives as a normal result.
 */
package tv.soldevik.solo.tasks;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.listeners.AudioListListener;
import tv.soldevik.solo.model.TrackItem;

public class GetAudioListAsyncTask extends AsyncTask<Void, Void, List<TrackItem>> {

    // A content URI for the media store
    final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    // An array of columns to return
    final String[] projection = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION
    };

    /**
     * Used both for the content resolver query and for looking up the error string.
     */
    private Context context;
    private AudioListListener listener;

    /**
     * A where clause whose '?' placeholders are filled in order from selectionArgs; a null clause
     * selects every audio row.
     */
    private String selection;

    /**
     * A null sort order leaves the rows in the provider's default order.
     */
    private String sortOrder;

    private String[] selectionArgs;

    /**
     * whereVal may be null when the where clause has no placeholders.
     */
    public GetAudioListAsyncTask(Context context, AudioListListener listener, String where, @Nullable String [] whereVal, String orderBy) {
        this.context = context;
        this.listener = listener;
        selection = where;
        selectionArgs = whereVal;
        sortOrder = orderBy;
    }

    @Override
    //Loads the data in a background thread
    protected List<TrackItem> doInBackground(Void... params) {
        return loadTracks(params);
    }

    //Notifies listener from UI thread
    @Override
    protected void onPostExecute(List<TrackItem> data) {
        deliverResult(data);
    }

    protected List<TrackItem> loadTracks(Void... voids) {
        // Stays null if queryTracks throws, which deliverResult reports as an error instead of as
        // an empty list.
        List<TrackItem> data = null;
        try {
            data = queryTracks();
        } catch (Exception ex){

        }
        return data;
    }

    protected void deliverResult(@Nullable List<TrackItem> data) {
        if (data != null) {
            listener.onTrackListLoaded(data);
        } else {
            listener.onError(context.getString(R.string.get_audiolist_error));
        }
    }

    private List<TrackItem> queryTracks() {
        List<TrackItem> tracks = null;
        // Make the query.
        Cursor cursor = context.getContentResolver().query(
                contentUri,          // The content URI of the audio media table
                projection,                       // The columns to return for each row
                selection,                     // The selection clause
                selectionArgs,                    // The selection arguments
                sortOrder);                       // The sort order for the returned rows
        tracks = new ArrayList<TrackItem>();

        // A null cursor yields the empty list, so the listener gets an empty track list rather
        // than an error.
        if (cursor == null) {
           return tracks;
        } else {

            // Loop the cursor iterating through elements
            while( cursor.moveToNext()) {

                // getColumnIndexOrThrow throws when a column is missing; loadTracks catches that,
                // and the whole load becomes an error.
                Long albumId = cursor.getLong( cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.ALBUM_ID ) );
                String artist = cursor.getString( cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.ARTIST ) );
                String album = cursor.getString( cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.ALBUM ) );
                String track = cursor.getString( cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.TITLE ) );
                String data = cursor.getString( cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.DATA ) );
                // MediaStore stores duration in milliseconds; here it is read as an int.
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                Uri mainAlbumArtUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(mainAlbumArtUri, albumId);

                TrackItem currentItem = new TrackItem(track,
                        artist,
                        album,
                        data,
                        albumArtUri.toString(),
                        duration);

                tracks.add(currentItem);
            }
            cursor.close();
        }

        return tracks;
    }

}
