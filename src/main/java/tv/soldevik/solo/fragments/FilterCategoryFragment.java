/*
 * Lets the user pick filters for the portrait layer and the background layer of a media frame,
 * tune each filter's power, and choose, download or clear a custom background. Every change is
 * reported to the host through FilterFragmentInteractionListener. State is split between current
 * filters being edited and applied filters committed by Apply, while Cancel copies applied back
 * into current for the selected category. hierarchyLevel decides which panels show: level 0 lists
 * preset pairs under MIXED, level 1 the complex power tab, and level 2 single-filter previews with
 * the confirm tab. Preview thumbnails exist only after the host calls setFirstFrameBitmap, and
 * downloaded backgrounds come back through EventBus while the fragment is resumed.
 */
package tv.soldevik.solo.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Size;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.activities.FiltersActivity;
import tv.soldevik.solo.adapters.CustomBGAdapter;
import tv.soldevik.solo.adapters.FilterPreviewAdapter;
import tv.soldevik.solo.adapters.SelectableAdapter;
import tv.soldevik.solo.events.BackgroundDownloadedEvent;
import tv.soldevik.solo.helpers.FilterPreviewGenerator;
import tv.soldevik.solo.helpers.MaskHelper;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.interfaces.SimpleToolTipCallback;
import tv.soldevik.solo.jobs.DownloadBackgroundJob;
import tv.soldevik.solo.model.CompressedMaskModel;
import tv.soldevik.solo.model.CustomBGItem;
import tv.soldevik.solo.model.CustomBGPhotoItem;
import tv.soldevik.solo.model.CustomBGVideoItem;
import tv.soldevik.solo.model.FilterItem;
import tv.soldevik.solo.model.FilterPreviewItem;
import tv.soldevik.solo.opengl.FilterManager;
import tv.soldevik.solo.opengl.FilterType;
import tv.soldevik.solo.utils.Utils;

public class FilterCategoryFragment extends Fragment {

    private static final String TAG = "FilterCategoryFragment";

    /**
     * Saved-state keys. Each one is written in onSaveInstanceState and read back in restoreState
     * under the same key.
     */
    private static final String ARG_CURRENT_BACKGROUND_FILTER = "ARG_CURRENT_BACKGROUND_FILTER";
    private static final String ARG_CURRENT_PORTRAIT_FILTER = "ARG_CURRENT_PORTRAIT_FILTER";
    private static final String ARG_APPLIED_PORTRAIT_FILTER = "ARG_APPLIED_PORTRAIT_FILTER";
    private static final String ARG_APPLIED_BACKGROUND_FILTER = "ARG_APPLIED_BACKGROUND_FILTER";
    private static final String ARG_SELECTED_FILTER_CATEGORY = "ARG_SELECTED_FILTER_CATEGORY";
    private static final String ARG_SELECTED_CUSTOM_BACKGROUND_INDEX = "ARG_SELECTED_CUSTOM_BACKGROUND_INDEX";
    private static final String ARG_CURRENT_HIERARCHY_LEVEL = "ARG_CURRENT_HIERARCHY_LEVEL";


    /**
     * mFilterOnIntegrated and mFilterOn mirror one state, categoryEnabled of the selected
     * category. updateFilterControls sets both together.
     */
    @Bind(R.id.sFilterOnIntegrated)
    CompoundButton mFilterOnIntegrated;

    @Bind(R.id.llFilterComplexPowerTab)
    LinearLayout mFilterComplexPowerTabContainer;

    @Bind(R.id.ivUpload)
    ImageView mUploadImageView;

    /**
     * mFilterPowerIntegrated and mFilterPower show the same power and share one listener.
     */
    @Bind(R.id.sbFilterPowerIntegrated)
    SeekBar mFilterPowerIntegrated;

    @Bind(R.id.flFilterBothContainer)
    FrameLayout mBothFilterContainer;

    @Bind(R.id.rbFilterBoth)
    RadioButton mBothFilterButton;


    @Bind(R.id.flFilterPortraitContainer)
    FrameLayout mPortraitFilterContainer;

    @Bind(R.id.rbFilterPortrait)
    RadioButton mPortraitFilterButton;


    @Bind(R.id.flFilterBackgroundContainer)
    FrameLayout mBackgroundFilterContainer;

    @Bind(R.id.rbFilterBackground)
    RadioButton mBackgroundFilterButton;

    @Bind(R.id.rvCustomBGList)
    RecyclerView mCustomBGRecyclerView;

    @Bind(R.id.llPreviewGroupContainer)
    LinearLayout mPreviewGroupContainer;

    @Bind(R.id.rvFiltersPreviewRecyclerView)
    RecyclerView mFilterPreviewRecyclerView;

    @Bind(R.id.llFilterPreviewWithSetting)
    LinearLayout mFilterPreviewWithSettingContainer;

    @Bind(R.id.llFilterPowerTabWithConfirm)
    LinearLayout mFiltersPowerTabWithConfirmContainer;

    @Bind(R.id.llCustomBGGroupContainer)
    ViewGroup mCustomBGGroupContainer;

    @Bind(R.id.sbFilterPower)
    SeekBar mFilterPower;

    @Bind(R.id.sFilterOn)
    CompoundButton mFilterOn;

    private FilterFragmentInteractionListener interactionListener;
    /**
     * Indexed by the AdjustType values, with true meaning that category's filter is switched on.
     * When PORTRAIT or BACKGROUND is toggled alone, BOTH is recomputed as the AND of the two.
     */
    private boolean[] categoryEnabled;
    /**
     * updateFilterControls clears this while it calls setChecked on the switches, so
     * onSwitchCheckedChange ignores those programmatic changes instead of treating them as user
     * toggles.
     */
    private boolean listenToSwitch;
    private FilterPreviewGenerator previewGenerator;

    /**
     * The filters offered one at a time under PORTRAIT, BACKGROUND and BOTH, 37 entries in all.
     */
    private ArrayList<FilterType> singleFilterTypes;
    /**
     * Presets shown under MIXED. first is the portrait filter and second the background filter, 22
     * entries in all.
     */
    private ArrayList<Pair<FilterType, FilterType>> filterPairs;

