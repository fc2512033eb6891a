/*
 * Single-method callback that receives the chosen TrackItem.
 */
package tv.soldevik.solo.listeners;

import tv.soldevik.solo.model.TrackItem;

public interface OnTrackChosenListener {
    void onTrackChosen(TrackItem trackItem);
}
