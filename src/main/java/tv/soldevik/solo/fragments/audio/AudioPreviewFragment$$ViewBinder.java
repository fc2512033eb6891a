/*
 * Finds the cover image, the seek bar and the two text views by id, casts them and stores them in
 * the fragment. It also attaches a debouncing click listener to both the back view and the cancel
 * button, and each listener calls goBack. All lookups are required, so a layout lacking any of
 * these ids fails at bind time, naming the field or method. unbind clears only the four fields;
 * the click listeners stay on their views.
 */
package tv.soldevik.solo.fragments.audio;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.view.SquareRoundedImageView;

public class AudioPreviewFragment$$ViewBinder<T extends AudioPreviewFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivCover, "field 'mCoverImageView'");
    target.mCoverImageView = finder.castView(view, R.id.ivCover, "field 'mCoverImageView'");
    view = finder.findRequiredView(source, R.id.seekBar, "field 'mSeekBar'");
    target.mSeekBar = finder.castView(view, R.id.seekBar, "field 'mSeekBar'");
    view = finder.findRequiredView(source, R.id.tvTrackName, "field 'mTrackNameTextView'");
    target.mTrackNameTextView = finder.castView(view, R.id.tvTrackName, "field 'mTrackNameTextView'");
    view = finder.findRequiredView(source, R.id.tvArtAlbName, "field 'mArtAlbNameTextView'");
    target.mArtAlbNameTextView = finder.castView(view, R.id.tvArtAlbName, "field 'mArtAlbNameTextView'");
    view = finder.findRequiredView(source, R.id.ivBack, "method 'goBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.goBack();
      }
    });
    // The cancel button gets its own listener but shares goBack with the back view, so both leave
    // the screen the same way.
    view = finder.findRequiredView(source, R.id.cancelButton, "method 'goBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.goBack();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mCoverImageView = null;
    target.mSeekBar = null;
    target.mTrackNameTextView = null;
    target.mArtAlbNameTextView = null;
  }
}
