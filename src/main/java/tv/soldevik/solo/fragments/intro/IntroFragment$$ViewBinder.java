/*
 * Binds IntroFragment's pager and its four page indicator buttons from the inflated layout. unbind
 * drops both references.
 */
package tv.soldevik.solo.fragments.intro;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;

public class IntroFragment$$ViewBinder<T extends IntroFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.vpIntroViewPager, "field 'mIntroViewPager'");
    target.mIntroViewPager = finder.castView(view, R.id.vpIntroViewPager, "field 'mIntroViewPager'");
    // The indicators go into one list in id order 0 to 3, so a list index equals the pager
    // position used in updateIndicators. Each lookup fails if its id is missing.
    target.mPageIndicatorsList = ButterKnife.Finder.listOf(
        finder.<ImageButton>findRequiredView(source, R.id.ibPageIndicator0, "field 'mPageIndicatorsList'"), 
        finder.<ImageButton>findRequiredView(source, R.id.ibPageIndicator1, "field 'mPageIndicatorsList'"), 
        finder.<ImageButton>findRequiredView(source, R.id.ibPageIndicator2, "field 'mPageIndicatorsList'"), 
        finder.<ImageButton>findRequiredView(source, R.id.ibPageIndicator3, "field 'mPageIndicatorsList'"));
  }

  @Override public void unbind(T target) {
    target.mIntroViewPager = null;
    target.mPageIndicatorsList = null;
  }
}
