/*
 * Binds SoundSelectionViewHelper's add-sound button and track-title fields. bind looks up each
 * required view by id in the source and casts it to the field's type, and unbind clears both
 * references.
 */
package tv.soldevik.solo.view_helper;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;

public class SoundSelectionViewHelper$$ViewBinder<T extends SoundSelectionViewHelper> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the error raised when the view is absent.
    view = finder.findRequiredView(source, R.id.ib_add_sound, "field 'mAddSoundButton'");
    target.mAddSoundButton = finder.castView(view, R.id.ib_add_sound, "field 'mAddSoundButton'");
    view = finder.findRequiredView(source, R.id.tv_track_title, "field 'mTrackTitleTextView'");
    target.mTrackTitleTextView = finder.castView(view, R.id.tv_track_title, "field 'mTrackTitleTextView'");
  }

  @Override public void unbind(T target) {
    target.mAddSoundButton = null;
    target.mTrackTitleTextView = null;
  }
}
