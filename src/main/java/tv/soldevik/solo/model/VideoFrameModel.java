/*
 * Pairs a grabbed frame bitmap with the video type it came from and its frame number in that
 * video.
 */
package tv.soldevik.solo.model;

import android.graphics.Bitmap;

import tv.soldevik.solo.enums.VideoType;

/**
 * A frame grabbed from a video, with its number in that video.
 */
public class VideoFrameModel {
    private final VideoType type;
    private final int frameNum;
    /**
     * Held by reference, not copied.
     */
    private final Bitmap frameBitmap;

    public VideoFrameModel(VideoType type, int frameNum, Bitmap frameBitmap) {
        this.type = type;
        this.frameNum = frameNum;
        this.frameBitmap = frameBitmap;
    }

    public VideoType getType() {
        return type;
    }

    public int getFrameNum() {
        return frameNum;
    }

    public Bitmap getFrameBitmap() {
        return frameBitmap;
    }
}
