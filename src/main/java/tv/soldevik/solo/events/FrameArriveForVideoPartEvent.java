package tv.soldevik.solo.events;

import tv.soldevik.solo.model.CompressedMaskModel;
import tv.soldevik.solo.model.RecordedFileModel;

/**
 * One mask from the server; frameNum is local to the recorded file.
 */
public class FrameArriveForVideoPartEvent {
    private final RecordedFileModel recordedFile;
    /**
     * Counts from 0 within the recorded file, not across the whole session.
     */
    private final int frameNum;
    private final CompressedMaskModel mask;

    public FrameArriveForVideoPartEvent(RecordedFileModel recordedFile, int frameNum, CompressedMaskModel mask) {
        this.recordedFile = recordedFile;
        this.frameNum = frameNum;
        this.mask = mask;
    }

    public RecordedFileModel getRecordedFile() {
        return recordedFile;
    }

    public int getFrameNum() {
        return frameNum;
    }

    public CompressedMaskModel getMask() {
        return mask;
    }
}
