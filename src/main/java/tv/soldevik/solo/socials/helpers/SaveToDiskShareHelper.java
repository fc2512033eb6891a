/*
 * Saves the selected file to public storage, asks the media scanner to index it, and briefly shows
 * a toast with the saved path. Only one toast is shown at a time, and the listener is told the
 * share completed.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.utils.MediaUtils;
import tv.soldevik.solo.utils.Utils;

public class SaveToDiskShareHelper extends BaseShareHelper {

    private Toast toast;
    private String savedPath = null;

    public SaveToDiskShareHelper(Context context, String fileName) {
        super(context, fileName);
    }

    @Override
    public ShareItemType getShareItemType() {
        return ShareItemType.SAVE;
    }

    @Override
    public void share(BaseActivity context) {
        savedPath = Utils.saveToPublicDirectory(getContext(), getFileName());
        MediaUtils.scanMediaFile(context, savedPath);

        // Shortens the path for display: "/storage/emulated/0/Movies/a.mp4" becomes
        // "/Movies/a.mp4"; a path without "Movies" is shown in full.
        final int index = savedPath.indexOf(Environment.DIRECTORY_MOVIES);
        if (index != -1) {
            savedPath = "/" + savedPath.substring(index);
        }
        // Cancels an earlier toast so repeated saves don't queue messages.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getContext(), "File saved to\n" + savedPath, Toast.LENGTH_SHORT);
        toast.show();
        notifyResultListener();
    }

}