    /**
     * The larger of the two list sizes, which is 37. One preview list then serves every category,
     * and items past the category's own count are hidden.
     */
    private int previewCount;

    /**
     * Filters being edited. Preview clicks, power changes and reverts replace or mutate these.
     */
    private FilterItem currentBackgroundFilter;
    private FilterItem currentPortraitFilter;
    /**
     * Filters last committed by applyCurrentFilters. revertFilters copies them back into the
     * current pair.
     */
    private FilterItem appliedBackgroundFilter;
    private FilterItem appliedPortraitFilter;

    /**
     * Set when a custom background is chosen or its preview image arrives, and cleared by
     * selectNoCustomBackground. A preview click on NORMAL/NORMAL uses it to decide whether to drop
     * the custom background.
     */
    private boolean customBGActive;
    private ArrayList<CustomBGItem> customBGItems;
    private CustomBGAdapter customBGAdapter;
    /**
     * Gates only the filter-preview and custom-background list clicks. The buttons and switches
     * ignore it.
     */
    private boolean uiEnabled;
    private FilterPreviewAdapter filterPreviewAdapter;
    private CustomBGItem selectedCustomBG;

    /**
     * Position in customBGItems of the chosen background, or -1 for none. It is saved with the
     * instance state so initCustomBackgrounds can select it again.
     */
    private int selectedCustomBGIndex;
    /**
     * One of the AdjustType values. It indexes categoryEnabled and decides which layer edits,
     * reverts and applies touch.
     */
    private int selectedFilterCategory;

    /**
     * Panel depth, handled from 0 to 2 by updateHierarchyLevel. Apply and Cancel step it down, and
     * the settings button and category clicks step it up.
     */
    private int hierarchyLevel;


    /**
     * The arguments bundle is empty, and nothing in the fragment reads it.
     */
    public static FilterCategoryFragment newInstance() {
        Bundle args = new Bundle();
        FilterCategoryFragment result = new FilterCategoryFragment();
        result.setArguments(args);
        return result;
    }


