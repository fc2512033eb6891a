/*
 * Drives the video editor end to end. Each test first records segments as the camera screen would:
 * it makes clips, transforms them and queues upload jobs that fetch masks from StandInServer. It
 * then opens FiltersActivity. The MediaPlayer shadow is fed durations probed from the real files
 * and records every source opened, so tests can see which background or song a player loaded.
 * Renderer state is read by reflection after the GL thread has drained its queue. Most waits poll
 * with idleUntil while the main looper runs. Exporting means tapping Next with a surface set up
 * and one frame drawn, then catching the Intent that starts ShareActivity.
 */
package tv.soldevik.solo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.soldevik.solo.TestMedia.idleUntil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.TestMedia;
import tv.soldevik.solo.TestMedia.Condition;
import tv.soldevik.solo.adapters.FilterPreviewAdapter;
import tv.soldevik.solo.enums.MediaPickType;
import tv.soldevik.solo.fragments.SoundViewFragment;
import tv.soldevik.solo.helpers.FFmpegTransformationHelper;
import tv.soldevik.solo.helpers.FilterPreviewGenerator;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.jobs.UploadVideoJob;
import tv.soldevik.solo.model.FilterItem;
import tv.soldevik.solo.model.FilterPreviewItem;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.opengl.FilterType;
import tv.soldevik.solo.opengl.effects.GreyScaleEffect;
import tv.soldevik.solo.opengl.effects.HueEffect;
import tv.soldevik.solo.opengl.effects.PolkaDotEffect;
import tv.soldevik.solo.opengl.effects.ToonEffect;
import tv.soldevik.solo.server.StandInServer;
import tv.soldevik.solo.utils.Utils;
import tv.soldevik.solo.view.VideoSurfaceView;
import tv.soldevik.solo.view.VideoViewRenderer;

