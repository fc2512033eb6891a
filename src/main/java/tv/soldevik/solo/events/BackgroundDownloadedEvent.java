/*
 * An immutable event object: the constructor fixes the item, an error flag and an index, and the
 * getters only return them.
 */
package tv.soldevik.solo.events;

import tv.soldevik.solo.model.CustomBGItem;

/**
 * Posted when a background download ends; position is the item's place in the list.
 */
public class BackgroundDownloadedEvent {
    private final CustomBGItem item;
    /**
     * True when the download failed, so receivers should check it before using the item.
     */
    private final boolean error;
    private final int position;

    public BackgroundDownloadedEvent(CustomBGItem item, boolean error, int position) {
        this.item = item;
        this.error = error;
        this.position = position;
    }

    public CustomBGItem getItem() {
        return item;
    }

    public boolean isError() {
        return error;
    }

    public int getPosition() {
        return position;
    }
}
