/*
 * Handles the Musical.ly target without an intent to that app: share copies the file to a public
 * directory, asks the media scanner to index it, and shows an instruction dialog for the user.
 * Photos always qualify, while videos must run longer than 4000 ms. The dialog is kept in a field
 * so that its own OK button can dismiss it.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.utils.MediaUtils;
import tv.soldevik.solo.utils.Utils;

public class MusicallyShareHelper extends ShareIntentHelper {

    /**
     * Written in share and read by the OK button's click listener, which lets the button close the
     * dialog that contains it.
     */
    private AlertDialog dialog;

    public MusicallyShareHelper(Context context, String fileName) {
        super(context, fileName);
    }

    @Override
    public ShareItemType getShareItemType() {
        return ShareItemType.MUSICALLY;
    }

    @Override
    public boolean isAvailable() {
        // A clip of exactly 4000 ms is rejected; 4001 ms passes.
        return SelectedMediaTypeHelper.isPhotoSelected() || getDuration() > 4000;
    }

    @Override
    public void showDurationWarning(BaseActivity context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(String.format(Locale.US, "Current video is %.2f seconds length", ((float) getDuration() / 1000)))
                .setMessage("Make a longer selfie video to share on Musical.ly (min 4 sec)")
                .setPositiveButton(android.R.string.ok, null);
        context.showDialog(builder.create());
    }

    @Override
    public String getTargetPackage() {
        // Unused by this class, because share is overridden below and never checks for an
        // installed package.
        return null;
    }

    @Override
    public void share(BaseActivity context) {
        // The copy comes first so the path it returns can be passed to the media scanner below.
        final String filepathToSave = Utils.saveToPublicDirectory(getContext(), getFileName());
        // createDialogView runs before this assignment, so its listener reads the field when
        // clicked rather than capturing a local value.
        dialog = new AlertDialog.Builder(getContext())
                .setView(createDialogView(SelectedMediaTypeHelper.isPhotoSelected()))
                .create();
        context.showDialog(dialog);
        MediaUtils.scanMediaFile(context, filepathToSave);
        // Success is reported once the dialog is shown; no intent is started or checked here.
        notifyResultListener();
    }

    private View createDialogView(boolean isPhoto) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_musical_ly, null);

        final TextView descriptionTextView = (TextView) view.findViewById(R.id.tvMusicalLyDialogTitle);
        // The text differs for photos and videos.
        descriptionTextView.setText(isPhoto ? R.string.dialog_musical_ly_title_photo : R.string.dialog_musical_ly_title_video);

        view.findViewById(R.id.ibMusicalLyDialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        return view;
    }

}
