/*
 * Owns the ordered list of session clips and assigns each clip its starting frame number when it
 * is added.
 */
package tv.soldevik.solo.model.helpers;

import java.util.ArrayList;
import java.util.List;

import tv.soldevik.solo.model.RecordedFileModel;

/**
 * The clips of the current session, in recording order. Frame numbers run on across clips, so the
 * masks of all clips line up with the concatenated video.
 */
public class RecordedFilesStorageHelper {
    private final List<RecordedFileModel> recordedFileModels = new ArrayList<>();

    /**
     * The clip starts at the sum of the frame counts of the clips before it. A clip already stored
     * keeps its place and only gets its start again, e.g. once its frames are counted.
     */
    public void add(RecordedFileModel model) {
        // Example: clips A with 100 frames and B with 150 frames are stored. A new clip C sums 100
        // + 150 and starts at 250. Adding B again stops the loop at B and gives it 100.
        int startFrame = 0;
        for (RecordedFileModel recorded : recordedFileModels) {
            if (recorded.equals(model)) {
                break;
            }
            startFrame += recorded.getFramesCount();
        }
        model.setStartNumFromFrame(startFrame);
        // Uses the same equals as the loop, so a clip equal to a stored one is never added twice.
        if (!recordedFileModels.contains(model)) {
            recordedFileModels.add(model);
        }
    }

    public void clear() {
        recordedFileModels.clear();
    }

    public int getCount() {
        return recordedFileModels.size();
    }

    public boolean isEmpty() {
        return recordedFileModels.isEmpty();
    }

    public boolean isAnyFilesRecorded() {
        return !recordedFileModels.isEmpty();
    }

    public RecordedFileModel get(int index) {
        return recordedFileModels.get(index);
    }

    public List<RecordedFileModel> getRecordedFileModelsList() {
        // The live list, not a copy; changes made through it bypass add and the start numbers it
        // sets.
        return recordedFileModels;
    }
}
