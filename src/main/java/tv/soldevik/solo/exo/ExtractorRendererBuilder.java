/*
 * A RendererBuilder that only sets the MediaPlayer data source from the Uri given at construction;
 * DemoPlayer.prepare calls it before prepareAsync.
 */
package tv.soldevik.solo.exo;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

/**
 * Opens a file, resource or network Uri in the player, sending the user agent with network requests.
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(DemoPlayer player, MediaPlayer mediaPlayer) throws IOException {
        // The header map goes with HTTP requests. An IOException here reaches DemoPlayer.prepare,
        // which passes it on to its listeners.
        mediaPlayer.setDataSource(context, uri, Collections.singletonMap("User-Agent", userAgent));
    }
}