    /**
     * previewItems is created here because its field is declared near the end of the class. All
     * four filters start as NORMAL so that getters, dispatch and saving work before any restore or
     * pick.
     */
    public FilterCategoryFragment() {
        listenToSwitch = true;
        selectedCustomBGIndex = -1;
        uiEnabled = true;
        selectedFilterCategory = AdjustType.MIXED;
        hierarchyLevel = 0;
        previewItems = new ArrayList<>();
        currentPortraitFilter = new FilterItem(FilterType.NORMAL);
        currentBackgroundFilter = new FilterItem(FilterType.NORMAL);
        appliedPortraitFilter = new FilterItem(FilterType.NORMAL);
        appliedBackgroundFilter = new FilterItem(FilterType.NORMAL);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_filter_category, container, false);
        // Assigns every @Bind field and attaches the annotated handlers. onViewCreated relies on
        // these views being set.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    /**
     * Shows two tooltips in a chain after the delay: one over the background category button,
     * then, when it closes, one over the upload image. The host must be a BaseActivity, or the
     * casts fail.
     */
    public void showTooltipsDelayed(long delayInMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((BaseActivity) getActivity())
                        .showTooltip(mBackgroundFilterButton, getString(R.string.tips_filter_category),
                                new SimpleToolTipCallback() {
                                    @Override
                                    public void onTooltipClose(Tooltip.TooltipView tooltipView, boolean fromUser, boolean containsTouch) {
                                        ((BaseActivity) FilterCategoryFragment.this.getActivity())
                                                .showTooltip(mUploadImageView,
                                                        FilterCategoryFragment.this.getString(R.string.tips_upload_button), null);
                                    }
                                });
            }
        }, delayInMillis);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        // The order matters. categoryEnabled must exist before updateFilterControls indexes it,
        // restoreState must set hierarchyLevel and the category before updateHierarchyLevel reads
        // them, and the filter lists must exist before populatePreviews sizes against them.
        initCategoryFlags();
        previewGenerator = new FilterPreviewGenerator();
        restoreState(savedInstanceState);
        initFilterLists();
        updateHierarchyLevel();
        setSeekBarListeners();
        // The custom-background list is built 100 ms later on the main looper. Until then
        // customBGAdapter and customBGItems are null, which is why selectNoCustomBackground and
        // onWindowFocusChanged check the adapter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initCustomBackgrounds();
            }
        }, 100);
    }

    /**
     * With a null bundle the constructor defaults stay. Otherwise the filters, category,
     * background index and level are replaced, and the ints fall back to MIXED, -1 and 0 when
     * absent.
     */
    private void restoreState(Bundle savedInstanceState) {
        Log.d(TAG, "restoreState: " + savedInstanceState);
        if (savedInstanceState != null) {
            currentPortraitFilter = (FilterItem) savedInstanceState.getSerializable(ARG_CURRENT_PORTRAIT_FILTER);
            currentBackgroundFilter = (FilterItem) savedInstanceState.getSerializable(ARG_CURRENT_BACKGROUND_FILTER);
            appliedPortraitFilter = (FilterItem) savedInstanceState.getSerializable(ARG_APPLIED_PORTRAIT_FILTER);
            appliedBackgroundFilter = (FilterItem) savedInstanceState.getSerializable(ARG_APPLIED_BACKGROUND_FILTER);
            selectedFilterCategory = savedInstanceState.getInt(ARG_SELECTED_FILTER_CATEGORY, AdjustType.MIXED);
            selectedCustomBGIndex = savedInstanceState.getInt(ARG_SELECTED_CUSTOM_BACKGROUND_INDEX, -1);
            hierarchyLevel = savedInstanceState.getInt(ARG_CURRENT_HIERARCHY_LEVEL, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Commits the current filters first, so the saved applied filters include edits not yet
        // confirmed. Under MIXED this does nothing.
        applyCurrentFilters();
        outState.putSerializable(ARG_CURRENT_PORTRAIT_FILTER, currentPortraitFilter);
        outState.putSerializable(ARG_CURRENT_BACKGROUND_FILTER, currentBackgroundFilter);
        outState.putSerializable(ARG_APPLIED_PORTRAIT_FILTER, appliedPortraitFilter);
        outState.putSerializable(ARG_APPLIED_BACKGROUND_FILTER, appliedBackgroundFilter);
        outState.putInt(ARG_SELECTED_FILTER_CATEGORY, selectedFilterCategory);
        outState.putInt(ARG_SELECTED_CUSTOM_BACKGROUND_INDEX, selectedCustomBGIndex);
        outState.putInt(ARG_CURRENT_HIERARCHY_LEVEL, hierarchyLevel);
        Log.d(TAG, "onSaveInstanceState: " + outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        try {
            // The host activity must implement FilterFragmentInteractionListener. Otherwise
            // attaching fails with a ClassCastException that names the activity.
            interactionListener = (FilterFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FilterFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onEvent only receives download results between onResume and onPause, while this
        // registration holds.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // Stops the preview generator together with the views. onViewCreated creates a new one the
        // next time the view is built.
        if (previewGenerator != null)
            previewGenerator.shutdown();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    /**
     * Both bars share one listener, so dragging either sets the same power through applyPower.
     */
    private void setSeekBarListeners() {
        mFilterPower.setOnSeekBarChangeListener(powerChangeListener);
        mFilterPowerIntegrated.setOnSeekBarChangeListener(powerChangeListener);
    }

    /**
     * Redraws the category radio buttons, refills the previews for the category, re-marks the
     * matching preview, then syncs the switch and power bar.
     */
    private void refreshCategory(int category) {
        updateCategoryButtons(category);
        populatePreviews(category);
        markSelectedPreview();
        updateFilterControls();
    }

    /**
     * Everything is first unchecked, so under MIXED no category button stays checked.
     */
    private void updateCategoryButtons(int category) {
        mPortraitFilterContainer.setSelected(false);
        mBackgroundFilterContainer.setSelected(false);
        mBothFilterContainer.setSelected(false);
        mBackgroundFilterButton.setChecked(false);
        mPortraitFilterButton.setChecked(false);
        mBothFilterButton.setChecked(false);
        switch (category) {
            case AdjustType.PORTRAIT:
                mPortraitFilterContainer.setSelected(true);
                mPortraitFilterButton.setChecked(true);
                break;
            case AdjustType.BACKGROUND:
                mBackgroundFilterContainer.setSelected(true);
                mBackgroundFilterButton.setChecked(true);
                break;
            case AdjustType.BOTH:
                mBothFilterContainer.setSelected(true);
                mBothFilterButton.setChecked(true);
                break;
        }
    }

    /**
     * Selects each visible preview whose portrait and background types both equal the current
     * ones. For example, under BOTH with current GRAY_SCALE/HUE, no preview has matching types on
     * both sides, so nothing is selected. Before setupPreviews the adapter is null and nothing
     * happens.
     */
    private void markSelectedPreview() {
        Log.d(TAG, "setSelectedFilterPreview p: " + currentPortraitFilter.getType()
                + " bg: " + currentBackgroundFilter.getType());
        if (filterPreviewAdapter != null) {
            filterPreviewAdapter.clearSelection();
            for (int i = 0; i < previewItems.size(); i++) {
                FilterPreviewItem previewItem = previewItems.get(i);
                if (previewItem.isVisible()
                        && previewItem.getPortraitFilterType() == currentPortraitFilter.getType()
                        && previewItem.getBackgroundFilterType() == currentBackgroundFilter.getType()) {
                    filterPreviewAdapter.selectPosition(i, false);
                }
            }
        }
    }

    /**
     * Retitles and retypes the first filterCount previews for the category and hides the rest.
     * Under MIXED, 22 pair previews show and items 22 to 36 are hidden. Under PORTRAIT, 37
     * previews vary the portrait filter while each keeps the current background type.
     */
    private void populatePreviews(int category) {
        int filterCount;
        if (category == AdjustType.MIXED)
            filterCount = filterPairs.size();
        else
            filterCount = singleFilterTypes.size();
        // previewItems is empty until setupPreviews fills it with previewCount items. Calls made
        // before then, such as the one from onViewCreated, change nothing.
        if (previewItems.size() >= filterCount) {
            int i;
            for (i = 0; i < filterCount; i++) {
                FilterPreviewItem preview = previewItems.get(i);
                preview.setVisible(true);
                switch (category) {
                    case AdjustType.PORTRAIT: {
                        FilterType filterType = singleFilterTypes.get(i);
                        preview.setPortraitFilterType(filterType);
                        preview.setBackgroundFilterType(currentBackgroundFilter.getType());
                        break;
                    }
                    case AdjustType.BACKGROUND: {
                        FilterType filterType = singleFilterTypes.get(i);
                        preview.setPortraitFilterType(currentPortraitFilter.getType());
                        preview.setBackgroundFilterType(filterType);
                        break;
                    }
                    case AdjustType.BOTH: {
                        FilterType filterType = singleFilterTypes.get(i);
                        preview.setPortraitFilterType(filterType);
                        preview.setBackgroundFilterType(filterType);
                        break;
                    }
                    case AdjustType.MIXED:
                        preview.setPortraitFilterType(filterPairs.get(i).first);
                        preview.setBackgroundFilterType(filterPairs.get(i).second);
                        break;
                }
                preview.setTitle(FilterManager
                        .getFilterLabel(preview.getPortraitFilterType(),
                                preview.getBackgroundFilterType(),
                                category));
                // applyChanges runs on each retyped item before refreshPreviews notifies the
                // adapter, so the thumbnails reflect the new types.
                preview.applyChanges();
            }
            // i equals filterCount here, so j covers exactly the leftover items up to
            // previewCount.
            for (int j = i; j < previewCount; j++) {
                previewItems.get(j).setVisible(false);
            }
            refreshPreviews();
        }
    }

    /**
     * Both current items are rebuilt from the types, so a power set earlier on the unchanged layer
     * is replaced by whatever FilterItem(FilterType) assigns. Only the controls are updated, and
     * the listener is told through dispatchFilterChange.
     */
    private void changeFilter(FilterType typeP, FilterType typeBG) {
        Log.d(TAG, "change filter cat: " + selectedFilterCategory
                + " typeP: " + typeP
                + " typeBG: " + typeBG);
        currentPortraitFilter = new FilterItem(typeP);
        currentBackgroundFilter = new FilterItem(typeBG);
        Log.d(TAG, "changeFilter after portrait: " + currentPortraitFilter +
                " background: " + currentBackgroundFilter);
        updateFilterControls();
    }

    /**
     * Sends the picked types to the listener only for the layers that are switched on. PORTRAIT
     * and BACKGROUND each send their own type when enabled, and MIXED always sends both types
     * without checking any flag.
     */
    private void dispatchFilterChange(FilterType typeP, FilterType typeBG) {
        switch (selectedFilterCategory) {
            case AdjustType.PORTRAIT:
                if (categoryEnabled[selectedFilterCategory])
                    interactionListener.onFilterTypeChanged(selectedFilterCategory, typeP);
                break;
            case AdjustType.BACKGROUND:
                if (categoryEnabled[selectedFilterCategory])
                    interactionListener.onFilterTypeChanged(selectedFilterCategory, typeBG);
                break;
            case AdjustType.BOTH:
                // If BOTH is off, at most one single layer is sent. With PORTRAIT off and
                // BACKGROUND on, only the background type goes out, and with both off nothing is
                // sent.
                if (categoryEnabled[AdjustType.BOTH])
                    interactionListener.onFiltersChanged(typeP, typeBG);
                else
                if (categoryEnabled[AdjustType.PORTRAIT])
                    interactionListener.onFilterTypeChanged(AdjustType.PORTRAIT, typeP);
                else
                if (categoryEnabled[AdjustType.BACKGROUND])
                    interactionListener.onFilterTypeChanged(AdjustType.BACKGROUND, typeBG);
                break;
            case AdjustType.MIXED:
                interactionListener.onFiltersChanged(typeP, typeBG);
                break;
        }
    }

    /**
     * These values index categoryEnabled, which initCategoryFlags sizes as MIXED + 1. The array
     * size depends on MIXED staying the highest value.
     */
    public static class AdjustType {

        public static final int PORTRAIT = 0;
        public static final int BACKGROUND = 1;
        public static final int BOTH = 2;
        public static final int MIXED = 3;
    }

    /**
     * Only the two list click listeners read this flag.
     */
    public void setUiEnabled(boolean enabled) {
        uiEnabled = enabled;
    }

    /**
     * Sends the power of the item getFilterItem picks. Under BOTH and MIXED that is the portrait
     * item, even though the category sent is BOTH or MIXED.
     */
    private void notifyPowerChanged() {
        interactionListener.onPowerChanged(selectedFilterCategory,
                getFilterItem(selectedFilterCategory).getPower());
    }

    /**
     * Implemented by the host activity, which receives every filter, power and custom-background
     * change made here.
     */
    public interface FilterFragmentInteractionListener {

        void onFilterTypeChanged(int filterCategory, FilterType type);

        void onFiltersChanged(FilterType typeP, FilterType typeBG);

        void onPowerChanged(int filterCategory, int power);

        void onCustomBackgroundChosen(CustomBGItem item);

        void onUploadRequested();

        void onCustomBackgroundCleared();
    }

    /**
     * Fixes the order of previews in each category. Position i in a list maps to preview i in
     * populatePreviews.
     */
    private void initFilterLists() {
        singleFilterTypes = new ArrayList<>();
        singleFilterTypes.add(FilterType.NORMAL);
        singleFilterTypes.add(FilterType.HUE);
        singleFilterTypes.add(FilterType.GRAY_SCALE);
        singleFilterTypes.add(FilterType.POLKA_DOT);
        singleFilterTypes.add(FilterType.SEPIA);
        singleFilterTypes.add(FilterType.POLAR_PIXEL);
        singleFilterTypes.add(FilterType.INVERT_COLOR);
        singleFilterTypes.add(FilterType.BULGE);
        singleFilterTypes.add(FilterType.PINCH);
        singleFilterTypes.add(FilterType.GLASS_SPHERE);
        singleFilterTypes.add(FilterType.VIGNETTE);
        singleFilterTypes.add(FilterType.SOBEL_EDGE_DETECTION);
        singleFilterTypes.add(FilterType.THERMAL);
        singleFilterTypes.add(FilterType.CGA);
        singleFilterTypes.add(FilterType.MONOCHROME);
        singleFilterTypes.add(FilterType.FALSE);
        singleFilterTypes.add(FilterType.SKETCH);
        singleFilterTypes.add(FilterType.TOON);
        singleFilterTypes.add(FilterType.POSTERIZE);
        singleFilterTypes.add(FilterType.EMBOSS);
        singleFilterTypes.add(FilterType.WHITE_BALANCE);
        singleFilterTypes.add(FilterType.THRESHOLD_EDGE_DETECTION);
        singleFilterTypes.add(FilterType.HIGHLIGHT_SHADOW);
        singleFilterTypes.add(FilterType.HAZE);
        singleFilterTypes.add(FilterType.PIXELLATE);
        singleFilterTypes.add(FilterType.CROSSHATCH);
        singleFilterTypes.add(FilterType.MOTION_BLUR);
        singleFilterTypes.add(FilterType.SATURATION);
        singleFilterTypes.add(FilterType.CONTRAST);
        singleFilterTypes.add(FilterType.BRIGHTNESS);
        singleFilterTypes.add(FilterType.LEVELS);
        singleFilterTypes.add(FilterType.EXPOSURE);
        singleFilterTypes.add(FilterType.RGB);
        singleFilterTypes.add(FilterType.STRETCH);
        singleFilterTypes.add(FilterType.FROZEN);
        singleFilterTypes.add(FilterType.SWIRL);
        singleFilterTypes.add(FilterType.CROSSSTITCH);

        filterPairs = new ArrayList<>();
        filterPairs.add(new Pair<>(FilterType.NORMAL, FilterType.NORMAL));
        filterPairs.add(new Pair<>(FilterType.GRAY_SCALE, FilterType.HUE));
        filterPairs.add(new Pair<>(FilterType.GRAY_SCALE, FilterType.TOON));
        filterPairs.add(new Pair<>(FilterType.GRAY_SCALE, FilterType.MONOCHROME));
        filterPairs.add(new Pair<>(FilterType.SEPIA, FilterType.POLKA_DOT));
        filterPairs.add(new Pair<>(FilterType.HUE, FilterType.GRAY_SCALE));
        filterPairs.add(new Pair<>(FilterType.CGA, FilterType.POLAR_PIXEL));
        filterPairs.add(new Pair<>(FilterType.GRAY_SCALE, FilterType.SKETCH));
        filterPairs.add(new Pair<>(FilterType.NORMAL, FilterType.SOBEL_EDGE_DETECTION));
        filterPairs.add(new Pair<>(FilterType.SOBEL_EDGE_DETECTION, FilterType.PIXELLATE));
        filterPairs.add(new Pair<>(FilterType.VIGNETTE, FilterType.VIGNETTE));
        filterPairs.add(new Pair<>(FilterType.CROSSHATCH, FilterType.VIGNETTE));
        filterPairs.add(new Pair<>(FilterType.MONOCHROME, FilterType.MOTION_BLUR));
        filterPairs.add(new Pair<>(FilterType.TOON, FilterType.POLKA_DOT));
        filterPairs.add(new Pair<>(FilterType.PIXELLATE, FilterType.SATURATION));
        filterPairs.add(new Pair<>(FilterType.POLAR_PIXEL, FilterType.TOON));
        filterPairs.add(new Pair<>(FilterType.NORMAL, FilterType.SEPIA));
        filterPairs.add(new Pair<>(FilterType.INVERT_COLOR, FilterType.SATURATION));
        filterPairs.add(new Pair<>(FilterType.GRAY_SCALE, FilterType.SOBEL_EDGE_DETECTION));
        filterPairs.add(new Pair<>(FilterType.SKETCH, FilterType.PIXELLATE));
        filterPairs.add(new Pair<>(FilterType.GRAY_SCALE, FilterType.PIXELLATE));
        filterPairs.add(new Pair<>(FilterType.THERMAL, FilterType.HUE));
        // 37 single filters against 22 pairs gives 37.
        previewCount = singleFilterTypes.size() > filterPairs.size() ? singleFilterTypes.size() : filterPairs.size();
    }

    /**
     * Creates previewCount items, binds the adapter that renders them with previewGenerator, then
     * fills them for the selected category. Each call appends another previewCount items to
     * previewItems.
     */
    private void setupPreviews() {
        Log.d(TAG, "addFiltersPreview count: " + previewCount);
        for (int i = 0; i < previewCount; i++) {
            previewItems.add(new FilterPreviewItem());
        }
        filterPreviewAdapter = new FilterPreviewAdapter(previewItems,
                previewGenerator, filterPreviewClickListener);
        mFilterPreviewRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        mFilterPreviewRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mFilterPreviewRecyclerView.setAdapter(filterPreviewAdapter);
        populatePreviews(selectedFilterCategory);
        markSelectedPreview();
        updateFilterControls();
    }

    /**
     * All four categories start switched on.
     */
    private void initCategoryFlags() {
        categoryEnabled = new boolean[AdjustType.MIXED + 1];
        for (int i = 0; i <= AdjustType.MIXED; i++) {
            categoryEnabled[i] = true;
        }
    }

    /**
     * Reverts with the category still selected, then steps one level back. Dropping to level 0
     * makes updateHierarchyLevel reset the category to MIXED.
     */
    @OnClick({R.id.flFilterCancel, R.id.ibFilterCancel, R.id.ibFilterCancelIntegrated})
    public void onCancelClick(View view) {
        Log.d(TAG, "Cancel click");
        revertFilters();
        if (hierarchyLevel > 0) {
            hierarchyLevel--;
            updateHierarchyLevel();
        }
        logAction("Cancel click");
    }

    /**
     * Copies the applied filters into the current ones for the selected category, then re-sends
     * the types and power to the listener. Under MIXED nothing is copied, but the current types
     * and power are still dispatched.
     */
    private void revertFilters() {
        switch (selectedFilterCategory) {
            case AdjustType.PORTRAIT:
                currentPortraitFilter = new FilterItem(appliedPortraitFilter);
                break;
            case AdjustType.BACKGROUND:
                currentBackgroundFilter = new FilterItem(appliedBackgroundFilter);
                break;
            case AdjustType.BOTH:
                currentPortraitFilter = new FilterItem(appliedPortraitFilter);
                currentBackgroundFilter = new FilterItem(appliedBackgroundFilter);
                break;
        }
        markSelectedPreview();
        updateFilterControls();
        dispatchFilterChange(currentPortraitFilter.getType(), currentBackgroundFilter.getType());
        notifyPowerChanged();
    }

    /**
     * Commits with the category still selected, before the level change. At level 0 Apply only
     * logs.
     */
    @OnClick({R.id.flFilterApply, R.id.ibFilterApply, R.id.ibFilterApplyIntegrated})
    public void onApplyClick(View view) {
        applyCurrentFilters();
        if (hierarchyLevel > 0) {
            hierarchyLevel--;
            updateHierarchyLevel();
        }
        logAction("Apply click");
    }

    /**
     * PORTRAIT, BACKGROUND and BOTH commit the layers they edit. Under MIXED the applied filters
     * stay unchanged.
     */
    private void applyCurrentFilters() {
        // New FilterItem objects are built from the current ones, so later setPower calls on the
        // current items do not alter these applied objects.
        switch (selectedFilterCategory) {
            case AdjustType.PORTRAIT:
                appliedPortraitFilter = new FilterItem(currentPortraitFilter);
                break;
            case AdjustType.BACKGROUND:
                appliedBackgroundFilter = new FilterItem(currentBackgroundFilter);
                break;
            case AdjustType.BOTH:
                appliedPortraitFilter = new FilterItem(currentPortraitFilter);
                appliedBackgroundFilter = new FilterItem(currentBackgroundFilter);
                break;
        }
    }

    @OnClick(R.id.ibFilterSettings)
    public void onFilterSettingClick(View view) {
        Log.d(TAG, "FilterSetting click");
        // At level 0 the increment reaches 1, where updateHierarchyLevel hides this container
        // again. It stays visible only when the call reaches level 2.
        mBothFilterContainer.setVisibility(View.VISIBLE);
        hierarchyLevel++;
        updateHierarchyLevel();
        logAction("Custom filter button click");
    }

    @OnCheckedChanged({R.id.sFilterOn, R.id.sFilterOnIntegrated})
    public void onSwitchCheckedChange(CompoundButton buttonView, boolean isChecked) {
        if (listenToSwitch) {
            Log.d(TAG, "onSwitchCheckedChange cat: " + selectedFilterCategory + " isChecked: " + isChecked);
            // Under BOTH the flag also sets PORTRAIT and BACKGROUND. Under any other category BOTH
            // is recomputed from the two. For example, turning PORTRAIT off leaves BOTH false even
            // if BACKGROUND is on, and turning MIXED off changes only MIXED.
            categoryEnabled[selectedFilterCategory] = isChecked;
            if (selectedFilterCategory == AdjustType.BOTH) {
                categoryEnabled[AdjustType.PORTRAIT] = isChecked;
                categoryEnabled[AdjustType.BACKGROUND] = isChecked;
            } else
                categoryEnabled[AdjustType.BOTH] = categoryEnabled[AdjustType.PORTRAIT] &&
                        categoryEnabled[AdjustType.BACKGROUND];
            updateFilterControls();
            dispatchCategoryState(isChecked);
            logAction("Switch click");
        }
    }

    /**
     * Turning on re-sends the current type and power for the selected layer. Under BOTH and MIXED
     * both types and both powers are sent. Turning off sends NORMAL under the selected category
     * number, which is 2 or 3 for BOTH and MIXED.
     */
    private void dispatchCategoryState(boolean isChecked) {
        if (isChecked) {
            switch (selectedFilterCategory) {
                case AdjustType.PORTRAIT:
                    interactionListener.onFilterTypeChanged(AdjustType.PORTRAIT, currentPortraitFilter.getType());
                    interactionListener.onPowerChanged(AdjustType.PORTRAIT, currentPortraitFilter.getPower());
                    break;
                case AdjustType.BACKGROUND:
                    interactionListener.onFilterTypeChanged(AdjustType.BACKGROUND, currentBackgroundFilter.getType());
                    interactionListener.onPowerChanged(AdjustType.BACKGROUND, currentBackgroundFilter.getPower());
                    break;
                default:
                    interactionListener.onFiltersChanged(currentPortraitFilter.getType(), currentBackgroundFilter.getType());
                    interactionListener.onPowerChanged(AdjustType.PORTRAIT, currentPortraitFilter.getPower());
                    interactionListener.onPowerChanged(AdjustType.BACKGROUND, currentBackgroundFilter.getPower());
                    break;
            }
        } else {
            interactionListener.onFilterTypeChanged(selectedFilterCategory, FilterType.NORMAL);
        }
    }

    @OnClick({R.id.flFilterBothContainer, R.id.flFilterBackgroundContainer, R.id.flFilterPortraitContainer})
    public void onCategoryChangeClick(View view) {
        // The ids are the three containers bound to this handler. Any other id falls back to BOTH.
        switch (view.getId()) {
            case R.id.flFilterPortraitContainer:
                selectedFilterCategory = AdjustType.PORTRAIT;
                logAction("Portrait click");
                break;
            case R.id.flFilterBackgroundContainer:
                selectedFilterCategory = AdjustType.BACKGROUND;
                logAction("Background click");
                break;
            case R.id.flFilterBothContainer:
                selectedFilterCategory = AdjustType.BOTH;
                logAction("Both click");
                break;
            default:
                selectedFilterCategory = AdjustType.BOTH;
        }
        // The category is refreshed before any level change. At level 0 the step to level 1 does
        // not reset it, while updateHierarchyLevel at level 0 would force MIXED.
        refreshCategory(selectedFilterCategory);
        if (hierarchyLevel == 0) {
            hierarchyLevel++;
            updateHierarchyLevel();
        }
    }


    /**
     * Under BOTH the same power goes to both layers. Under MIXED nothing is stored, but the
     * listener is still told the portrait power.
     */
    private void applyPower(int power) {
        switch (selectedFilterCategory) {
            case AdjustType.PORTRAIT:
                currentPortraitFilter.setPower(power);
                break;
            case AdjustType.BACKGROUND:
                currentBackgroundFilter.setPower(power);
                break;
            case AdjustType.BOTH:
                currentPortraitFilter.setPower(power);
                currentBackgroundFilter.setPower(power);
                break;
        }
        updateFilterControls();
        notifyPowerChanged();
    }

    private void updateFilterControls() {
        // setChecked fires the checked-change listeners, and this guard keeps
        // onSwitchCheckedChange from re-dispatching the state it is only displaying.
        listenToSwitch = false;
        mFilterOnIntegrated.setChecked(categoryEnabled[selectedFilterCategory]);
        mFilterOn.setChecked(categoryEnabled[selectedFilterCategory]);
        listenToSwitch = true;
        // A negative power hides both bars and leaves their progress as it was. setProgress
        // reports fromUser false, so powerChangeListener does not call applyPower back.
        int filterPowerValue = getFilterItem(selectedFilterCategory).getPower();
        if (filterPowerValue >= 0) {
            mFilterPower.setVisibility(View.VISIBLE);
            mFilterPowerIntegrated.setVisibility(View.VISIBLE);
            mFilterPower.setProgress(filterPowerValue);
            mFilterPowerIntegrated.setProgress(filterPowerValue);
        } else {
            mFilterPower.setVisibility(View.INVISIBLE);
            mFilterPowerIntegrated.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Level 0 forces MIXED and refreshes the presets. Level 1 switches to the complex power tab,
     * and level 2 shows the previews with the confirm tab. Any other value changes nothing.
     */
    private void updateHierarchyLevel() {
        Log.d(TAG, "updateHierarchyLevel current level: " + hierarchyLevel);
        switch (hierarchyLevel) {
            case 0:
                mBothFilterContainer.setVisibility(View.GONE);
                selectedFilterCategory = AdjustType.MIXED;
                showPreviewWithSetting();
                refreshCategory(selectedFilterCategory);
                break;
            case 1:
                mBothFilterContainer.setVisibility(View.GONE);
                showComplexPowerTab();
                break;
            case 2:
                mBothFilterContainer.setVisibility(View.VISIBLE);
                showPreviewWithSetting();
                break;
        }
    }

    private void showComplexPowerTab() {
        mFilterComplexPowerTabContainer.setVisibility(View.VISIBLE);
        mFilterPreviewWithSettingContainer.setVisibility(View.GONE);
    }

    /**
     * The confirm tab follows the visibility of mBothFilterContainer. When that container is
     * visible, at level 2, the custom-background group is hidden and the preview area turns black.
     * Otherwise the group shows on the selected-background colour.
     */
    private void showPreviewWithSetting() {
        mFilterComplexPowerTabContainer.setVisibility(View.GONE);
        mFilterPreviewWithSettingContainer.setVisibility(View.VISIBLE);
        mFiltersPowerTabWithConfirmContainer.setVisibility(mBothFilterContainer.getVisibility());
        if (mBothFilterContainer.getVisibility() == View.VISIBLE) {
            mCustomBGGroupContainer.setVisibility(View.GONE);
            mPreviewGroupContainer.setBackgroundColor(getResources().getColor(R.color.black_color));
        } else {
            mCustomBGGroupContainer.setVisibility(View.VISIBLE);
            mPreviewGroupContainer.setBackgroundColor(getResources()
                    .getColor(R.color.background_color_selected));
        }
    }

    /**
     * The caller's bitmap is recycled after scaling to 256 by 256, so the caller must not use it
     * afterwards. The views and previewGenerator must exist, so this can only run after
     * onViewCreated.
     */
    public void setFirstFrameBitmap(Bitmap bitmap) {
        Log.d(TAG, "setFirstFrameBitmap: " + bitmap);
        Bitmap previewImage = Bitmap.createScaledBitmap(bitmap, 256, 256, true);
        bitmap.recycle();
        previewGenerator.setFrame(previewImage);
        setupPreviews();
    }

    /**
     * The mask is decompressed and resized to 100 by 100 into the same Mat before it goes to the
     * generator. If this comes before setFirstFrameBitmap, the loop finds no items and the refresh
     * finds no adapter.
     */
    public void setFirstFrameMask(CompressedMaskModel maskModel) {
        Mat firstFrameMask = MaskHelper.decompressMask(maskModel.getCompressedBytes(), true);
        // resized in place
        opencv_imgproc.resize(firstFrameMask, firstFrameMask, new Size(100, 100));
        Log.d(TAG, "setFirstFrameMask: resizedMat: " + firstFrameMask.cols() + " " +
                firstFrameMask.rows());
        previewGenerator.setMask(firstFrameMask);
        for (FilterPreviewItem preview : previewItems)
            preview.applyChanges();
        refreshPreviews();
    }

    private void refreshPreviews() {
        if (filterPreviewAdapter != null)
            filterPreviewAdapter.notifyDataSetChanged();
    }

    /**
     * Only BACKGROUND maps to the background item. PORTRAIT, BOTH and MIXED all show and report
     * the portrait item's power.
     */
    private FilterItem getFilterItem(int filterCategory) {
        return filterCategory == AdjustType.BACKGROUND ? currentBackgroundFilter : currentPortraitFilter;
    }


    /**
     * Forgets the selected custom background, turns it off both for the listener and in the
     * preview generator, then re-renders every preview.
     */
    private void selectNoCustomBackground() {
        Log.d(TAG, "noCustomBGClick: ");
        customBGActive = false;
        selectedCustomBGIndex = -1;
        selectedCustomBG = null;
        // The listener is told before the generator switches off the custom background and
        // re-renders the previews.
        interactionListener.onCustomBackgroundCleared();
        if (customBGAdapter != null)
            customBGAdapter.clearSelection();
        previewGenerator.setUseCustomBackground(false);
        for (FilterPreviewItem preview : previewItems)
            preview.applyChanges();
        refreshPreviews();
    }

    @OnClick(R.id.llUploadContainer)
    public void onUploadClick(View view) {
        // Only asks the host. The resulting image comes back through setCustomBGPreviewImage.
        interactionListener.onUploadRequested();
    }

    /**
     * Builds the background list from the JSON file and wires its adapter. Then it reselects the
     * background at a restored index, which may start a download again.
     */
    private void initCustomBackgrounds() {
        loadCustomBackgrounds();
        customBGAdapter = new CustomBGAdapter(getActivity(), customBGItems,
                new SelectableAdapter.OnItemClickListener<CustomBGItem>() {
                    @Override
                    public void onItemClick(CustomBGItem item, int position) {
                        // Clicks are ignored while the UI is disabled, and a tap on the
                        // already-selected item does nothing.
                        if (uiEnabled && position !=
                                customBGAdapter.getSelectedPosition()) {
                            Log.d(TAG, "BGItemList onClick pos " + position);
                            selectCustomBackground(item, position);
                        }
                    }
                });
        mCustomBGRecyclerView.setHasFixedSize(true);
        mCustomBGRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        mCustomBGRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mCustomBGRecyclerView.setAdapter(customBGAdapter);
        if (selectedCustomBGIndex != -1)
            selectCustomBackground(customBGItems.get(selectedCustomBGIndex), selectedCustomBGIndex);
    }

    private void loadCustomBackgrounds() {
        customBGItems = readCustomBackgroundList();
    }

    /**
     * Reads photo_backgrounds.json or video_backgrounds.json by media mode and parses it into
     * photo or video items. Empty content yields an empty list.
     */
    private ArrayList<CustomBGItem> readCustomBackgroundList() {
        String result = Utils.readFileAsString(getActivity(), getBackgroundJsonName());
        ArrayList<CustomBGItem> customBGItems = new ArrayList<>();
        if (!TextUtils.isEmpty(result)) {
            Gson gson = new Gson();
            Type type;
            if (SelectedMediaTypeHelper.isPhotoSelected())
                type = new TypeToken<ArrayList<CustomBGPhotoItem>>() {}.getType();
            else
                type = new TypeToken<ArrayList<CustomBGVideoItem>>() {}.getType();
            customBGItems = gson.fromJson(result, type);
        }
        return customBGItems;
    }

    private String getBackgroundJsonName() {
        return SelectedMediaTypeHelper.isPhotoSelected() ? "photo_backgrounds.json" :
                "video_backgrounds.json";
    }

    /**
     * Called by the host rather than by the framework. After 10 ms both adapters rebind whatever
     * exists by then.
     */
    public void onWindowFocusChanged() {
        Log.d(TAG, "onWindowsFocusChanged");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onWindowsFocusChanged delayed");
                if (customBGAdapter != null)
                    customBGAdapter.notifyDataSetChanged();
                if (filterPreviewAdapter != null)
                    filterPreviewAdapter.notifyDataSetChanged();
            }
        }, 10);
    }

    /**
     * Marks the item selected right away. An item that needs downloading, and is not already
     * downloading, is flagged, redrawn and queued as a DownloadBackgroundJob with its position,
     * and its result arrives in onEvent. A local item goes to the listener at once. An item still
     * downloading waits for onEvent.
     */
    private void selectCustomBackground(CustomBGItem item, int position) {
        selectedCustomBG = item;
        selectedCustomBGIndex = position;
        markCustomBackgroundSelected(position);
        if(item.needToDownload(getActivity())) {
            if(!item.isDownloading()) {
                item.setDownloading(true);
                customBGAdapter.setItem(item, position);
                SoloApp.getInstance().getJobManager().addJob(new DownloadBackgroundJob(item, position));
            }
        }
        else {
            if(!item.isDownloading()) {
                interactionListener.onCustomBackgroundChosen(item);
            }
        }

    }

    /**
     * Clears only the list highlight. selectedCustomBG, selectedCustomBGIndex and customBGActive
     * keep their values, and the adapter must already exist.
     */
    public void deselectCustomBackground() {
        Log.d(TAG, "deselectBGItem: ");
        customBGAdapter.clearSelection();
    }

    private void markCustomBackgroundSelected(int position) {
        customBGAdapter.selectPosition(position, false);
        customBGActive = true;
    }

    /**
     * Turns the custom background on in the generator and re-renders every preview with it.
     */
    public void setCustomBGPreviewImage(Bitmap bitmap) {
        Log.d(TAG, "setCustomBGPreviewImage " + bitmap);
        customBGActive = true;
        previewGenerator.setCustomBackground(bitmap);
        previewGenerator.setUseCustomBackground(true);
        for (FilterPreviewItem preview : previewItems)
            preview.applyChanges();
        refreshPreviews();
    }

    /**
     * The host must be a FiltersActivity, or the cast fails.
     */
    public void logAction(String action) {
        ((FiltersActivity) getActivity()).trackEvent(action);
    }

    /**
     * Both names come from the current filters, which may not have been applied yet.
     */
    public String getPortraitFilterName() {
        return FilterManager.getFilterName(currentPortraitFilter.getType());
    }

    public String getBackgroundFilterName() {
        return FilterManager.getFilterName(currentBackgroundFilter.getType());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BackgroundDownloadedEvent event) {
        CustomBGItem receivedItem = event.getItem();
        // The downloaded item replaces the one at the position the job carried.
        customBGAdapter.replaceItem(receivedItem, event.getPosition());
        if(event.isError())
            Toast.makeText(getActivity(), R.string.error_downloading, Toast.LENGTH_SHORT).show();
        else {
            // Only the background still selected reaches the listener. If the user picked another
            // item during the download, this item just updates its row.
            if(receivedItem.equals(selectedCustomBG))
                interactionListener.onCustomBackgroundChosen(receivedItem);
        }

    }

    private ArrayList<FilterPreviewItem> previewItems;

    /**
     * Handles taps on filter previews. A tap is ignored while the UI is disabled or when it hits
     * the selected position. Otherwise it selects the preview, rebuilds the current filters from
     * the preview's types and dispatches them to the listener.
     */
    private SelectableAdapter.OnItemClickListener filterPreviewClickListener
            = new SelectableAdapter.OnItemClickListener<FilterPreviewItem>() {
        @Override
        public void onItemClick(FilterPreviewItem item, int position) {
            if (uiEnabled && position !=
                    filterPreviewAdapter.getSelectedPosition()) {
                Log.d(TAG, "on ItemClick item : " + item);
                filterPreviewAdapter.selectPosition(position, false);
                Log.d(TAG, "FilterPreviewItem onClick pos " + position);
                changeFilter(item.getPortraitFilterType(), item.getBackgroundFilterType());
                dispatchFilterChange(item.getPortraitFilterType(), item.getBackgroundFilterType());
                if (selectedFilterCategory == AdjustType.MIXED)
                    logAction("Preset click");
                else
                    logAction("Filter click");
                // Picking the NORMAL/NORMAL preview also drops an active custom background. For
                // example, the first preset under MIXED does this.
                if (item.getPortraitFilterType() == FilterType.NORMAL &&
                        item.getBackgroundFilterType() == FilterType.NORMAL &&
                        customBGActive)
                    selectNoCustomBackground();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener powerChangeListener
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only drags by the user change the power. setProgress calls from updateFilterControls
            // arrive with fromUser false and are ignored.
            if (fromUser)
                applyPower(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
}
