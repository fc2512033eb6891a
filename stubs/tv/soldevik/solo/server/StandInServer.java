// Stand-in for the app's servers: the remote config file, the segmentation server (video upload and
// mask stream), the feedback endpoint and the downloadable background files. Plain HTTP on
// 127.0.0.1, port chosen at start. The masks are no person segmentation (that needs a trained model):
// a pixel is 255 where its colour is far from the mean colour of its frame's border, else 0.
package tv.soldevik.solo.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer {

    private static final String UPLOAD = "/svs/0.0.1/video_upload/";
    private static final String SEGMENTATION = "/svs/0.0.1/segmentation/";
    private static final long UPLOAD_WAIT_MS = 120000;
    /** Colour distance from the border mean above which a pixel counts as person. */
    private static final int FAR = 60;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File backgroundsDir;
    private final File uploadsDir;
    private final Map<String, Object> config = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());

    /** backgroundsDir holds the files served under {base}backgrounds/, e.g. photo/NAME.png. */
    public static StandInServer start(File backgroundsDir) throws IOException {
        return new StandInServer(backgroundsDir);
    }

    private StandInServer(File backgroundsDir) throws IOException {
        this.backgroundsDir = backgroundsDir;
        uploadsDir = File.createTempFile("standin_uploads", "");
        uploadsDir.delete();
        uploadsDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = getBaseUrl();
        config.put("svs_upload", base + UPLOAD.substring(1));
        config.put("svs_segmentation", base + SEGMENTATION.substring(1));
        config.put("block_application", false);
        config.put("startup_message", "");
        config.put("feedback", base + "app/feedback/");
        config.put("disable_video", false);
        config.put("disable_video_message", "Sorry, we are under extreme load, video is disabled");
        config.put("upgrade_message", "");
        config.put("app_report", base + "app/report/");
        config.put("terms", base + "tos/");
        config.put("privacy", base + "privacy/");
        config.put("about", "file:///android_asset/aboutus.html");
        // Every path under /android/ gets the same config JSON, and this stub ignores the version
        // name and file name that the app appends.
        server.createContext("/android/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, new Gson().toJson(config).getBytes("UTF-8"));
            }
        });
        server.createContext(UPLOAD, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String uuid = exchange.getRequestURI().getPath().substring(UPLOAD.length());
                File part = new File(uploadsDir, uuid + ".part");
                copy(exchange.getRequestBody(), new FileOutputStream(part));
                synchronized (StandInServer.this) {
                    part.renameTo(new File(uploadsDir, uuid + ".mp4"));
                    StandInServer.this.notifyAll();
                }
                reply(exchange, 200, new byte[0]);
            }
        });
        server.createContext(SEGMENTATION, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A mask request may arrive before its upload has finished. waitForUpload blocks
                // for up to 120 s until uuid.mp4 appears, and the upload handler creates that file
                // only by renaming the complete .part file. If the file never appears, the reply
                // is a 404.
                File video = waitForUpload(exchange.getRequestURI().getPath().substring(SEGMENTATION.length()));
                if (video == null) {
                    reply(exchange, 404, new byte[0]);
                } else {
                    exchange.sendResponseHeaders(200, 0);
                    streamMasks(video, exchange.getResponseBody());
                    exchange.close();
                }
            }
        });
        server.createContext("/app/feedback/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(exchange.getRequestBody(), body);
                feedback.add(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
                reply(exchange, 200, new byte[0]);
            }
        });
        server.createContext("/tos/", page("Terms of use", "Use the app for your own selfie videos."));
        server.createContext("/privacy/", page("Privacy policy", "Uploaded clips are kept only to compute their masks."));
        server.createContext("/backgrounds/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(StandInServer.this.backgroundsDir,
                        exchange.getRequestURI().getPath().substring("/backgrounds/".length()));
                if (!file.isFile()) {
                    reply(exchange, 404, new byte[0]);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    copy(new FileInputStream(file), exchange.getResponseBody());
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The base the app appends "{versionName}/app_config.json" to. */
    public String getRemoteConfigUrl() {
        return getBaseUrl() + "android/";
    }

    /** The served config, live: what is put or removed here is in the next answer. */
    public Map<String, Object> getConfig() {
        return config;
    }

    /** Bodies of the feedback posts received, URL-decoded. */
    public List<String> getFeedback() {
        return feedback;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private synchronized File waitForUpload(String uuid) {
        File video = new File(uploadsDir, uuid + ".mp4");
        long end = System.currentTimeMillis() + UPLOAD_WAIT_MS;
        try {
            while (!video.exists() && System.currentTimeMillis() < end) {
                wait(end - System.currentTimeMillis());
            }
        } catch (InterruptedException e) {
            return null;
        }
        return video.exists() ? video : null;
    }

    /** Per decoded frame, in order: 4-byte big-endian length, then the mask as an 8-bit grey PNG. */
    private static void streamMasks(File video, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video);
        Java2DFrameConverter converter = new Java2DFrameConverter();
        grabber.start();
        try {
            Frame frame;
            while ((frame = grabber.grabImage()) != null) {
                byte[] png = mask(converter.convert(frame));
                data.writeInt(png.length);
                data.write(png);
                data.flush();
            }
        } finally {
            grabber.stop();
            grabber.release();
        }
    }

    private static byte[] mask(BufferedImage image) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    int c = image.getRGB(x, y);
                    r += c >> 16 & 255;
                    g += c >> 8 & 255;
                    b += c & 255;
                    n++;
                }
            }
        }
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = image.getRGB(x, y);
                long dr = (c >> 16 & 255) - r / n, dg = (c >> 8 & 255) - g / n, db = (c & 255) - b / n;
                // A pixel counts as person when its squared distance from the border mean exceeds
                // 3600. With a mean of (40, 120, 200), a pixel of (100, 120, 200) is exactly 60
                // away and stays 0, while one of (101, 120, 200) becomes 255.
                mask.getRaster().setSample(x, y, 0, dr * dr + dg * dg + db * db > FAR * FAR ? 255 : 0);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", png);
        return png.toByteArray();
    }

    /** A plain HTML page with this title and line of text. */
    private static HttpHandler page(final String title, final String text) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                reply(exchange, 200, ("<html><head><title>" + title + "</title></head><body><h1>" + title
                        + "</h1><p>" + text + "</p></body></html>").getBytes("UTF-8"));
            }
        };
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buff = new byte[8192];
        int len;
        while ((len = in.read(buff)) != -1) {
            out.write(buff, 0, len);
        }
        in.close();
        out.close();
    }
}
