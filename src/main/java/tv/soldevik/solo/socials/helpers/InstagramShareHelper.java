/*
 * Shares to the Instagram app through the ShareIntentHelper intent flow. Photos always qualify;
 * videos must be longer than 3000 ms, and showDurationWarning displays the current length in
 * seconds.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import java.util.Locale;

import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;

public class InstagramShareHelper extends ShareIntentHelper {

    public InstagramShareHelper(Context context, String fileName) {
        super(context, fileName);
    }

    @Override
    public ShareItemType getShareItemType() {
        return ShareItemType.INSTAGRAM;
    }

    @Override
    public boolean isAvailable() {
        // Strict comparison: a clip of exactly 3000 ms is unavailable, while 3001 ms passes.
        return SelectedMediaTypeHelper.isPhotoSelected() || getDuration() > 3000;
    }

    @Override
    public String getTargetPackage() {
        return "com.instagram.android";
    }

    @Override
    public void showDurationWarning(BaseActivity context) {
        // A 2500 ms clip shows "Current video is 2.50 seconds length".
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(String.format(Locale.US, "Current video is %.2f seconds length", ((float) getDuration() / 1000)))
                .setMessage("Make a longer selfie video to share on Instagram (min 3 sec)")
                .setPositiveButton(android.R.string.ok, null);
        context.showDialog(builder.create());
    }
}
