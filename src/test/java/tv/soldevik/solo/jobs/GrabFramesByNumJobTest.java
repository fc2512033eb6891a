/*
 * Runs GrabFramesByNumJob synchronously through onRun and gathers the FrameGrabbedByNumEvents it
 * posts, using a subscriber on the default EventBus. The subscriber is registered just before
 * onRun and removed just after. Because @Subscribe without a thread mode delivers on the posting
 * thread, the events are all in before the assertions run. The second test cancels the job from
 * inside the first event and checks that the process no longer holds the clip open.
 */
package tv.soldevik.solo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.soldevik.solo.TestMedia;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.FrameGrabbedByNumEvent;
import tv.soldevik.solo.model.VideoFrameModel;

@RunWith(RobolectricTestRunner.class)
public class GrabFramesByNumJobTest {

    public static class Collector {
        final List<VideoFrameModel> frames = new ArrayList<>();

        /**
         * When set, every received event cancels this job, so only the first event can arrive
         * before cancelling.
         */
        GrabFramesByNumJob cancelOnFirst;

        @Subscribe
        public void onEvent(FrameGrabbedByNumEvent event) {
            frames.add(event.getGrabbedFrame());
            if (cancelOnFirst != null) {
                cancelOnFirst.cancelGrabbing();
            }
        }
    }

    @Test
    public void grabsTheAskedFrames() throws Throwable {
        // Frame i of the clip is grey 20 * i, so the pixels tell which frame came back.
        String clip = TestMedia.clip("solo_in_000.mp4", 64, 64, 12, false);
        Collector collector = new Collector();
        EventBus.getDefault().register(collector);
        // Frames 2 and 7 are asked for; the events number them 0 and 1, by position in the asked
        // array, as checked below.
        new GrabFramesByNumJob(VideoType.IMPORTED, clip, new int[]{2, 7}, 0).onRun();
        EventBus.getDefault().unregister(collector);

        assertEquals(2, collector.frames.size());
        for (int i = 0; i < 2; i++) {
            VideoFrameModel frame = collector.frames.get(i);
            assertEquals(VideoType.IMPORTED, frame.getType());
            assertEquals(i, frame.getFrameNum());
            Bitmap bitmap = frame.getFrameBitmap();
            assertEquals(64, bitmap.getWidth());
            // Frame 2 is grey 40 and frame 7 is grey 140; the tolerance of 6 absorbs encoding
            // loss.
            assertEquals(new int[]{40, 140}[i], Color.green(bitmap.getPixel(32, 32)), 6);
        }
    }

    @Test
    public void aGrabCancelledMidwayClosesTheClip() throws Throwable {
        // The canonical path is compared because the links in /proc/self/fd resolve to canonical
        // paths.
        String clip = new File(TestMedia.clip("solo_in_001.mp4", 64, 64, 12, false)).getCanonicalPath();
        Collector collector = new Collector();
        collector.cancelOnFirst = new GrabFramesByNumJob(VideoType.IMPORTED, clip, new int[]{2, 7}, 0);
        EventBus.getDefault().register(collector);
        collector.cancelOnFirst.onRun();
        EventBus.getDefault().unregister(collector);

        assertEquals(1, collector.frames.size());
        // Each entry of /proc/self/fd is an open descriptor of this process; one resolving to the
        // clip would mean the clip stayed open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(clip, fd.getCanonicalPath());
        }
    }
}
