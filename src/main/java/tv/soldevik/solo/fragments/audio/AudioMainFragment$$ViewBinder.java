/*
 * Finds the pager, the tab row and the search field by id, casts them and stores them in the
 * fragment. Clicks on the back view call onBackButtonClick through a debouncing listener. Each
 * lookup is required, so a missing id fails at bind time, naming the field or method. unbind
 * clears the three fields but leaves the click listener on the back view.
 */
package tv.soldevik.solo.fragments.audio;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.ioijie.solo.R;

public class AudioMainFragment$$ViewBinder<T extends AudioMainFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.vpAudioPager, "field 'mPager'");
    target.mPager = finder.castView(view, R.id.vpAudioPager, "field 'mPager'");
    view = finder.findRequiredView(source, R.id.tlAudioTabs, "field 'mTabs'");
    target.mTabs = finder.castView(view, R.id.tlAudioTabs, "field 'mTabs'");
    view = finder.findRequiredView(source, R.id.etFindAudio, "field 'mSearch'");
    target.mSearch = finder.castView(view, R.id.etFindAudio, "field 'mSearch'");
    view = finder.findRequiredView(source, R.id.ivBack, "method 'onBackButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackButtonClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mPager = null;
    target.mTabs = null;
    target.mSearch = null;
  }
}
