/*
 * Connects SoundViewFragment to its layout for ButterKnife. bind finds the waveform view and the
 * mix label by id, stores them in the fragment's fields, and attaches debounced click listeners
 * that forward clicks on the mix, remove and change controls to the fragment's handlers. unbind
 * clears the two fields again. Each lookup is required, so a missing id makes bind fail with the
 * quoted description.
 */
package tv.soldevik.solo.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.ioijie.solo.R;

public class SoundViewFragment$$ViewBinder<T extends SoundViewFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wvSoundVisualization, "field 'mWaveformView'");
    target.mWaveformView = finder.castView(view, R.id.wvSoundVisualization, "field 'mWaveformView'");
    // One lookup feeds both the field and the click listener, so the description names both.
    view = finder.findRequiredView(source, R.id.tvAudioMix, "field 'mMixTextView' and method 'onAudioMixClick'");
    target.mMixTextView = finder.castView(view, R.id.tvAudioMix, "field 'mMixTextView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        // castParam casts the clicked view to TextView to match onAudioMixClick's parameter.
        target.onAudioMixClick(
          finder.<TextView>castParam(p0, "doClick", 0, "onAudioMixClick", 0)
        );
      }
    });
    view = finder.findRequiredView(source, R.id.tvRemoveSound, "method 'onRemoveSoundClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onRemoveSoundClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tvChangeSound, "method 'onChangeSoundClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onChangeSoundClick(p0);
      }
    });
  }

  /**
   * Only the two fields are cleared; the listeners stay on the views.
   */
  @Override public void unbind(T target) {
    target.mWaveformView = null;
    target.mMixTextView = null;
  }
}
