/*
 * Builds an ACTION_SEND intent aimed at the Twitter app that carries a text and one media URI. The
 * builder collects the text and the media. show first checks that the app is installed and
 * otherwise opens its store page instead of sending.
 */
package tv.soldevik.solo.socials;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import tv.soldevik.solo.utils.Utils;

/**
 * Opens the Twitter app's composer through a share intent with the text and one image or video.
 */
public class TwitterComposer {
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    public static class Builder {
        private final Context context;
        private String text;
        private Uri mediaUri;
        private String mediaType;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * Image and video share one slot, so a later call replaces the earlier media and its MIME
         * type.
         */
        public Builder image(Uri imageUri) {
            mediaUri = imageUri;
            mediaType = "image/jpeg";
            return this;
        }

        public Builder video(Uri videoUri) {
            mediaUri = videoUri;
            mediaType = "video/mp4";
            return this;
        }

        public void show() {
            if (!Utils.isPackageInstalled(TWITTER_PACKAGE, context)) {
                Utils.handleMissingApp(context, TWITTER_PACKAGE);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            // setPackage limits resolution to that app's activities, so no other sharing target
            // can receive the intent.
            intent.setPackage(TWITTER_PACKAGE);
            // If neither image nor video was called, mediaType and mediaUri are still null when
            // they are put into the intent.
            intent.setType(mediaType);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_STREAM, mediaUri);
            context.startActivity(intent);
        }
    }
}
