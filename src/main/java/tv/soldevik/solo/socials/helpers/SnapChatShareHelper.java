package tv.soldevik.solo.socials.helpers;

import android.content.Context;

import java.io.File;

import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;

public class SnapChatShareHelper extends ShareIntentHelper {

    public SnapChatShareHelper(Context context, String fileName) {
        super(context, fileName);
    }

    @Override
    public ShareItemType getShareItemType() {
        return ShareItemType.SNAPCHAT;
    }

    @Override
    public String getTargetPackage() {
        return "com.snapchat.android";
    }

    /**
     * Photos use the given file, and null when it doesn't exist, so share reports onShareFailed.
     * Videos use the given file.
     */
    @Override
    public String getFileName() {
        String filename = null;
        if (SelectedMediaTypeHelper.isPhotoSelected()) {
            filename = super.getFileName();
            if (!new File(filename).exists()) {
                filename = null;
            }
        } else {
            filename = super.getFileName();
        }
        return filename;
    }

}
