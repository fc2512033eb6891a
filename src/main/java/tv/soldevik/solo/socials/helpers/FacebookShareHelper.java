/*
 * Shares to the Facebook app through the ShareIntentHelper intent flow. Photos are always allowed,
 * while videos must be longer than one second; otherwise the caller can show a dialog giving the
 * current length.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import java.util.Locale;

import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;

public class FacebookShareHelper extends ShareIntentHelper {

    /**
     * isAvailable compares with a strict greater-than, so a clip of exactly 1000 ms is rejected.
     */
    private final long minDurationMs = 1000L; // 1 sec

    public FacebookShareHelper(Context context, String fileName) {
        super(context, fileName);
    }

    @Override
    public ShareItemType getShareItemType() {
        return ShareItemType.FACEBOOK;
    }

    @Override
    public String getTargetPackage() {
        return "com.facebook.katana";
    }

    @Override
    public boolean isAvailable() {
        return SelectedMediaTypeHelper.isPhotoSelected() || getDuration() > minDurationMs;
    }

    @Override
    public void showDurationWarning(BaseActivity context) {
        // A 850 ms clip gives the title "Current video is 0.85 seconds length"; Locale.US keeps a
        // dot as the decimal separator on every device locale.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(String.format(Locale.US, "Current video is %.2f seconds length", ((float) getDuration() / 1000)))
                .setMessage("Make a longer selfie video to share on Facebook (min 1 sec)")
                .setPositiveButton(android.R.string.ok, null);
        context.showDialog(builder.create());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the base no-op.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
