/*
 * Pages a ViewPager through a caller-supplied list of fragments. Page n is the list's n-th
 * fragment and the page count is the list size, so the list must be non-null.
 */
package tv.soldevik.solo.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class AudioFragmentsAdapter extends FragmentStatePagerAdapter
{

    private List<Fragment> fragments;

    public AudioFragmentsAdapter(FragmentManager fm, List<Fragment> fragments) {

        super(fm);
        this.fragments = fragments;
    }


    @Override public Fragment getItem(int position) {

        return fragments.get(position);
    }

    @Override public int getCount() {

        return fragments.size();
    }
}
