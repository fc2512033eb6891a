/*
 * Wires a share row's holder to its layout: bind looks up the required icon view, stores it in the
 * holder's mIcon field and routes its clicks to onClickShareIcon, while unbind clears that field
 * again.
 */
package tv.soldevik.solo.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.ioijie.solo.R;

// Generated code from Butter Knife. Do not modify!
public class ShareAdapter$ShareViewHolder$$ViewBinder<T extends ShareAdapter.ShareViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivShareIcon, "field 'mIcon' and method 'onClickShareIcon'");
    target.mIcon = finder.castView(view, R.id.ivShareIcon, "field 'mIcon'");
    // The debouncing listener drops a repeated click that arrives before the first one is handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickShareIcon();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mIcon = null;
  }
}
