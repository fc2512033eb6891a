/*
 * Supplies the four onboarding pages to a ViewPager. Positions 0 to 2 get image pages built from
 * their position, and position 3 gets a video page playing a raw resource. getCount must stay in
 * step with the switch, because any other position returns null. destroyItem only adds a debug log
 * to the base behavior.
 */
package tv.soldevik.solo.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.fragments.intro.BasePageFragment;
import tv.soldevik.solo.fragments.intro.PageImageFragment;
import tv.soldevik.solo.fragments.intro.PageVideoFragment;

public class IntroPageAdapter extends FragmentPagerAdapter 
{

    public IntroPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position the switch does not list, such as 4.
        BasePageFragment pageFragment = null;
        switch (position) {
            case 0:
            case 1:
            case 2:
                pageFragment = PageImageFragment.newInstance(position);
                break;
            case 3:
                pageFragment = PageVideoFragment.newInstance(R.raw.onboard_movie);
                break;
        }
        return pageFragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        Log.d("IntroPageAdapter", "destroyItem: pos: " + position);

    }
}
