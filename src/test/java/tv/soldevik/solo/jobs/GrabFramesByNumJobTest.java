package tv.soldevik.solo.jobs;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        @Subscribe
        public void onEvent(FrameGrabbedByNumEvent event) {
            frames.add(event.getGrabbedFrame());
        }
    }

    @Test
    public void grabsTheAskedFrames() throws Throwable {
        // Frame i of the clip is grey 20 * i, so the pixels tell which frame came back.
        String clip = TestMedia.clip("solo_in_000.mp4", 64, 64, 12, false);
        Collector collector = new Collector();
        EventBus.getDefault().register(collector);
        new GrabFramesByNumJob(VideoType.IMPORTED, clip, new int[]{2, 7}, 0).onRun();
        EventBus.getDefault().unregister(collector);

        assertEquals(2, collector.frames.size());
        for (int i = 0; i < 2; i++) {
            VideoFrameModel frame = collector.frames.get(i);
            assertEquals(VideoType.IMPORTED, frame.getType());
            assertEquals(i, frame.getFrameNum());
            Bitmap bitmap = frame.getFrameBitmap();
            assertEquals(64, bitmap.getWidth());
            assertEquals(new int[]{40, 140}[i], Color.green(bitmap.getPixel(32, 32)), 6);
        }
    }
}
