/*
 * Groups an add-sound button and a track-title text, found by id in a root view through
 * ButterKnife when the helper is constructed. The click listener, visibility and enabled state are
 * always applied to both views together, so they act as one control. setTrackTitle uses the
 * button's selected state to show whether a track is chosen.
 */
package tv.soldevik.solo.view_helper;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;

public class SoundSelectionViewHelper {

    @Bind(R.id.ib_add_sound)
    ImageButton mAddSoundButton;

    @Bind(R.id.tv_track_title)
    TextView mTrackTitleTextView;

    public SoundSelectionViewHelper(View rootView) {
        ButterKnife.bind(this, rootView);
    }

    public void setClickListener(View.OnClickListener listener) {
        mAddSoundButton.setOnClickListener(listener);
        mTrackTitleTextView.setOnClickListener(listener);
    }

    public void setTrackTitle(String title) {
        // A null or empty title deselects the button and clears the text but keeps the current
        // visibility; a real title selects the button and also shows both views.
        if (TextUtils.isEmpty(title)) {
            mAddSoundButton.setSelected(false);
            mTrackTitleTextView.setText("");

        } else {
            mAddSoundButton.setSelected(true);
            mTrackTitleTextView.setText(title);
            setVisibility(View.VISIBLE);
        }
    }

    public void setVisibility(int visibility) {
        mAddSoundButton.setVisibility(visibility);
        mTrackTitleTextView.setVisibility(visibility);
    }

    public void setEnabled(boolean enabled) {
        mAddSoundButton.setEnabled(enabled);
        mTrackTitleTextView.setEnabled(enabled);
    }

}
