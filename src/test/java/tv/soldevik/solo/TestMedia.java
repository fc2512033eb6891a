/*
 * Helpers for media tests. record writes small H.264 mp4 files with FFmpegFrameRecorder, and mp3
 * writes tones. playable decodes a file to PCM and registers it with Robolectric's media shadows,
 * and Probe decodes a result to count frames and key frames and read its format. server points
 * RemoteConfigManager at StandInServer, Result with idleUntil waits on the main looper for
 * FFMpegSimpleListener callbacks, and MediaStoreProvider answers MediaStore uris from an in-memory
 * SQLite database.
 */
package tv.soldevik.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.soldevik.solo.listeners.FFMpegSimpleListener;
import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.server.StandInServer;

/**
 * Small media made by the tests themselves, a probe that decodes it back, a MediaStore over
 * SQLite, and waits for main-thread callbacks.
 */
public class TestMedia {

    public static String path(String name) {
        // Names resolve in the application's files directory.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
    }

    /**
     * An H.264 mp4 at 10 fps whose frame i is grey level 20 * i (mod 260); with audio a 440 Hz
     * AAC tone as long as the video.
     */
    public static String clip(String name, int width, int height, int frames, boolean audio) throws Exception {
        return record(path(name), width, height, 10, frames, audio, false);
    }

    /** A dark 64x48 clip with a light 24x24 square in its middle, which the stand-in server masks. */
    public static File squareClip(File file, int fps, int frames) throws Exception {
        record(file.getPath(), 64, 48, fps, frames, false, true);
        return file;
    }

    private static String record(String path, int width, int height, int fps, int frames, boolean audio,
            boolean square) throws Exception {
        // The last argument is the audio channel count: 1 with audio, 0 for video only.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(path, width, height, audio ? 1 : 0);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setFrameRate(fps);
        if (audio) {
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setSampleRate(44100);
        }
        recorder.start();
        // One 3-channel byte frame is reused, and its pixels are rewritten for each recorded
        // frame.
        Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        for (int i = 0; i < frames; i++) {
            for (int p = 0; p < pixels.capacity(); p++) {
                // Each pixel is 3 bytes, so x is the byte's offset within its row divided by 3;
                // the square covers x 20 to 43 and y 12 to 35, a 24x24 block centred in 64x48.
                int x = p % frame.imageStride / 3, y = p / frame.imageStride;
                boolean inSquare = y >= 12 && y < 36 && x >= 20 && x < 44;
                // All three channels get the same value, so frames are grey: for example, frame 3
                // is 60, and frame 13 wraps to 0 because 260 mod 260 is 0.
                pixels.put(p, (byte) (square ? (inSquare ? 220 : 20) : i * 20 % 260));
            }
            recorder.record(frame);
        }
        if (audio) {
            // 4410 samples per frame at 44100 Hz is 0.1 s, one frame at 10 fps, so a 30-frame clip
            // gets 3 s of tone.
            recorder.recordSamples(44100, 1, tone(frames * 4410, 440));
        }
        recorder.stop();
        recorder.release();
        return path;
    }

    /**
     * An mp3 tone (440 Hz unless given), as picked music would be.
     */
    public static String mp3(String name, double seconds) throws Exception {
        return mp3(name, seconds, 440);
    }

    public static String mp3(String name, double seconds, int hz) throws Exception {
        String path = path(name);
        // One channel and no image size make this an audio-only recorder.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(path, 1);
        recorder.setFormat("mp3");
        recorder.setAudioCodec(avcodec.AV_CODEC_ID_MP3);
        recorder.setSampleRate(44100);
        recorder.start();
        // The sample count is seconds * 44100, truncated: 1.5 s gives 66150.
        recorder.recordSamples(44100, 1, tone((int) (seconds * 44100), hz));
        recorder.stop();
        recorder.release();
        return path;
    }