/**
 * The editor as the camera screen opens it, with recorded segments whose masks the stand-in
 * server streams. Without a GPU the renderer draws nothing; its state is what is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class FiltersActivityTest {

    /**
     * The application singleton is shared by all tests, so setUp clears its data before each one.
     */
    private final SoloApp app = SoloApp.getInstance();
    /**
     * Every data source a MediaPlayer shadow was asked about, in order, so tests can wait for a
     * given file or check the last one opened.
     */
    private final List<String> opened = new ArrayList<>();
    private StandInServer server;
    private ActivityController<FiltersActivity> controller;
    private FiltersActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestMedia.server();
        // Clears what earlier tests stored, so mask counts and segments start from zero.
        app.clearData(true);
        // Marks the media as video, not a photo, before the editor reads it.
        SelectedMediaTypeHelper.setPhoto(false);
        // The player's duration is the file's own; other sources (resources) last a second.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // DataSource keeps its string privately, so it is read by reflection.
                String name = ReflectionHelpers.getField(source, "dataSource");
                opened.add(name);
                int duration = 1000;
                if (name.startsWith("file://")) {
                    try {
                        duration = (int) new TestMedia.Probe(name.substring(7)).durationMs;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                return new ShadowMediaPlayer.MediaInfo(duration, 0);
            }
        });
    }

    @After
    public void tearDown() {
        // A test may fail before openEditor builds the activity, leaving controller null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void masksOfAllSegmentsArriveAndNextIsEnabledAtHundredPercent() throws Exception {
        openEditor(2);
        waitForMasks();
        // Every frame of both segments must have a mask before Next is enabled.
        assertEquals(framesOf(0) + framesOf(1), app.getMaskStorageManager().getArrivedMasksCount());
        assertTrue(activity.findViewById(R.id.btnToolbarNext).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.flProgressContainer).getVisibility());
    }

    @Test
    public void anEmptyRecordingResumesAtZeroPercent() throws Exception {
        openEditor(0);
        // The progress text is padded to four characters, so zero shows as "  0%" and completion
        // as "100%".
        assertEquals("  0%", ((TextView) activity.findViewById(R.id.tvMaskProgress)).getText().toString());
    }

    @Test
    public void aPresetAndOneFilterPerLayerWithStrengthReachTheRenderer() throws Exception {
        openEditor(1);
        waitForMasks();
        RecyclerView previews = (RecyclerView) activity.findViewById(R.id.rvFiltersPreviewRecyclerView);
        // The thumbnail of each preset is drawn from the first frame with its mask.
        assertNotNull(((ImageView) previewAt(previews, 2).findViewById(R.id.ivPreviewImage)).getDrawable());

        click(previewAt(previews, 2));
        VideoViewRenderer renderer = renderer();
        assertTrue(effect(renderer, "portraitEffect") instanceof GreyScaleEffect);
        assertTrue(effect(renderer, "backgroundEffect") instanceof ToonEffect);

        // Selects the portrait layer, opens the filter settings and picks the filter at position
        // 1, then sets its strength. The same steps follow for the background layer with position
        // 3.
        click(activity.findViewById(R.id.flFilterPortraitContainer));
        click(activity.findViewById(R.id.ibFilterSettings));
        click(previewAt(previews, 1));
        dragPower(80);
        click(activity.findViewById(R.id.flFilterBackgroundContainer));
        click(previewAt(previews, 3));
        dragPower(50);
        renderer = renderer();
        assertTrue(effect(renderer, "portraitEffect") instanceof HueEffect);
        // The hue and pixel width come from the strengths 80 and 50 set by dragPower.
        assertEquals(288f, (float) ReflectionHelpers.getField(effect(renderer, "portraitEffect"), "hue"), 0.01f);
        assertTrue(effect(renderer, "backgroundEffect") instanceof PolkaDotEffect);
        assertEquals(0.155f, (float) ReflectionHelpers.getField(effect(renderer, "backgroundEffect"), "pixelWidth"), 0.001f);
    }

    @Test
    public void aFilterAppliedToBothLayersStaysWhenCancelIsTappedLater() throws Exception {
        openEditor(1);
        waitForMasks();
        RecyclerView previews = (RecyclerView) activity.findViewById(R.id.rvFiltersPreviewRecyclerView);
        // Chooses both layers, picks filter 1 and applies it. The cancel tapped afterwards must
        // not undo an applied filter.
        click(activity.findViewById(R.id.flFilterPortraitContainer));
        click(activity.findViewById(R.id.ibFilterSettings));
        click(activity.findViewById(R.id.flFilterBothContainer));
        click(previewAt(previews, 1));
        click(activity.findViewById(R.id.ibFilterApply));
        click(activity.findViewById(R.id.ibFilterCancelIntegrated));
        VideoViewRenderer renderer = renderer();
        assertTrue(effect(renderer, "portraitEffect") instanceof HueEffect);
        assertTrue(effect(renderer, "backgroundEffect") instanceof HueEffect);
    }

    @Test
    public void aDownloadClearedByTheEmptyPresetBeforeItArrivesIsNotApplied() throws Exception {
        openEditor(1);
        waitForMasks();
        final RecyclerView backgrounds = (RecyclerView) activity.findViewById(R.id.rvCustomBGList);
        // Row 6 is off screen at first, so the list is scrolled to bind it before its view is
        // taken.
        backgrounds.scrollToPosition(6);
        View rain = previewAt(backgrounds, 6);
        RecyclerView previews = (RecyclerView) activity.findViewById(R.id.rvFiltersPreviewRecyclerView);
        View preset = previewAt(previews, 1);
        View empty = previewAt(previews, 0);
        // No looper turn between the taps, so the download cannot arrive before the clear.
        rain.performClick();
        preset.performClick();
        empty.performClick();
        // The loading spinner on row 6 going away marks the download as finished.
        idleUntil(20, new Condition() {
            @Override
            public boolean holds() {
                return backgrounds.findViewHolderForAdapterPosition(6).itemView
                        .findViewById(R.id.cpbLoadingProgress).getVisibility() != View.VISIBLE;
            }
        });
        // A further second of looper time lets any apply that the download would post run, so the
        // assert below sees its effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse((boolean) ReflectionHelpers.getField(renderer(), "showCustomBackground"));
    }

    @Test
    public void aBuiltInBackgroundAppliesAndTheEmptyPresetClearsIt() throws Exception {
        openEditor(1);
        waitForMasks();
        RecyclerView backgrounds = (RecyclerView) activity.findViewById(R.id.rvCustomBGList);
        click(previewAt(backgrounds, 0));
        VideoViewRenderer renderer = renderer();
        assertTrue((boolean) ReflectionHelpers.getField(renderer, "showCustomBackground"));
        // The last source opened ends with the resource id, so the background player loaded that
        // built-in movie.
        assertTrue(opened.get(opened.size() - 1).endsWith("/" + R.raw.bg_movie_aqua));

        RecyclerView previews = (RecyclerView) activity.findViewById(R.id.rvFiltersPreviewRecyclerView);
        // Picking preset 1 and then the empty preset must switch the custom background off and
        // release its player.
        click(previewAt(previews, 1));
        click(previewAt(previews, 0));
        renderer = renderer();
        assertFalse((boolean) ReflectionHelpers.getField(renderer, "showCustomBackground"));
        assertNull(ReflectionHelpers.getField(renderer, "bgPlayer"));
    }

    @Test
    public void aDownloadableBackgroundDownloadsThenApplies() throws Exception {
        openEditor(1);
        waitForMasks();
        RecyclerView backgrounds = (RecyclerView) activity.findViewById(R.id.rvCustomBGList);
        backgrounds.scrollToPosition(6);
        click(previewAt(backgrounds, 6));
        // The downloaded movie is stored at the local path derived from its URL on the test
        // server.
        final String movie = Utils.getLocalFilePath(app, server.getBaseUrl() + "backgrounds/video/bg_movie_rain.mp4");
        idleUntil(20, new Condition() {
            @Override
            public boolean holds() {
                return opened.contains("file://" + movie);
            }
        });
        assertTrue(new File(movie).length() > 0);
        assertTrue((boolean) ReflectionHelpers.getField(renderer(), "showCustomBackground"));
    }

    @Test
    public void ownMediaFromThePickerApplies() throws Exception {
        openEditor(1);
        waitForMasks();
        click(activity.findViewById(R.id.llUploadContainer));
        // Tapping upload starts the media picker for a result, asking for the UPLOAD kind of pick.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(MediaPickType.UPLOAD, pick.getSerializableExtra("ARG_MEDIA_PICK_TYPE"));

        // The clip is written under the app's files directory, and its path comes back as the
        // picker's result.
        final String own = TestMedia.squareClip(new File(app.getFilesDir(), "solo_pick_video_1.mp4"), 10, 12).getPath();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ARG_RESULT_FILE_NAME", own));
        idleUntil(20, new Condition() {
            @Override
            public boolean holds() {
                return opened.contains("file://" + own);
            }
        });
        assertTrue((boolean) ReflectionHelpers.getField(renderer(), "showCustomBackground"));
    }

    @Test
    public void exportOpensShareActivityWithTheFilteredVideo() throws Exception {
        openEditor(1);
        waitForMasks();
        Intent share = export();
        // A frame is drawn with the mask of the frame shown.
        final VideoViewRenderer renderer = renderer();
        // With playback stopped, only the scheduled draw picks the frame. The renderer must then
        // use that frame's mask, 5.
        renderer.stopPlayback();
        renderer.scheduleFrameDraw(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        onGlThread(new Runnable() {
            @Override
            public void run() {
                renderer.onDrawFrame(null);
            }
        });
        assertEquals(5, (int) ReflectionHelpers.getField(renderer, "maskFrame"));
        RecordedFileModel segment = app.getRecordedFilesStorageHelper().get(0);
        assertEquals(segment.getRecordedFileName(), share.getStringExtra("ARG_ORIGINAL_VIDEO"));
        assertEquals(Utils.getFilePath(app, "solo_filtered_video.mp4"), share.getStringExtra("ARG_VIDEO_FILE_TO_SHARE"));
        assertFalse(share.getBooleanExtra("ARG_MIX_AUDIO", true));
        assertNull(share.getStringExtra("ARG_AUDIO_FILE_TO_SHARE"));
        // The shared duration may differ from the segment's by up to 50 ms.
        assertEquals(segment.getVideoDurationMS(), share.getLongExtra("ARG_VIDEO_DURATION", 0), 50);
    }

    @Test
    public void aPickedSongIsMixedTrimmedAndSharedUntilItIsRemoved() throws Exception {
        String song = TestMedia.mp3("song.mp3", 3);
        // Registers the song with the player shadow before the editor opens it.
        TestMedia.playable(song);
        openEditor(1);
        waitForMasks();
        click(activity.findViewById(R.id.ib_add_sound));
        // Answers the sound picker started by the add sound button with a song path and
        // "title\nartist".
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("PARAM_TRACK", song).putExtra("PARAM_TRACK_TEXT", "title\nartist"));
        shadowOf(Looper.getMainLooper()).idle();
        final SoundViewFragment sound = (SoundViewFragment) activity.getSupportFragmentManager().findFragmentByTag("SoundViewFragment");
        // Loaded, and its waveform shows the excerpt.
        idleUntil(20, new Condition() {
            @Override
            public boolean holds() {
                return sound.getEndPos() > 0;
            }
        });
        View editor = sound.getView();
        assertTrue(editor.isShown());
        assertEquals("title\nartist", ((TextView) activity.findViewById(R.id.tv_track_title)).getText().toString());
        // Turns on audio mixing, then Next leaves the sound editor for the filters tab before
        // export taps Next again.
        click(editor.findViewById(R.id.tvAudioMix));
        click(activity.findViewById(R.id.btnToolbarNext));
        Intent share = export();
        assertTrue(share.getBooleanExtra("ARG_MIX_AUDIO", false));
        assertEquals(Utils.getFilePath(app, "trimmedAudio.mp3"), share.getStringExtra("ARG_AUDIO_FILE_TO_SHARE"));
        // The trimmed file is shorter than two seconds, so an excerpt is shared rather than the
        // whole song.
        assertTrue(new TestMedia.Probe(share.getStringExtra("ARG_AUDIO_FILE_TO_SHARE")).durationMs < 2000);

        // Reopens the sound editor and removes the song, after which export shares no audio.
        click(activity.findViewById(R.id.ib_add_sound));
        click(editor.findViewById(R.id.tvRemoveSound));
        click(activity.findViewById(R.id.btnToolbarNext));
        assertNull(export().getStringExtra("ARG_AUDIO_FILE_TO_SHARE"));
    }

    /**
     * Next on the filters tab, with a frame drawn while recording; returns the Intent for
     * ShareActivity.
     */
    private Intent export() throws Exception {
        // The renderer gets a 64 by 64 surface on its own thread before Next. After Next, one
        // frame is drawn so the recording has a frame to encode.
        final VideoViewRenderer renderer = renderer();
        onGlThread(new Runnable() {
            @Override
            public void run() {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, 64, 64);
            }
        });
        click(activity.findViewById(R.id.btnToolbarNext));
        onGlThread(new Runnable() {
            @Override
            public void run() {
                renderer.onDrawFrame(null);
            }
        });
        // A one-element array lets the anonymous Condition hand the started Intent back out.
        final Intent[] share = new Intent[1];
        idleUntil(20, new Condition() {
            @Override
            public boolean holds() {
                share[0] = shadowOf(activity).getNextStartedActivity();
                return share[0] != null;
            }
        });
        assertEquals(ShareActivity.class.getName(), share[0].getComponent().getClassName());
        return share[0];
    }

    /**
     * Records the segments as the camera screen does (transform, then upload each), then opens
     * the editor with the Intent the camera screen sends.
     */
    private void openEditor(int segments) throws Exception {
        // Segments are recorded one at a time; each waits for onSuccess before the next starts.
        for (int i = 0; i < segments; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            // Clip i gets its own file name, and its last argument grows by 4 per segment (8, 12,
            // ...), so the segments differ.
            String clip = TestMedia.squareClip(new File(app.getFilesDir(), "solo_in_00" + i + ".mp4"), 10, 8 + 4 * i).getPath();
            new FFmpegTransformationHelper(app).transform(clip, new FFmpegTransformationHelper.FFmpegTransformationListener() {
                @Override
                public void onReadyToUpload(RecordedFileModel model) {
                    // The upload job is queued in the background, as the camera does, and it
                    // brings the masks the editor waits for.
                    app.getJobManager().addJobInBackground(new UploadVideoJob(model));
                }

                @Override
                public void onSuccess(RecordedFileModel model) {
                    done.countDown();
                }

                @Override
                public void onFail(String operation, String message) {
                    // Throws on whatever thread calls back; if that is not the test thread, the
                    // wait below fails by running out instead.
                    throw new AssertionError(operation + " " + message);
                }
            });
            idleUntil(20, new Condition() {
                @Override
                public boolean holds() {
                    return done.getCount() == 0;
                }
            });
        }
        // ARG_RECORDED_AUDIO is put explicitly as null, so the editor starts with no recorded
        // audio.
        controller = Robolectric.buildActivity(FiltersActivity.class,
                new Intent(app, FiltersActivity.class).putExtra("ARG_RECORDED_AUDIO", (String) null)).setup();
        activity = controller.get();
    }

    private int framesOf(int segment) {
        return app.getRecordedFilesStorageHelper().get(segment).getFramesCount();
    }

    private void waitForMasks() throws Exception {
        idleUntil(20, new Condition() {
            @Override
            public boolean holds() {
                // Completion is read from the progress text, which reaches "100%" once every mask
                // has arrived.
                return ((TextView) activity.findViewById(R.id.tvMaskProgress)).getText().toString().equals("100%");
            }
        });
    }

    private View previewAt(final RecyclerView list, final int position) throws Exception {
        // A position has no view until the list binds it, which may need scrolling and several
        // looper turns.
        idleUntil(20, new Condition() {
            @Override
            public boolean holds() {
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A tap; the looper then runs, as ButterKnife takes no second click before it has.
     */
    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dragPower(int power) {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.sbFilterPower);
        // Calls the listener straight away with fromUser true, as a drag by hand would, without
        // moving the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, power, true);
    }

    /**
     * The renderer once every change queued to its GL thread has run.
     */
    private VideoViewRenderer renderer() throws Exception {
        // An empty task queued to the GL thread runs only after everything queued before it, so
        // the renderer read next shows all earlier changes.
        onGlThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        return ReflectionHelpers.getField(videoView(), "renderer");
    }

    private Object effect(VideoViewRenderer renderer, String name) {
        return ReflectionHelpers.getField(renderer, name);
    }

    private VideoSurfaceView videoView() {
        return (VideoSurfaceView) ((ViewGroup) activity.findViewById(R.id.flVideoContainer)).getChildAt(0);
    }

    private void onGlThread(final Runnable runnable) throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        // The task runs on the view's GL thread. The latch lets the test thread block until it has
        // run.
        videoView().queueEvent(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                ran.countDown();
            }
        });
        // Waits up to ten seconds, so a stuck GL thread fails the test instead of hanging it.
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void aLatePreviewStaysOffTheRowThatScrolledOnToAnotherItem() {
        final List<FilterPreviewGenerator.OnFilterAppliedListener> pending = new ArrayList<>();
        // applyFilter only keeps each listener, so the test decides when, and for which item, a
        // preview arrives.
        FilterPreviewGenerator generator = new FilterPreviewGenerator() {
            @Override
            public void applyFilter(Pair<FilterItem, FilterItem> model, OnFilterAppliedListener listener) {
                pending.add(listener);
            }
        };
        List<FilterPreviewItem> items = Arrays.asList(new FilterPreviewItem(), new FilterPreviewItem());
        for (FilterPreviewItem item : items) {
            item.setPortraitFilterType(FilterType.NORMAL);
            item.setBackgroundFilterType(FilterType.NORMAL);
        }
        FilterPreviewAdapter adapter = new FilterPreviewAdapter(items, generator, null);
        // One view holder is bound to item 0 and then to item 1, as a list does when a row scrolls
        // onto another item.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // The preview for item 0 arrives late. The row now shows item 1 and must stay empty, while
        // item 0 still keeps its bitmap.
        pending.get(0).onFilterApplied(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertNull(((ImageView) row.itemView.findViewById(R.id.ivPreviewImage)).getDrawable());
        assertTrue(items.get(0).hasFilteredBitmap());
        generator.shutdown();
    }
}
