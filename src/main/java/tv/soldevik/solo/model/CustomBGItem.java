/*
 * Describes a selectable background made of a title, an icon and a movie. Each asset is resolved
 * from one of two places: packaged app resources looked up by the icon and movie names, when the
 * subclass reports the item as available by default, or local files whose paths come from the
 * subclass's remote URLs through Utils.getLocalFilePath. Subclasses supply only the
 * default-availability flag and the two URLs; cache checks, bitmap loading, URI resolution and the
 * download decision are all built on those three methods and a Context.
 */
package tv.soldevik.solo.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import tv.soldevik.solo.utils.Utils;

public abstract class CustomBGItem extends SelectableItem {
    String title;
    String icon;
    String movie;
    /**
     * Flag kept for callers to mark a download in progress; nothing in this class sets it or reads
     * it besides the accessors.
     */
    boolean isDownloading;
    /**
     * Memoised on first call, so later calls return the same string even if the icon file is
     * downloaded afterwards.
     */
    private String mIconUri;
    /**
     * Memoised only once non-null; while neither branch in getMovieUri applies it stays null and
     * is resolved again on the next call.
     */
    private Uri mMovieUri;

    public CustomBGItem(String title, String icon, String movie) {
        this.title = title;
        this.icon = icon;
        this.movie = movie;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getMovie() {
        return movie;
    }

    public void setMovie(String movie) {
        this.movie = movie;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public abstract boolean isAvailableByDefault();

    public abstract String getUrlToIcon();

    public abstract String getUrlToMovie();

    /**
     * Both files must exist on disk; an item with only its icon downloaded still counts as not
     * cached.
     */
    public boolean isCached(Context context) {
        return isIconCached(context) && isMovieCached(context);
    }

    /**
     * Returns null when the item is not built in and its icon file is absent, so callers must
     * handle a missing preview.
     */
    public Bitmap getIconBitmap(Context context) {
        Bitmap bgItemPreview = null;
        if (isAvailableByDefault()) {
            bgItemPreview = BitmapFactory.decodeResource(context.getResources(), getIconResId(context));
        } else if (isIconCached(context)) {
            bgItemPreview = BitmapFactory.decodeFile(getIconFileName(context));
        }
        return bgItemPreview;
    }

    /**
     * Resolution order is resource, then local file, then the remote icon URL, so a non-null
     * string is produced whenever getUrlToIcon returns one.
     */
    public String getIconUri(Context context) {
        if (mIconUri == null) {
            if (isAvailableByDefault()) {
                mIconUri = Utils.resourceIdToUri(getIconResId(context));
            } else if (isIconCached(context)) {
                mIconUri = Uri.fromFile(new File(getIconFileName(context))).toString();
            } else {
                mIconUri = getUrlToIcon();
            }
        }

        return mIconUri;
    }

    /**
     * Unlike getIconUri there is no remote fallback, so an uncached downloadable movie yields
     * null.
     */
    public Uri getMovieUri(Context context) {
        if (mMovieUri == null) {
            if (isAvailableByDefault()) {
                mMovieUri = Utils.getVideoUri(context, getMovieResId(context));
            } else if (isMovieCached(context)) {
                String pathToMovie = Utils.getLocalFilePath(context, getUrlToMovie());
                File file = new File(pathToMovie);
                mMovieUri = Uri.fromFile(file);
            }
        }

        return mMovieUri;
    }

    /**
     * Example: a downloadable item whose icon file exists but whose movie file does not gives
     * isCached false, so this returns true.
     */
    public boolean needToDownload(Context context) {
        return !isAvailableByDefault() && !isCached(context);
    }

    private boolean isIconCached(Context context) {
        return new File(getIconFileName(context)).exists();
    }

    private boolean isMovieCached(Context context) {
        return new File(getMovieFileName(context)).exists();
    }

    private String getIconFileName(Context context) {
        return Utils.getLocalFilePath(context, getUrlToIcon());
    }

    private String getMovieFileName(Context context) {
        return Utils.getLocalFilePath(context, getUrlToMovie());
    }

    /**
     * The icon field is used as a drawable resource name in this app's package;
     * Resources.getIdentifier returns 0 when no such drawable exists.
     */
    private int getIconResId(Context context) {
        return context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
    }

    private int getMovieResId(Context context) {
        return context.getResources().getIdentifier(movie, "raw", context.getPackageName());
    }

    @Override
    public String toString() {
        return "CustomBGItem{" +
                "title='" + title + '\'' +
                ", mSelected=" + isSelected() +
                ", icon='" + icon + '\'' +
                ", movie='" + movie + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object object) {
        boolean equals = false;
        if (object != null) {
            if (object == this) {
                equals = true;
            } else if (object instanceof CustomBGItem) {
                // Equality rests on the title alone, so two items with the same title are equal
                // whatever their icon or movie.
                equals = title.equals(((CustomBGItem) object).getTitle());
            }
        }
        return equals;
    }
}
