/*
 * Shares a saved media file to WhatsApp through the intent-based parent helper, naming WhatsApp's
 * package as the target. share(activity) goes straight to a dialog asking for a comment. The Go
 * key or the positive button passes the text to share(activity, comment), which is inherited
 * rather than overridden here. The dialog matches the Twitter helper's, except that its view is
 * inflated from the context's inflater service instead of the activity's.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;

public class WhatsAppShareHelper extends ShareIntentHelper {

    public WhatsAppShareHelper(Context context, String fileName) {
        super(context, fileName);
    }

    @Override
    public ShareItemType getShareItemType() {
        return ShareItemType.WHATSAPP;
    }

    @Override
    public String getTargetPackage() {
        // The app package name handed to the parent class through this override.
        return "com.whatsapp";
    }

    @Override
    public void share(@NonNull BaseActivity activity) {
        onAfterShare(activity);
    }

    @Override
    public void onAfterShare(final @NonNull BaseActivity activity) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(getContext().getString(R.string.share_dialog_comment_title, "WhatsApp"));
        // The system inflater from getContext() is used, so the view is styled from that context
        // rather than from the activity passed in.
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View shareView = layoutInflater.inflate(R.layout.share_dialog_edit_text, null);
        final EditText shareCommentEditText = (EditText) shareView.findViewById(R.id.etShareComment);
        shareCommentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the Go action submits; returning false keeps the framework's default
                // handling for the key.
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
                // The inherited share(activity, comment) does the sending with the typed text.
                share(activity, comment);
            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        activity.showDialog(alertDialogBuilder.create());
    }
}
