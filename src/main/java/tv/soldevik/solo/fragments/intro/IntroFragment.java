/*
 * Hosts the intro pager and keeps a row of four indicator buttons in step with the current page. A
 * page change listener stores the position in currentPage and marks that indicator as selected. It
 * also posts IntroVideoPlayEvent or IntroVideoPauseEvent on EventBus, depending on whether page 3
 * is shown or being dragged away from.
 */
package tv.soldevik.solo.fragments.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.adapters.IntroPageAdapter;
import tv.soldevik.solo.events.IntroVideoPauseEvent;
import tv.soldevik.solo.events.IntroVideoPlayEvent;

public class IntroFragment extends Fragment {

    @Bind({
            R.id.ibPageIndicator0,
            R.id.ibPageIndicator1,
            R.id.ibPageIndicator2,
            R.id.ibPageIndicator3,
    })
    List<ImageButton> mPageIndicatorsList;

    @Bind(R.id.vpIntroViewPager)
    ViewPager mIntroViewPager;

    /**
     * Index into mPageIndicatorsList. It must stay within 0 to 3.
     */
    private int currentPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pager needs the views bound in onCreateView, so setup runs here rather than earlier.
        setupPager();
        updateIndicators();
    }

    private void setupPager() {
        IntroPageAdapter pagerAdapter = new IntroPageAdapter(getFragmentManager());
        mIntroViewPager.setAdapter(pagerAdapter);
        // Up to three pages on each side of the current one stay created while swiping.
        mIntroViewPager.setOffscreenPageLimit(3);
        mIntroViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("IntroFragment", "onPageSelected, position = " + position);
                currentPage = position;
                updateIndicators();

                // Position 3 is the last indicator. Arriving there posts play, and any other
                // selection posts pause.
                if (position == 3) {
                    EventBus.getDefault().post(new IntroVideoPlayEvent());
                } else {
                    EventBus.getDefault().post(new IntroVideoPauseEvent());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("IntroFragment", "onPageScrollStateChanged: state: " + state);
                // Starting a drag while on page 3 pauses at once. When the scroll settles or goes
                // idle with currentPage still 3, play is posted again, so a drag that returns to
                // page 3 resumes.
                if (state == ViewPager.SCROLL_STATE_DRAGGING && currentPage == 3) {
                    EventBus.getDefault().post(new IntroVideoPauseEvent());
                }

                if ((state == ViewPager.SCROLL_STATE_SETTLING || state == ViewPager.SCROLL_STATE_IDLE) && currentPage == 3) {
                    EventBus.getDefault().post(new IntroVideoPlayEvent());
                }
            }
        });
    }

    /**
     * Clears selection on all four indicators through the setter below, then selects the one at
     * currentPage. Page 2, for example, leaves only the third button selected.
     */
    private void updateIndicators() {
        ButterKnife.apply(mPageIndicatorsList, selectedSetter, false);
        mPageIndicatorsList.get(currentPage).setSelected(true);
    }

    static final ButterKnife.Setter<View, Boolean> selectedSetter = new ButterKnife.Setter<View, Boolean>() {
        @Override public void set(View view, Boolean value, int index) {
            view.setSelected(value);
        }
    };
}
