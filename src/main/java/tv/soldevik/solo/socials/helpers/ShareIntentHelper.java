/*
 * Shares the file by sending an ACTION_SEND intent aimed at the app named by getTargetPackage.
 * share checks for a file URI, then for the installed package, builds the intent with the media
 * type and stream, pins it to a matching activity, starts it and logs the share. A missing file
 * URI is reported to the listener as onShareFailed, and a missing app is passed to
 * Utils.handleMissingApp.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.utils.Utils;

public abstract class ShareIntentHelper extends BaseShareHelper {

    public ShareIntentHelper(Context context, String fileName) {
        super(context, fileName);
    }

    @Override
    public void share(BaseActivity context) {
        // Without a comment no EXTRA_TEXT is added.
        share(context, null);
    }

    @Override
    public void share(BaseActivity context, String comment) {
        final Uri shareFileUri = getFileUri();
        if (shareFileUri == null) {
            if (getResultListener() != null) {
                getResultListener().onShareFailed();
            }
        } else if (Utils.isPackageInstalled(getTargetPackage(), getContext())) {
            final Intent share = new Intent(Intent.ACTION_SEND);
            if (comment != null) {
                share.putExtra(Intent.EXTRA_TEXT, comment);
                share.setType("text/plain");
            }
            // Photos are sent as JPEG and anything else as any video type.
            if (SelectedMediaTypeHelper.isPhotoSelected()) {
                share.setType("image/jpeg");
            } else {
                share.setType("video/*");
            }
            share.putExtra(Intent.EXTRA_STREAM, shareFileUri);

            final List<ResolveInfo> resolvedInfoList = getContext().getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
            // Pins the intent to an activity whose package starts with the target; if several
            // match, the last one wins, and if none match the intent stays implicit.
            for (ResolveInfo resolveInfo : resolvedInfoList) {
                if (resolveInfo.activityInfo.packageName.startsWith(getTargetPackage())) {
                    share.setClassName(
                            resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                }
            }
            getContext().startActivity(share);
            // Logged right after startActivity returns, which does not show whether the user
            // finished the share.
            trackShare();
        } else {
            Utils.handleMissingApp(getContext(), getTargetPackage());
        }
    }

    public abstract String getTargetPackage();

}
