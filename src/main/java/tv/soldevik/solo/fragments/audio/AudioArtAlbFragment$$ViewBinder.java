/*
 * Looks up the list view and the empty-message view by id in the inflated layout, casts them and
 * stores them in the fragment's fields. unbind sets both fields back to null. Each lookup is
 * required, so a layout lacking either id fails at bind time, and the error names the field.
 */
package tv.soldevik.solo.fragments.audio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;

public class AudioArtAlbFragment$$ViewBinder<T extends AudioArtAlbFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rvAudioList, "field 'mArtAlbRecyclerView'");
    target.mArtAlbRecyclerView = finder.castView(view, R.id.rvAudioList, "field 'mArtAlbRecyclerView'");
    view = finder.findRequiredView(source, R.id.tvEmptyMessage, "field 'mMessageTextView'");
    target.mMessageTextView = finder.castView(view, R.id.tvEmptyMessage, "field 'mMessageTextView'");
  }

  @Override public void unbind(T target) {
    target.mArtAlbRecyclerView = null;
    target.mMessageTextView = null;
  }
}
