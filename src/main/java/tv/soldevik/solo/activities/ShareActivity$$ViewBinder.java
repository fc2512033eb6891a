/*
 * Connects ShareActivity's share list, settings button and back button to its layout when
 * ButterKnife.bind runs in onCreate after setContentView. Each lookup fails with its quoted
 * description if the view is absent, and both clicks are debounced against rapid repeats.
 */
package tv.soldevik.solo.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.ioijie.solo.R;

public class ShareActivity$$ViewBinder<T extends ShareActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rvShareList, "field 'mShareRecyclerView'");
    target.mShareRecyclerView = finder.castView(view, R.id.rvShareList, "field 'mShareRecyclerView'");
    // One lookup serves both the mSettingsButton field and the onSettingsClick listener.
    view = finder.findRequiredView(source, R.id.btnSetting, "field 'mSettingsButton' and method 'onSettingsClick'");
    target.mSettingsButton = finder.castView(view, R.id.btnSetting, "field 'mSettingsButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSettingsClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ibToolbarBack, "method 'onBackButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackButtonClick();
      }
    });
  }

  /**
   * Nulls the two fields; the listeners stay on the views.
   */
  @Override public void unbind(T target) {
    target.mShareRecyclerView = null;
    target.mSettingsButton = null;
  }
}
