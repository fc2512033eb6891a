/*
 * Connects SettingsActivity's annotated fields and click handlers to its inflated layout.
 * ButterKnife.bind in onCreate reaches this binder, so setContentView has to run first. Each id is
 * looked up in source, and findRequiredView fails with the quoted description when a view is
 * missing. Clicks go through DebouncingOnClickListener, which drops rapid repeat taps.
 */
package tv.soldevik.solo.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.ioijie.solo.R;

public class SettingsActivity$$ViewBinder<T extends SettingsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivToolbarLogo, "field 'mToolbarLogo'");
    target.mToolbarLogo = finder.castView(view, R.id.ivToolbarLogo, "field 'mToolbarLogo'");
    // One lookup serves both the mToolbarNext field and the onSendClick listener.
    view = finder.findRequiredView(source, R.id.btnToolbarNext, "field 'mToolbarNext' and method 'onSendClick'");
    target.mToolbarNext = finder.castView(view, R.id.btnToolbarNext, "field 'mToolbarNext'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSendClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tvToolbarTitle, "field 'mToolbarTitle'");
    target.mToolbarTitle = finder.castView(view, R.id.tvToolbarTitle, "field 'mToolbarTitle'");
    // The back button has no field, only a listener, so unbind below has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.ibToolbarBack, "method 'onBackButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackButton();
      }
    });
  }

  /**
   * Only the three fields are nulled; the two click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.mToolbarLogo = null;
    target.mToolbarNext = null;
    target.mToolbarTitle = null;
  }
}
