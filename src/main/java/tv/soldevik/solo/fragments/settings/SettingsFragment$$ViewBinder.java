/*
 * Binds SettingsFragment's version label and settings list from its inflated layout. bind requires
 * each id to be present and casts the found view into its field, and unbind nulls both fields.
 */
package tv.soldevik.solo.fragments.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;

public class SettingsFragment$$ViewBinder<T extends SettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvAppVersion, "field 'mAppVersionTextView'");
    target.mAppVersionTextView = finder.castView(view, R.id.tvAppVersion, "field 'mAppVersionTextView'");
    view = finder.findRequiredView(source, R.id.rvSettings, "field 'mSettingsRecyclerView'");
    target.mSettingsRecyclerView = finder.castView(view, R.id.rvSettings, "field 'mSettingsRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mAppVersionTextView = null;
    target.mSettingsRecyclerView = null;
  }
}
