/*
 * Connects an AudioTrackFragment to its inflated layout. bind looks up four views by id, casts
 * each into the matching fragment field, and routes clicks on the back icon to goBack. unbind
 * clears those four fields so the fragment keeps no views once its own are torn down.
 */
package tv.soldevik.solo.fragments.audio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.ioijie.solo.R;

public class AudioTrackFragment$$ViewBinder<T extends AudioTrackFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws an exception naming the quoted field when the id is missing, so a
    // layout without any one of these ids cannot be bound.
    view = finder.findRequiredView(source, R.id.rvAudioList, "field 'mTrackRecyclerView'");
    target.mTrackRecyclerView = finder.castView(view, R.id.rvAudioList, "field 'mTrackRecyclerView'");
    view = finder.findRequiredView(source, R.id.tvEmptyMessage, "field 'mMessageTextView'");
    target.mMessageTextView = finder.castView(view, R.id.tvEmptyMessage, "field 'mMessageTextView'");
    view = finder.findRequiredView(source, R.id.rlOverToolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.rlOverToolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.tvTittleToolbar, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.tvTittleToolbar, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.ivBack, "method 'goBack'");
    // The debouncing listener turns several taps that arrive in the same frame into a single
    // goBack call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.goBack();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mTrackRecyclerView = null;
    target.mMessageTextView = null;
    target.mToolbar = null;
    target.mTitle = null;
  }
}
