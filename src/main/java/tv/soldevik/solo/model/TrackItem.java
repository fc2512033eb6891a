/*
 * Describes a music track for picking and playback, and can be passed between components as a
 * Parcelable. Six immutable fields are parcelled. The playing flag and the inherited selection
 * flag are not, so a track rebuilt from a parcel starts neither playing nor selected.
 */
package tv.soldevik.solo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One song of the device's music. data is the file path, cover the album art URI, duration in ms.
 */
public class TrackItem extends SelectableItem implements Parcelable {
    public static final Creator<TrackItem> CREATOR = new Creator<TrackItem>() {
        @Override
        public TrackItem createFromParcel(Parcel in) {
            // Reads in writeToParcel's order: name, artist, album, data, cover, duration; changing
            // one order without the other swaps the fields.
            return new TrackItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readInt());
        }

        @Override
        public TrackItem[] newArray(int size) {
            return new TrackItem[size];
        }
    };
    private final String trackName;
    private final String artistName;
    private final String albumName;
    private final String data;
    private final String cover;
    private final int duration;
    /**
     * Mutable UI state, kept out of the parcel.
     */
    private boolean playing;

    public TrackItem(String trackName, String artistName, String albumName, String data, String cover, int duration) {
        this.trackName = trackName;
        this.artistName = artistName;
        this.albumName = albumName;
        this.data = data;
        this.cover = cover;
        this.duration = duration;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getData() {
        return data;
    }

    public String getCover() {
        return cover;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean equalsByArtist(TrackItem track) {
        // TextUtils.equals treats two nulls as equal and one null as different; the track argument
        // itself must not be null.
        return TextUtils.equals(artistName, track.getArtistName());
    }

    public boolean equalsByAlbum(TrackItem track) {
        return TextUtils.equals(albumName, track.getAlbumName());
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as CREATOR reads.
        dest.writeString(trackName);
        dest.writeString(artistName);
        dest.writeString(albumName);
        dest.writeString(data);
        dest.writeString(cover);
        dest.writeInt(duration);
    }
}
