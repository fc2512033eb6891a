/*
 * Binds the two views that PageVideoFragment needs from an inflated layout. bind looks up each
 * view by id and casts it into its field, and unbind clears both fields so the fragment no longer
 * holds the views.
 */
package tv.soldevik.solo.fragments.intro;

import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;

public class PageVideoFragment$$ViewBinder<T extends PageVideoFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given field description when the id is absent from the
    // layout, so both views must exist in fragment_page_video.
    view = finder.findRequiredView(source, R.id.tvIntroVideo, "field 'mVideoPreview'");
    target.mVideoPreview = finder.castView(view, R.id.tvIntroVideo, "field 'mVideoPreview'");
    view = finder.findRequiredView(source, R.id.llTakeSelfieContainer, "field 'mTakeSelfieContainer'");
    target.mTakeSelfieContainer = finder.castView(view, R.id.llTakeSelfieContainer, "field 'mTakeSelfieContainer'");
  }

  @Override public void unbind(T target) {
    target.mVideoPreview = null;
    target.mTakeSelfieContainer = null;
  }
}
