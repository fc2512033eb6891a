/*
 * Exercises the upload, mask-download and background-download jobs against a StandInServer started
 * for each test on a temporary folder. The endpoint URLs are written into RemoteConfigManager
 * before each job runs. Jobs go through the app's JobManager, and results are awaited on latches.
 * A MaskStorageManager listener counts one down per arriving mask, and this class's
 * BackgroundDownloadedEvent subscription counts down the other. The instance registers on the
 * default EventBus in setUp and unregisters in tearDown before the server stops. The server serves
 * the "backgrounds" folder, which each background test fills or leaves empty.
 */
package tv.soldevik.solo.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.TestMedia;
import tv.soldevik.solo.events.BackgroundDownloadedEvent;
import tv.soldevik.solo.managers.MaskStorageManager;
import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.model.CustomBGItem;
import tv.soldevik.solo.model.CustomBGPhotoItem;
import tv.soldevik.solo.model.CustomBGVideoItem;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.server.StandInServer;
import tv.soldevik.solo.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private Context context;
    /**
     * Count 1 is enough because JUnit creates a fresh instance, and so a fresh latch, for every
     * test.
     */
    private final CountDownLatch backgroundLatch = new CountDownLatch(1);
    private BackgroundDownloadedEvent backgroundEvent;

    @Before
    public void setUp() throws Exception {
        context = SoloApp.getInstance();
        server = StandInServer.start(tmp.newFolder("backgrounds"));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onEvent(BackgroundDownloadedEvent event) {
        backgroundEvent = event;
        backgroundLatch.countDown();
    }

    @Test
    public void uploadThenMaskDownloadStoresOneMaskPerFrame() throws Exception {
        // The server's own config entries svs_upload and svs_segmentation supply the endpoints the
        // jobs will call.
        RemoteConfigManager.setUploadUrl(context, (String) server.getConfig().get("svs_upload"));
        RemoteConfigManager.setDownloadUrl(context, (String) server.getConfig().get("svs_segmentation"));
        File clip = TestMedia.squareClip(tmp.newFile("clip.mp4"), 10, 8);
        RecordedFileModel model = new RecordedFileModel(UUID.randomUUID(), clip.getPath());
        model.setServerReadyFileName(clip.getPath());
        // 8 is the same value the clip was generated with, and the mask latch below expects one
        // mask per frame.
        model.setFramesCount(8);
        final CountDownLatch masks = new CountDownLatch(8);
        MaskStorageManager storage = SoloApp.getInstance().getMaskStorageManager();
        // The MaskStorageManager belongs to the app, so masks left from elsewhere are cleared
        // before counting.
        storage.clear();
        storage.setOnFrameMaskArriveListener(new MaskStorageManager.OnFrameMaskArriveListener() {
            @Override
            public void onFrameMaskArrived(int frameNum) {
                masks.countDown();
            }
        });

        // The download is asked for first; the server holds it until the upload is in.
        SoloApp.getInstance().getProcessingManager().enqueueDownloads(Collections.singletonList(model));
        // The upload is queued after the download, in the background; the download completes only
        // once the upload has arrived.
        SoloApp.getInstance().getJobManager().addJobInBackground(new UploadVideoJob(model));

        // A false result means fewer than 8 masks came within 60 seconds.
        assertTrue(masks.await(60, TimeUnit.SECONDS));
        assertEquals(8, storage.getArrivedMasksCount());
        // The mask of the last frame decodes as an image: 255 at the centre (32, 24) and 0 near
        // the corner (4, 4).
        BufferedImage mask = ImageIO.read(new ByteArrayInputStream(storage.getMask(7).getCompressedBytes()));
        assertEquals(255, mask.getRaster().getSample(32, 24, 0));
        assertEquals(0, mask.getRaster().getSample(4, 4, 0));
        // Removing the listener keeps this test's latch out of later mask arrivals.
        storage.clearOnFrameMaskArriveListener();
    }

    /** A download the server cannot be reached for fails, so the job queue runs it again. */
    @Test(expected = IOException.class)
    public void maskDownloadWithoutTheServerFails() throws Throwable {
        // Port 0 lets the OS pick a free port; once the socket is closed nothing listens there, so
        // a connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        RemoteConfigManager.setDownloadUrl(context, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        DownloadMaskJob job = new DownloadMaskJob(new RecordedFileModel(UUID.randomUUID(), "clip.mp4"));
        // Job.setApplicationContext is reached by reflection to give the job a context without
        // going through JobManager.
        Method setContext = Job.class.getDeclaredMethod("setApplicationContext", Context.class);
        setContext.setAccessible(true);
        setContext.invoke(job, context);
        // onRun is called directly so its IOException reaches the test rather than the queue's
        // retry handling.
        job.onRun();
    }

    @Test
    public void downloadableBackgroundLandsWhereItIsFoundCached() throws Exception {
        // The files are placed under the folder the server was started on, below photo/.
        File served = new File(tmp.getRoot(), "backgrounds/photo");
        served.mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(served, "photo_bg_icon_rose.png"));
        File movie = TestMedia.squareClip(new File(served, "photo_bg_movie_rose.mp4"), 10, 3);
        RemoteConfigManager.setBackgroundsUrl(context, server.getBaseUrl() + "backgrounds/");
        // photo_backgrounds.json is read and its last item taken; the rose file names written
        // above must be the ones that item asks for.
        List<CustomBGPhotoItem> items = new Gson().fromJson(Utils.readFileAsString(context, "photo_backgrounds.json"),
                new TypeToken<ArrayList<CustomBGPhotoItem>>() {}.getType());
        CustomBGItem rose = items.get(items.size() - 1);
        // Precondition: the item is not cached before the job runs.
        assertTrue(rose.needToDownload(context));

        // addJob, not addJobInBackground; the result arrives through BackgroundDownloadedEvent.
        SoloApp.getInstance().getJobManager().addJob(new DownloadBackgroundJob(rose, items.size() - 1));

        assertTrue(backgroundLatch.await(30, TimeUnit.SECONDS));
        assertFalse(backgroundEvent.isError());
        assertTrue(rose.isCached(context));
        // The downloaded movie must be byte-for-byte the one served.
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(new File(rose.getMovieUri(context).getPath()).toPath()));
    }

    @Test
    public void backgroundTheServerLacksReportsFailure() throws Exception {
        RemoteConfigManager.setBackgroundsUrl(context, server.getBaseUrl() + "backgrounds/");
        // The server folder holds no files for this item, so its download cannot succeed.
        CustomBGItem gone = new CustomBGVideoItem("GONE", "bg_icon_gone", "bg_movie_gone");

        SoloApp.getInstance().getJobManager().addJob(new DownloadBackgroundJob(gone, 3));

        assertTrue(backgroundLatch.await(30, TimeUnit.SECONDS));
        assertTrue(backgroundEvent.isError());
        // The event carries back the position handed to the job, 3 here, so a list can tell which
        // row failed.
        assertEquals(3, backgroundEvent.getPosition());
        assertFalse(gone.isCached(context));
    }
}
