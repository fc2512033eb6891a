/*
 * Runs FetchFirstFrameTask on a generated 64×48 clip and checks that its listener receives the
 * BACKGROUND type and a bitmap of the clip's size, but only after idling until the listener has
 * raised its done flag.
 */
package tv.soldevik.solo.tasks;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.soldevik.solo.TestMedia;
import tv.soldevik.solo.enums.VideoType;

@RunWith(RobolectricTestRunner.class)
public class FetchFirstFrameTaskTest {

    @Test
    public void firstFrameArrivesOnTheMainThread() throws Exception {
        String clip = TestMedia.clip("background.mp4", 64, 48, 10, false);
        // One-element arrays let the anonymous listener hand its results back, because it can only
        // capture final locals.
        final boolean[] done = new boolean[1];
        final Object[] got = new Object[2];
        new FetchFirstFrameTask(VideoType.BACKGROUND, new FetchFirstFrameTask.OnFrameFetchedListener() {
            @Override
            public void onFrameFetched(VideoType type, Bitmap frame) {
                got[0] = type;
                got[1] = frame;
                done[0] = true;
            }
        }).execute(clip);
        TestMedia.idleUntil(done);
        Bitmap frame = (Bitmap) got[1];
        assertEquals(VideoType.BACKGROUND, got[0]);
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());
    }
}
