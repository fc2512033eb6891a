/*
 * Shares to the Messenger app through the ShareIntentHelper intent flow. Photos always qualify;
 * videos need more than 1000 ms, and the warning dialog reports the current length.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import java.util.Locale;

import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;

public class MessengerShareHelper extends ShareIntentHelper {

    public MessengerShareHelper(Context context, String fileName) {
        super(context, fileName);
    }

    @Override
    public ShareItemType getShareItemType() {
        return ShareItemType.MESSENGER;
    }

    @Override
    public String getTargetPackage() {
        return "com.facebook.orca";
    }

    @Override
    public boolean isAvailable() {
        // A clip of exactly 1000 ms fails this check; 1001 ms passes.
        return SelectedMediaTypeHelper.isPhotoSelected() || getDuration() > 1000;
    }

    @Override
    public void showDurationWarning(BaseActivity context) {
        // A 700 ms clip shows "Current video is 0.70 seconds length".
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(String.format(Locale.US, "Current video is %.2f seconds length", ((float) getDuration() / 1000)))
                .setMessage("Make a longer selfie video to share on Messenger (min 1 sec)")
                .setPositiveButton(android.R.string.ok, null);
        context.showDialog(builder.create());
    }
}