    /**
     * Lets the sound editor load the file: Robolectric has no decoder, so the extractor hands the
     * codec the file's PCM (decoded here) and its default codec passes it through. Returns its ms.
     */
    public static int playable(String path) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        // S16 output makes each sample a short, which is written below as two bytes.
        grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
        grabber.start();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (Frame frame = grabber.grabSamples(); frame != null; frame = grabber.grabSamples()) {
            ShortBuffer samples = (ShortBuffer) frame.samples[0];
            while (samples.hasRemaining()) {
                short sample = samples.get();
                // ByteArrayOutputStream.write keeps the low 8 bits, so these two calls store the
                // sample low byte first, in little-endian order.
                pcm.write(sample);
                pcm.write(sample >> 8);
            }
        }
        // getLengthInTime is in microseconds, so dividing by 1000 gives milliseconds.
        int durationMs = (int) (grabber.getLengthInTime() / 1000);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", grabber.getSampleRate(), 1);
        format.setLong(MediaFormat.KEY_DURATION, grabber.getLengthInTime());
        // The extractor shadow serves the PCM as the file's track data, under an audio/mpeg format
        // carrying the decoded sample rate and duration.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.toByteArray());
        // The media player shadow gets the same duration, keyed by the file's uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File(path))), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        grabber.release();
        return durationMs;
    }

    /** Starts the stand-in server and points the app's server and page URLs at it. */
    public static StandInServer server() throws IOException {
        StandInServer server = StandInServer.start(new File("stubs/tv/soldevik/solo/server/backgrounds"));
        Context app = RuntimeEnvironment.getApplication();
        // The service and page URLs come from the server's own config map, so the app uses them
        // without the remote-config service running.
        RemoteConfigManager.setUploadUrl(app, (String) server.getConfig().get("svs_upload"));
        RemoteConfigManager.setDownloadUrl(app, (String) server.getConfig().get("svs_segmentation"));
        RemoteConfigManager.setFeedbackUrl(app, (String) server.getConfig().get("feedback"));
        RemoteConfigManager.setTermsUrl(app, (String) server.getConfig().get("terms"));
        RemoteConfigManager.setPrivacyUrl(app, (String) server.getConfig().get("privacy"));
        RemoteConfigManager.setBackgroundsUrl(app, server.getBaseUrl() + "backgrounds/");
        return server;
    }

    private static ShortBuffer tone(int samples, int hz) {
        ShortBuffer buffer = ShortBuffer.allocate(samples);
        for (int i = 0; i < samples; i++) {
            // i / 44100 is the time in seconds, and the amplitude 8000 stays well inside the short
            // range.
            buffer.put((short) (8000 * Math.sin(2 * Math.PI * hz * i / 44100)));
        }
        // flip sets the limit to what was written and the position to 0, so the recorder reads the
        // tone from its start.
        buffer.flip();
        return buffer;
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Runs the main looper, its clock going on by clockMs a turn (0: not at all), until the
     * condition holds (60 s at most).
     */
    public static void idleUntil(int clockMs, Condition condition) throws InterruptedException {
        // The deadline uses the wall clock, independent of the looper clock that idleFor advances.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // With clockMs 0 only the tasks already due run; a positive value also moves the main
            // looper's clock forward so that delayed tasks come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs));
            // The short sleep gives background threads time to post their results.
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the callback came. */
    public static void idleUntil(final boolean[] done) throws InterruptedException {
        idleUntil(0, new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    public static class Result implements FFMpegSimpleListener {
        /**
         * The flag is an array so that idleUntil can poll the value these callbacks set.
         */
        public final boolean[] done = new boolean[1];
        public String success;
        public String failure;

        @Override
        public void onSuccess(String path) {
            success = path;
            done[0] = true;
        }

        @Override
        public void onFailure(String message) {
            failure = message;
            done[0] = true;
        }

        public Result await() throws InterruptedException {
            idleUntil(done);
            return this;
        }

        /** Waits for the success with this file, then decodes it. */
        public Probe probe(String out) throws Exception {
            // Fails unless the success reported exactly this output path.
            assertEquals(out, await().success);
            return new Probe(out);
        }
    }

    /**
     * What a decoder reads back from a file.
     */
    public static class Probe {
        public int frames;
        public final List<Integer> keyFrames = new ArrayList<>();
        public int width;
        public int height;
        public boolean audio;
        public long durationMs;
        public double fps;

        public Probe(String path) throws Exception {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
            grabber.start();
            // keyFrames holds the indices of key frames in decode order, for example [0, 10] when
            // the first and eleventh frames are key frames.
            for (Frame frame = grabber.grabImage(); frame != null; frame = grabber.grabImage()) {
                if (frame.keyFrame) {
                    keyFrames.add(frames);
                }
                frames++;
            }
            width = grabber.getImageWidth();
            height = grabber.getImageHeight();
            // Audio counts as present when the file has any audio channel.
            audio = grabber.getAudioChannels() > 0;
            durationMs = grabber.getLengthInTime() / 1000;
            fps = grabber.getFrameRate();
            grabber.release();
        }
    }

    /**
     * MediaStore's audio, images and video tables in SQLite; an item's uri (table, then _id)
     * selects its row, whose file (_data) openFile opens.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The database is in memory, created with the provider and gone with it.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            for (String table : new String[]{"audio", "images", "video"}) {
                // All three tables get the same columns.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
                        + " date_added INTEGER, title TEXT, artist TEXT, album TEXT, album_id INTEGER,"
                        + " duration INTEGER, is_music INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().size() > 3) {
                selection = "_id=?";
                args = new String[]{uri.getLastPathSegment()};
            }
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, or -1 on failure, and that id is appended to the
            // collection uri to form the item's uri.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(1), null, values)));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The row is found through query by the item's uri; when no row matches,
            // FileNotFoundException is thrown, and a found file is always opened read-only
            // whatever mode asks for.
            Cursor row = query(uri, new String[]{"_data"}, null, null, null);
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Types, deletes and updates are not handled: they return null and 0 rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
