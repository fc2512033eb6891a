/*
 * Holds the state of one filter preview tile: its title, whether it is shown, the two filter types
 * to apply, and a cached rendered bitmap. A null bitmap means the preview still has to be
 * rendered. setFilteredBitmap fills that cache and applyChanges empties it.
 */
package tv.soldevik.solo.model;

import android.graphics.Bitmap;
import android.support.v4.util.Pair;

import tv.soldevik.solo.opengl.FilterType;

/**
 * One preview thumbnail: a portrait and a background filter type, and the rendered bitmap once
 * the generator has drawn it.
 */
public class FilterPreviewItem extends SelectableItem {
    /**
     * Only stored here; nothing in this class acts on it.
     */
    private boolean visible;
    private String title;
    private FilterType portraitFilterType;
    private FilterType backgroundFilterType;
    /**
     * Null until rendered; the item only holds the reference.
     */
    private Bitmap filteredBitmap;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public FilterType getPortraitFilterType() {
        return portraitFilterType;
    }

    public void setPortraitFilterType(FilterType portraitFilterType) {
        this.portraitFilterType = portraitFilterType;
    }

    public FilterType getBackgroundFilterType() {
        return backgroundFilterType;
    }

    public void setBackgroundFilterType(FilterType backgroundFilterType) {
        this.backgroundFilterType = backgroundFilterType;
    }

    /**
     * What FilterPreviewGenerator.applyFilter renders: first the portrait filter, second the
     * background filter, each at its default power.
     */
    public Pair<FilterItem, FilterItem> getFilterModel() {
        // Builds new FilterItem objects on every call, so changing them does not affect this item;
        // a null filter type is passed through unchanged.
        return new Pair<>(new FilterItem(portraitFilterType), new FilterItem(backgroundFilterType));
    }

    /**
     * Drops the rendered bitmap, so the next bind renders the item again. The bitmap is not
     * recycled: an ImageView may still show it.
     */
    public void applyChanges() {
        filteredBitmap = null;
    }

    /**
     * True from a non-null setFilteredBitmap until applyChanges or a null set.
     */
    public boolean hasFilteredBitmap() {
        return filteredBitmap != null;
    }

    public Bitmap getFilteredBitmap() {
        return filteredBitmap;
    }

    public void setFilteredBitmap(Bitmap filteredBitmap) {
        this.filteredBitmap = filteredBitmap;
    }

    @Override
    public String toString() {
        return "FilterPreviewItem{" + title + ", p=" + portraitFilterType + ", bg=" + backgroundFilterType + '}';
    }
}
