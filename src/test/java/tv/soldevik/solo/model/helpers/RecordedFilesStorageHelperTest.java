/*
 * Checks two rules of RecordedFilesStorageHelper. Adding the same model again keeps one entry.
 * Global frame numbers run on across clips in the order the clips were first stored. stored adds a
 * new model before its frames are known, and counted sets the count and adds the same model a
 * second time.
 */
package tv.soldevik.solo.model.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import tv.soldevik.solo.model.RecordedFileModel;

@RunWith(RobolectricTestRunner.class)
public class RecordedFilesStorageHelperTest {

    /**
     * Clips are stored when their processing starts and stored again once their frames are
     * counted; their frame numbers run on across the clips in recording order.
     */
    @Test
    public void framesNumberOnAcrossClipsInRecordingOrder() {
        RecordedFilesStorageHelper storage = new RecordedFilesStorageHelper();
        RecordedFileModel first = stored(storage);
        RecordedFileModel second = stored(storage);
        counted(storage, first, 30);
        counted(storage, second, 45);
        RecordedFileModel third = stored(storage);
        counted(storage, third, 12);

        // add is called six times for three models, so re-adding a model does not create a
        // duplicate.
        assertEquals(3, storage.getCount());
        assertSame(second, storage.get(1));
        assertEquals(0, first.getGlobalFrameNum(0));
        // first holds 30 frames, numbered 0 to 29, so frame 44 of second is 30 + 44 = 74. third
        // starts at 30 + 45 = 75 even though it was stored after the other two were counted.
        assertEquals(74, second.getGlobalFrameNum(44));
        assertEquals(75, third.getGlobalFrameNum(0));
    }

    private static RecordedFileModel stored(RecordedFilesStorageHelper storage) {
        RecordedFileModel model = new RecordedFileModel(UUID.randomUUID(), "solo_in.mp4");
        storage.add(model);
        return model;
    }

    private static void counted(RecordedFilesStorageHelper storage, RecordedFileModel model, int frames) {
        model.setFramesCount(frames);
        storage.add(model);
    }
}
