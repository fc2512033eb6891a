/*
 * Records one segmentation transfer: whether it was a photo and which file it concerned, fixed at
 * construction, plus upload and download durations in whole seconds set afterwards.
 */
package tv.soldevik.solo.model;

import java.util.UUID;

public class SegmentationLogModel {
    private final boolean mIsPhoto;
    private final UUID mFileUUID;
    /**
     * Both times default to 0 until set.
     */
    private int mUploadTimeSec;
    private int mDownloadTimeSec;

    public SegmentationLogModel(boolean isPhoto, UUID fileUUID) {
        this.mIsPhoto = isPhoto;
        this.mFileUUID = fileUUID;
    }

    public boolean isPhoto() {
        return mIsPhoto;
    }

    public int getUploadTimeSec() {
        return mUploadTimeSec;
    }

    public void setUploadTimeSec(int uploadTimeSec) {
        this.mUploadTimeSec = uploadTimeSec;
    }

    public int getDownloadTimeSec() {
        return mDownloadTimeSec;
    }

    public void setDownloadTimeSec(int downloadTimeSec) {
        this.mDownloadTimeSec = downloadTimeSec;
    }
}
