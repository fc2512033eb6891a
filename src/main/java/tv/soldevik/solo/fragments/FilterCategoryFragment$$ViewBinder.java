/*
 * Connects each view of the inflated filter layout to the matching field of a
 * FilterCategoryFragment and sends its click and checked-change events to the fragment's handler
 * methods. bind looks up every view by id in source through the given finder, assigns it to the
 * field, and attaches listeners that capture target. unbind only sets the same fields back to
 * null. The fragment calls ButterKnife.bind from onCreateView, so every field is set before
 * onViewCreated reads any of them.
 */
package tv.soldevik.solo.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.ioijie.solo.R;

/**
 * The fields are written directly on target, so they must stay non-private in
 * FilterCategoryFragment. The type parameter also accepts subclasses of the fragment.
 */
public class FilterCategoryFragment$$ViewBinder<T extends FilterCategoryFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, so a layout that lacks one of these ids makes bind fail at
   * the first one missing. The quoted description names the field and method for that failure
   * message. One local view is reused for all lookups, so each listener is attached before view is
   * reassigned.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The three category containers share onCategoryChangeClick. The fragment tells them apart by
    // the id of the clicked view, which arrives as p0.
    view = finder.findRequiredView(source, R.id.flFilterBackgroundContainer, "field 'mBackgroundFilterContainer' and method 'onCategoryChangeClick'");
    target.mBackgroundFilterContainer = finder.castView(view, R.id.flFilterBackgroundContainer, "field 'mBackgroundFilterContainer'");
    // DebouncingOnClickListener forwards the click through doClick. It drops any debounced click
    // that arrives before the re-enable it posts to the main thread has run, so a quick double tap
    // runs a handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCategoryChangeClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.flFilterPortraitContainer, "field 'mPortraitFilterContainer' and method 'onCategoryChangeClick'");
    target.mPortraitFilterContainer = finder.castView(view, R.id.flFilterPortraitContainer, "field 'mPortraitFilterContainer'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCategoryChangeClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.flFilterBothContainer, "field 'mBothFilterContainer' and method 'onCategoryChangeClick'");
    target.mBothFilterContainer = finder.castView(view, R.id.flFilterBothContainer, "field 'mBothFilterContainer'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCategoryChangeClick(p0);
      }
    });
    // The radio buttons are bound as fields only. Category choice goes through the containers
    // above, and the fragment sets the buttons' checked state itself in updateCategoryButtons.
    view = finder.findRequiredView(source, R.id.rbFilterBackground, "field 'mBackgroundFilterButton'");
    target.mBackgroundFilterButton = finder.castView(view, R.id.rbFilterBackground, "field 'mBackgroundFilterButton'");
    view = finder.findRequiredView(source, R.id.rbFilterPortrait, "field 'mPortraitFilterButton'");
    target.mPortraitFilterButton = finder.castView(view, R.id.rbFilterPortrait, "field 'mPortraitFilterButton'");
    view = finder.findRequiredView(source, R.id.rbFilterBoth, "field 'mBothFilterButton'");
    target.mBothFilterButton = finder.castView(view, R.id.rbFilterBoth, "field 'mBothFilterButton'");
    view = finder.findRequiredView(source, R.id.llFilterPreviewWithSetting, "field 'mFilterPreviewWithSettingContainer'");
    target.mFilterPreviewWithSettingContainer = finder.castView(view, R.id.llFilterPreviewWithSetting, "field 'mFilterPreviewWithSettingContainer'");
    view = finder.findRequiredView(source, R.id.llPreviewGroupContainer, "field 'mPreviewGroupContainer'");
    target.mPreviewGroupContainer = finder.castView(view, R.id.llPreviewGroupContainer, "field 'mPreviewGroupContainer'");
    view = finder.findRequiredView(source, R.id.llFilterPowerTabWithConfirm, "field 'mFiltersPowerTabWithConfirmContainer'");
    target.mFiltersPowerTabWithConfirmContainer = finder.castView(view, R.id.llFilterPowerTabWithConfirm, "field 'mFiltersPowerTabWithConfirmContainer'");
    // The cast requires this view to be a CompoundButton. Both switches go to
    // onSwitchCheckedChange, with p0 the switch and p1 its new state. That includes changes the
    // fragment makes itself, which it screens out with listenToSwitch.
    view = finder.findRequiredView(source, R.id.sFilterOnIntegrated, "field 'mFilterOnIntegrated' and method 'onSwitchCheckedChange'");
    target.mFilterOnIntegrated = finder.castView(view, R.id.sFilterOnIntegrated, "field 'mFilterOnIntegrated'");
    ((android.widget.CompoundButton) view).setOnCheckedChangeListener(
      new android.widget.CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          android.widget.CompoundButton p0,
          boolean p1
        ) {
          target.onSwitchCheckedChange(p0, p1);
        }
      });
    // The seek bars get no listener here. The fragment attaches powerChangeListener to both in
    // setSeekBarListeners.
    view = finder.findRequiredView(source, R.id.sbFilterPowerIntegrated, "field 'mFilterPowerIntegrated'");
    target.mFilterPowerIntegrated = finder.castView(view, R.id.sbFilterPowerIntegrated, "field 'mFilterPowerIntegrated'");
    view = finder.findRequiredView(source, R.id.llCustomBGGroupContainer, "field 'mCustomBGGroupContainer'");
    target.mCustomBGGroupContainer = finder.castView(view, R.id.llCustomBGGroupContainer, "field 'mCustomBGGroupContainer'");
    view = finder.findRequiredView(source, R.id.llFilterComplexPowerTab, "field 'mFilterComplexPowerTabContainer'");
    target.mFilterComplexPowerTabContainer = finder.castView(view, R.id.llFilterComplexPowerTab, "field 'mFilterComplexPowerTabContainer'");
    view = finder.findRequiredView(source, R.id.sFilterOn, "field 'mFilterOn' and method 'onSwitchCheckedChange'");
    target.mFilterOn = finder.castView(view, R.id.sFilterOn, "field 'mFilterOn'");
    ((android.widget.CompoundButton) view).setOnCheckedChangeListener(
      new android.widget.CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          android.widget.CompoundButton p0,
          boolean p1
        ) {
          target.onSwitchCheckedChange(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.sbFilterPower, "field 'mFilterPower'");
    target.mFilterPower = finder.castView(view, R.id.sbFilterPower, "field 'mFilterPower'");
    view = finder.findRequiredView(source, R.id.rvCustomBGList, "field 'mCustomBGRecyclerView'");
    target.mCustomBGRecyclerView = finder.castView(view, R.id.rvCustomBGList, "field 'mCustomBGRecyclerView'");
    view = finder.findRequiredView(source, R.id.rvFiltersPreviewRecyclerView, "field 'mFilterPreviewRecyclerView'");
    target.mFilterPreviewRecyclerView = finder.castView(view, R.id.rvFiltersPreviewRecyclerView, "field 'mFilterPreviewRecyclerView'");
    view = finder.findRequiredView(source, R.id.ivUpload, "field 'mUploadImageView'");
    target.mUploadImageView = finder.castView(view, R.id.ivUpload, "field 'mUploadImageView'");
    // The three cancel views are looked up for their click only. No field keeps them.
    view = finder.findRequiredView(source, R.id.flFilterCancel, "method 'onCancelClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancelClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ibFilterCancel, "method 'onCancelClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancelClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ibFilterCancelIntegrated, "method 'onCancelClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancelClick(p0);
      }
    });
    // Like cancel, the three apply views share one handler and keep no field.
    view = finder.findRequiredView(source, R.id.flFilterApply, "method 'onApplyClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onApplyClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ibFilterApply, "method 'onApplyClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onApplyClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ibFilterApplyIntegrated, "method 'onApplyClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onApplyClick(p0);
      }
    });
    // Opens the next panel level through onFilterSettingClick.
    view = finder.findRequiredView(source, R.id.ibFilterSettings, "method 'onFilterSettingClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFilterSettingClick(p0);
      }
    });
    // The whole upload container takes the click, not just the mUploadImageView inside it.
    view = finder.findRequiredView(source, R.id.llUploadContainer, "method 'onUploadClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUploadClick(p0);
      }
    });
  }

  /**
   * Only the fields are cleared. The listeners set in bind stay on their views and keep target
   * referenced for as long as those views exist.
   */
  @Override public void unbind(T target) {
    target.mBackgroundFilterContainer = null;
    target.mPortraitFilterContainer = null;
    target.mBothFilterContainer = null;
    target.mBackgroundFilterButton = null;
    target.mPortraitFilterButton = null;
    target.mBothFilterButton = null;
    target.mFilterPreviewWithSettingContainer = null;
    target.mPreviewGroupContainer = null;
    target.mFiltersPowerTabWithConfirmContainer = null;
    target.mFilterOnIntegrated = null;
    target.mFilterPowerIntegrated = null;
    target.mCustomBGGroupContainer = null;
    target.mFilterComplexPowerTabContainer = null;
    target.mFilterOn = null;
    target.mFilterPower = null;
    target.mCustomBGRecyclerView = null;
    target.mFilterPreviewRecyclerView = null;
    target.mUploadImageView = null;
  }
}
