/*
 * Base for every share target: it holds the context, file path, optional result listener and, for
 * videos, the clip duration measured once in the constructor. Subclasses supply getShareItemType
 * and override share, isAvailable and showDurationWarning; the defaults here do nothing or allow
 * the share. notifyResultListener and trackShare report results to the listener and to Flurry
 * analytics.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.utils.MediaUtils;

public abstract class BaseShareHelper {
    public final String className = getClass().getSimpleName();

    private final Context context;
    private final String fileName;
    private ShareResultListener listener;
    /**
     * Stays 0 unless SelectedMediaTypeHelper.isVideo() is true when the helper is built, so
     * subclass duration limits pair it with isPhotoSelected.
     */
    private long duration = 0;

    public BaseShareHelper(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
        if (SelectedMediaTypeHelper.isVideo()) {
            this.duration = MediaUtils.getMediaDuration(context, fileName);
        }
    }

    public void setResultListener(ShareResultListener listener) {
        this.listener = listener;
    }

    public ShareResultListener getResultListener() {
        return listener;
    }

    public Context getContext() {
        return context;
    }

    public String getFileName() {
        return fileName;
    }

    public long getDuration() {
        return duration;
    }

    public Uri getFileUri() {
        final String fileName = getFileName();
        // Returns null for a null or empty path, which ShareIntentHelper reports as onShareFailed;
        // it goes through getFileName, so a subclass override of that method changes this URI too.
        return TextUtils.isEmpty(fileName) ? null : Uri.fromFile(new File(getFileName()));
    }

    /**
     * Default with no media limits; targets that need a minimum video length override it.
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * Default share does nothing; subclasses replace it.
     */
    public void share(BaseActivity context) {

    }

    public void share(BaseActivity context, String message) {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void showDurationWarning(BaseActivity context) {
    }

    public void onAfterShare(BaseActivity context) {

    }

    /**
     * Only the completion callback is sent here; onShareFailed is raised by callers directly.
     */
    public void notifyResultListener() {
        if (getResultListener() != null) {
            getResultListener().onShareComplete(getShareItemType());
        }
    }

    /**
     * Final, so every helper logs the same "Editor" event shape with category "Settings",
     * differing only in the action text.
     */
    public final void trackShare() {
        final Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("Category", "Settings");
        articleParams.put("Action", getShareClickEvent());
        FlurryAgent.logEvent("Editor", articleParams);
    }

    public String getShareClickEvent() {
        final String clickEvent;
        switch (getShareItemType()) {
            case FACEBOOK:
                clickEvent = "Facebook share click";
                break;
            case MESSENGER:
                clickEvent = "Messenger share click";
                break;
            case WHATSAPP:
                clickEvent = "Whatsapp share click";
                break;
            case TWITTER:
                clickEvent = "Twitter share click";
                break;
            case INSTAGRAM:
                clickEvent = "Instagram share click";
                break;
            case SNAPCHAT:
                clickEvent = "Snapchat share click";
                break;
            case MUSICALLY:
                clickEvent = "Musically share click";
                break;
            // SAVE and any type without a case log "Save click".
            default:
                clickEvent = "Save click";
                break;
        }
        return clickEvent;
    }

    public abstract ShareItemType getShareItemType();

    public interface ShareResultListener {

        void onShareFailed();

        void onShareComplete(ShareItemType itemType);
    }

}
