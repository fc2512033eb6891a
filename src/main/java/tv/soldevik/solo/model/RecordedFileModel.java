/*
 * Holds the metadata for one recorded clip: its UUID, names of the recorded, transcoded and
 * server-ready files, frame count, duration text, frame rate and the frame number at which it
 * starts in a global sequence. It travels between Android components as a Parcelable:
 * writeToParcel and the private Parcel constructor must stay in matching field order. Equality and
 * hashing use only the UUID.
 */
package tv.soldevik.solo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import tv.soldevik.solo.utils.Utils;

public class RecordedFileModel implements Parcelable {
    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel, delegating to
     * the private Parcel constructor.
     */
    public static final Creator<RecordedFileModel> CREATOR = new Creator<RecordedFileModel>() {
        @Override
        public RecordedFileModel createFromParcel(Parcel in) {
            return new RecordedFileModel(in);
        }

        @Override
        public RecordedFileModel[] newArray(int size) {
            return new RecordedFileModel[size];
        }
    };
    private static final String FIELD_FILE_UUID = "mFileUUID";
    private static final String FIELD_FILE_NAME = "mRecordedFileName";
    private static final String FIELD_FRAMES_COUNT = "mFramesCount";
    private static final String FIELD_VIDEO_DURATION = "mVideoDuration";
    private static final String FIELD_START_NUM_FROM_FRAME = "mStartNumFromFrame";
    private UUID mFileUUID;
    private String mRecordedFileName;
    private String mTranscodedFileName;
    private String mServerReadyFileName;
    private int mFramesCount = 0;
    /**
     * Kept as text and parsed by Utils.parseDurationMs on every getVideoDurationMS call, not
     * stored as a number.
     */
    private String mVideoDuration = "";
    private double mVideoFPS;
    private int mStartNumFromFrame = 0;

    public RecordedFileModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: UUID, three file names, frame
     * count, duration, start frame, then FPS. Reordering either side without the other shifts
     * every later value.
     */
    private RecordedFileModel(Parcel parcel) {
        mFileUUID = (UUID) parcel.readSerializable();
        mRecordedFileName = parcel.readString();
        mTranscodedFileName = parcel.readString();
        mServerReadyFileName = parcel.readString();
        mFramesCount = parcel.readInt();
        mVideoDuration = parcel.readString();
        mStartNumFromFrame = parcel.readInt();
        mVideoFPS = parcel.readDouble();
    }

    public RecordedFileModel(UUID fileUUID, String recordedFileName) {
        mFileUUID = fileUUID;
        mRecordedFileName = recordedFileName;
    }

    public UUID getFileUUID() {
        return mFileUUID;
    }

    public void setFileUUID(UUID fileUUID) {
        mFileUUID = fileUUID;
    }

    public String getRecordedFileName() {
        return mRecordedFileName;
    }

    public void setRecordedFileName(String recordedFileName) {
        mRecordedFileName = recordedFileName;
    }

    public String getTranscodedFileName() {
        return mTranscodedFileName;
    }

    public void setTranscodedFileName(String transcodedFileName) {
        mTranscodedFileName = transcodedFileName;
    }

    public String getServerReadyFileName() {
        return mServerReadyFileName;
    }

    public void setServerReadyFileName(String serverReadyFileName) {
        mServerReadyFileName = serverReadyFileName;
    }

    public int getFramesCount() {
        return mFramesCount;
    }

    public void setFramesCount(int framesCount) {
        mFramesCount = framesCount;
    }

    /**
     * Parses the stored duration string on each call, so a changed string takes effect
     * immediately.
     */
    public long getVideoDurationMS() {
        return Utils.parseDurationMs(mVideoDuration);
    }

    public void setVideoDuration(String videoDuration) {
        mVideoDuration = videoDuration;
    }

    public double getVideoFPS() {
        return mVideoFPS;
    }

    public void setVideoFPS(double videoFPS) {
        mVideoFPS = videoFPS;
    }

    public int getStartNumFromFrame() {
        return mStartNumFromFrame;
    }

    public void setStartNumFromFrame(int startNumFromFrame) {
        mStartNumFromFrame = startNumFromFrame;
    }

    /**
     * Maps a frame index within this clip to a global index by offsetting it with
     * mStartNumFromFrame. Only values above mFramesCount are rejected: with 30 frames and a start
     * of 120, local 30 gives 150 and local 31 throws.
     */
    public int getGlobalFrameNum(int localFrameNum) {
        if (localFrameNum > mFramesCount) {
            throw new IllegalArgumentException(
                    "Local frame number > than frames count for this video " + localFrameNum + " > " + mFramesCount);
        }
        return mStartNumFromFrame + localFrameNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mFileUUID);
        dest.writeString(mRecordedFileName);
        dest.writeString(mTranscodedFileName);
        dest.writeString(mServerReadyFileName);
        dest.writeInt(mFramesCount);
        dest.writeString(mVideoDuration);
        dest.writeInt(mStartNumFromFrame);
        dest.writeDouble(mVideoFPS);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecordedFileModel model = (RecordedFileModel) o;

        // mFileUUID must be set before instances are compared or put in hash collections, as both
        // equals and hashCode dereference it.
        return mFileUUID.equals(model.mFileUUID);

    }

    @Override
    public int hashCode() {
        return mFileUUID.hashCode();
    }

    @Override
    public String toString() {
        // Omits the transcoded and server-ready names, FPS and start frame.
        return "RecordedFileModel{" +
                "mFileUUID=" + mFileUUID +
                ", mRecordedFileName=" + mRecordedFileName +
                ", mFramesCount=" + mFramesCount +
                ", mVideoDuration=" + mVideoDuration +
                ",}"
                ;
    }
}
