/*
 * Runs FFmpegTransformationHelper.transform on generated clips under Robolectric. One listener
 * checks which callbacks fire and in what order. The tests then check what the finished
 * RecordedFileModel and the app's RecordedFilesStorageHelper hold. The listener logs every
 * callback into calls and sets done[0] only on onSuccess or onFail, the two final callbacks.
 * TestMedia.idleUntil is handed that flag, so each test must reach one of them before its
 * assertions run.
 */
package tv.soldevik.solo.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.TestMedia;
import tv.soldevik.solo.TestMedia.Probe;
import tv.soldevik.solo.model.RecordedFileModel;

@RunWith(RobolectricTestRunner.class)
public class FFmpegTransformationHelperTest {
    private final FFmpegTransformationHelper helper = new FFmpegTransformationHelper(RuntimeEnvironment.getApplication());
    private final List<String> calls = new ArrayList<>();
    /**
     * The flag handed to idleUntil; onReadyToUpload leaves it unset because success or failure
     * still follows it.
     */
    private final boolean[] done = new boolean[1];
    private RecordedFileModel result;

    private final FFmpegTransformationHelper.FFmpegTransformationListener listener =
            new FFmpegTransformationHelper.FFmpegTransformationListener() {
                @Override
                public void onReadyToUpload(RecordedFileModel model) {
                    calls.add("ready");
                }

                @Override
                public void onSuccess(RecordedFileModel model) {
                    calls.add("success");
                    result = model;
                    done[0] = true;
                }

                @Override
                public void onFail(String operation, String message) {
                    // The operation name is logged instead of a fixed word, so a test can tell
                    // which stage failed, such as "transcode" or OPERATION_TERMINATED.
                    calls.add(operation);
                    done[0] = true;
                }
            };

    @Test
    public void transformMakesSquareFilesAndCountsTheDecodedFrames() throws Exception {
        String clip = TestMedia.clip("solo_in_000.mp4", 96, 64, 20, true);
        helper.transform(clip, listener);
        // transform has already returned here while processing is still reported, so the work goes
        // on after the call.
        assertTrue(helper.isProcessing());
        TestMedia.idleUntil(done);

        // ready must come before success: the server-ready file exists before the whole model is
        // finished.
        assertEquals("[ready, success]", calls.toString());
        assertFalse(helper.isProcessing());
        // assertSame, not assertEquals: the model handed to onSuccess is the very object the
        // storage holds at index 0.
        assertSame(result, SoloApp.getInstance().getRecordedFilesStorageHelper().get(0));
        Probe server = new Probe(result.getServerReadyFileName());
        assertEquals(server.frames, result.getFramesCount());
        // 60 frames agree with the 30 fps and 2000 ms checked below: 60 / 30 = 2 s.
        assertEquals(60, result.getFramesCount());
        // The 96x64 input comes out as a 480x480 square.
        assertEquals(480, server.width);
        assertEquals(480, server.height);
        // The server-ready file carries no audio, while the transcoded file checked below keeps
        // it.
        assertFalse(server.audio);
        assertEquals(30, result.getVideoFPS(), 0.01);
        assertEquals(2000, result.getVideoDurationMS(), 100);
        Probe transcoded = new Probe(result.getTranscodedFileName());
        assertTrue(transcoded.audio);
        assertEquals(result.getFramesCount(), transcoded.frames);
    }

    @Test
    public void aFileThatIsNoVideoFails() throws Exception {
        helper.transform(TestMedia.path("missing.mp4"), listener);
        TestMedia.idleUntil(done);
        // A path that names no file fails at the "transcode" stage, and nothing is stored.
        assertEquals("[transcode]", calls.toString());
        assertTrue(SoloApp.getInstance().getRecordedFilesStorageHelper().isEmpty());
    }

    @Test
    public void cancelAllTerminatesPendingClips() throws Exception {
        helper.transform(TestMedia.clip("solo_in_001.mp4", 64, 64, 10, false), listener);
        // cancelAll runs before any idling, so the clip is still pending when it is cancelled.
        helper.cancelAll();
        TestMedia.idleUntil(done);
        assertEquals("[OPERATION_TERMINATED]", calls.toString());
        assertTrue(SoloApp.getInstance().getRecordedFilesStorageHelper().isEmpty());
    }
}
