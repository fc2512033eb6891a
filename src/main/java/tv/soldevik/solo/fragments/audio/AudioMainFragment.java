/*
 * Hosts three audio pages (artists, albums and songs) in a ViewPager kept in step with a
 * TabLayout, under a search field. Every text change in the field is posted as a SearchAudioEvent
 * on the default EventBus, and the page fragments that listen filter their own lists. The back
 * view calls the activity's back handling, and destroying the view hides the soft keyboard.
 */
package tv.soldevik.solo.fragments.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.adapters.AudioFragmentsAdapter;
import tv.soldevik.solo.events.SearchAudioEvent;

public class AudioMainFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    @Bind(R.id.vpAudioPager)
    public ViewPager mPager;

    @Bind(R.id.tlAudioTabs)
    public TabLayout mTabs;

    @Bind(R.id.etFindAudio)
    public EditText mSearch;

    private AudioFragmentsAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_main, container, false);
        ButterKnife.bind(this, view);
        setupSearch();
        setupTabs();
        return view;
    }

    private void setupSearch() {
        mSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Posted after every edit, including one that empties the field, so listeners
                // receive "" and can show their full list again.
                EventBus.getDefault().post(new SearchAudioEvent(editable.toString()));
            }
        });
    }

    private void setupTabs() {
        // The tabs added below must follow the same order as createFragments, because a tab
        // position is used directly as a pager index.
        pagerAdapter = new AudioFragmentsAdapter(getChildFragmentManager(), createFragments());
        mTabs.addTab(mTabs.newTab().setText(R.string.artists));
        mTabs.addTab(mTabs.newTab().setText(R.string.albums));
        mTabs.addTab(mTabs.newTab().setText(R.string.songs));
        // Page swipes select the matching tab through this listener, and tab taps move the pager
        // through onTabSelected, so the two stay in step.
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs));
        mTabs.setOnTabSelectedListener(this);
        // With three pages, a limit of 2 keeps every page alive from any position. No page's view
        // is destroyed while switching tabs, and each page keeps its EventBus registration and
        // loaded list.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(pagerAdapter);
        // Runs after setAdapter, so onTabSelected can move the pager to the songs page at index 2
        // on first display.
        mTabs.getTabAt(2).select();
    }

    private List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(AudioArtAlbFragment.newInstance("artist"));
        fragments.add(AudioArtAlbFragment.newInstance("album"));
        fragments.add(AudioTrackFragment.newInstance("tracks", null));
        return fragments;
    }

    @OnClick(R.id.ivBack)
    public void onBackButtonClick() {
        getActivity().onBackPressed();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        mPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard from whichever view in the activity holds focus, which may be the
        // search field. When nothing is focused, there is nothing to hide.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
