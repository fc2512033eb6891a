/*
 * Shares a saved media file to Twitter. share(activity) only opens a dialog that asks for a
 * comment. Either the keyboard Go action or the positive button then passes the typed text to
 * share(activity, comment). That method gets the file URI from the base helper, attaches it as
 * image or video according to the globally selected media type, shows the composer and records the
 * share. When no file URI is available, the result listener, if one is set, is told the share
 * failed, and nothing else happens.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.socials.TwitterComposer;

public class TwitterShareHelper extends BaseShareHelper {

    public TwitterShareHelper(Context context, String fileName) {
        super(context, fileName);
    }

    @Override
    public ShareItemType getShareItemType() {
        return ShareItemType.TWITTER;
    }

    @Override
    public void share(@NonNull BaseActivity activity) {
        // Nothing is sent at this point; the composer only opens once a comment is submitted from
        // the dialog built below.
        onAfterShare(activity);
    }

    @Override
    public void onAfterShare(@NonNull final BaseActivity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(getContext().getString(R.string.share_dialog_comment_title, "Twitter"));
        // Inflated with a null parent because the builder attaches the view to the dialog through
        // setView.
        final View shareView = activity.getLayoutInflater().inflate(R.layout.share_dialog_edit_text, null);
        final EditText shareCommentEditText = (EditText) shareView.findViewById(R.id.etShareComment);
        shareCommentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the Go action submits the comment; returning false still lets the framework
                // run its default handling for the key.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    share(activity, v.getText().toString());
                }
                return result;
            }
        });
        alertDialogBuilder.setView(shareView);
        alertDialogBuilder.setPositiveButton(R.string.upload_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String comment = shareCommentEditText.getText().toString();
                share(activity, comment);
            }
        });
        // A null listener makes cancel just dismiss the dialog without sharing anything.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        activity.showDialog(alertDialogBuilder.create());
    }

    @Override
    public void share(@NonNull BaseActivity activity, @NonNull String comment) {
        Uri shareFileURI = getFileUri();
        boolean availableFile = shareFileURI != null;
        // A null URI means the file could not be resolved, so the composer is never opened.
        // Failure is reported only when a result listener is registered.
        if (!availableFile) {
            if (getResultListener() != null) getResultListener().onShareFailed();
            return;
        }
        TwitterComposer.Builder builder = new TwitterComposer.Builder(getContext()).text(comment);
        // The photo/video choice comes from the global selection helper rather than from
        // inspecting the file behind the URI.
        if (SelectedMediaTypeHelper.isPhotoSelected())
            builder.image(shareFileURI);
        else
            builder.video(shareFileURI);

        builder.show();
        // The share is recorded as soon as show() returns, not after any post is confirmed.
        trackShare();
    }
}
