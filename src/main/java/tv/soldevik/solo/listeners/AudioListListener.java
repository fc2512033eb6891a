/*
 * Callback pair that delivers either a loaded list of TrackItem tracks or an error message.
 */
package tv.soldevik.solo.listeners;

import java.util.List;

import tv.soldevik.solo.model.TrackItem;

public interface AudioListListener {
public abstract void onTrackListLoaded(List<TrackItem> tracks);
public abstract void onError(String errorMessage);
}
