/*
 * Shows a list of settings titles from a string array resource, with the app version below it. The
 * list is built in onViewCreated after ButterKnife has bound the views. A tap on a row passes its
 * position to the host activity through OnSettingsFragmentInteractionListener. onAttach requires
 * the activity to implement that interface.
 */
package tv.soldevik.solo.fragments.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.Arrays;
import java.util.List;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.adapters.SettingsAdapter;
import tv.soldevik.solo.utils.Utils;

public class SettingsFragment extends Fragment {
    @Bind(R.id.rvSettings)
    RecyclerView mSettingsRecyclerView;

    @Bind(R.id.tvAppVersion)
    TextView mAppVersionTextView;

    private SettingsAdapter adapter;
    private List<String> settingItems;
    private OnSettingsFragmentInteractionListener listener;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    public interface OnSettingsFragmentInteractionListener {
        /**
         * position is the index of the tapped row in the setting_items_titles array.
         */
        void onSettingSelected(int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView();
        // The label shows "Solo v" followed by the version, for example "Solo v1.2".
        mAppVersionTextView.setText("Solo v" + Utils.getAppVersion(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast at attach time with a message naming the activity, rather than
            // later on the first tap.
            listener = (OnSettingsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSettingsFragmentInteractionListener");
        }
    }

    private SettingsAdapter.OnSettingItemClickListener itemClickListener = new SettingsAdapter.OnSettingItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // listener is set in onAttach, which runs before any row can be tapped.
            listener.onSettingSelected(position);
        }
    };

    private void setupRecyclerView() {
        // The titles come straight from the array resource, so the row order matches the order of
        // the resource entries.
        settingItems = Arrays.asList(getResources().getStringArray(R.array.setting_items_titles));
        adapter = new SettingsAdapter(getActivity(), settingItems, itemClickListener);
        mSettingsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Fixed size is set because the list contents do not change after setup.
        mSettingsRecyclerView.setHasFixedSize(true);
        mSettingsRecyclerView.setAdapter(adapter);
    }
}
