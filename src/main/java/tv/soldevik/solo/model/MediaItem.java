/*
 * A gallery entry identified only by its content URI, with the selection flag it inherits.
 */
package tv.soldevik.solo.model;

import android.net.Uri;

/**
 * One photo or video of the gallery.
 */
public class MediaItem extends SelectableItem {
    private final Uri mUri;

    public MediaItem(Uri uri) {
        this.mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}
