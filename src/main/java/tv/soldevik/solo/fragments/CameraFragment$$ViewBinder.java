/*
 * Connects a CameraFragment to its inflated layout. bind looks up each required view by resource
 * id, casts it into the matching fragment field, and attaches listeners that forward clicks or
 * touches to fragment methods; unbind clears the same fields. The description string passed with
 * each lookup names the field and method, so a missing or wrongly typed view fails with an error
 * naming what was being bound. bind must run before the fragment touches any bound field, and
 * after unbind those fields are null again.
 */
package tv.soldevik.solo.fragments;

import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.ioijie.solo.R;

/**
 * Generic in T so one binder serves CameraFragment and its subclasses; fields are assigned
 * directly, so each bound field must be visible from this package.
 */
public class CameraFragment$$ViewBinder<T extends CameraFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One view variable is reused for every lookup; each listener captures the final target rather
    // than this variable, so reassigning it does not change listeners already attached.
    View view;
    view = finder.findRequiredView(source, R.id.tlVideoPhotoTabs, "field 'mVideoPhotoTabs'");
    target.mVideoPhotoTabs = finder.castView(view, R.id.tlVideoPhotoTabs, "field 'mVideoPhotoTabs'");
    view = finder.findRequiredView(source, R.id.btnBack, "field 'mCloseButton' and method 'onCloseClick'");
    target.mCloseButton = finder.castView(view, R.id.btnBack, "field 'mCloseButton'");
    // Clicks pass through ButterKnife's debouncing listener, which drops repeat clicks arriving in
    // quick succession, before reaching the fragment method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btnNext, "field 'mNextButton' and method 'onNextClick'");
    target.mNextButton = finder.castView(view, R.id.btnNext, "field 'mNextButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ivCountTimer, "field 'mCountImageView'");
    target.mCountImageView = finder.castView(view, R.id.ivCountTimer, "field 'mCountImageView'");
    view = finder.findRequiredView(source, R.id.llCameraSettingsContainer, "field 'mCameraSettingsContainer'");
    target.mCameraSettingsContainer = finder.castView(view, R.id.llCameraSettingsContainer, "field 'mCameraSettingsContainer'");
    view = finder.findRequiredView(source, R.id.ibImportButton, "field 'mImportButton' and method 'onImportClick'");
    target.mImportButton = finder.castView(view, R.id.ibImportButton, "field 'mImportButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onImportClick takes no arguments, so the clicked view is dropped here.
        target.onImportClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ibTimerButton, "field 'mTimerButton' and method 'initTimer'");
    target.mTimerButton = finder.castView(view, R.id.ibTimerButton, "field 'mTimerButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // initTimer also takes no view; the timer button only triggers the countdown.
        target.initTimer();
      }
    });
    view = finder.findRequiredView(source, R.id.flTabContainer, "field 'mTabsContainer'");
    target.mTabsContainer = finder.castView(view, R.id.flTabContainer, "field 'mTabsContainer'");
    view = finder.findRequiredView(source, R.id.flSoundContainer, "field 'mSoundContainer'");
    target.mSoundContainer = finder.castView(view, R.id.flSoundContainer, "field 'mSoundContainer'");
    view = finder.findRequiredView(source, R.id.ll_sound_pick_container, "field 'mPickSoundContainer'");
    target.mPickSoundContainer = finder.castView(view, R.id.ll_sound_pick_container, "field 'mPickSoundContainer'");
    view = finder.findRequiredView(source, R.id.ivChangeCamera, "field 'mConfigChangeCamera' and method 'onClickConfigChangeCamera'");
    target.mConfigChangeCamera = finder.castView(view, R.id.ivChangeCamera, "field 'mConfigChangeCamera'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickConfigChangeCamera(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ivFlashMode, "field 'mConfigFlashMode' and method 'onClickConfigFlashMode'");
    target.mConfigFlashMode = finder.castView(view, R.id.ivFlashMode, "field 'mConfigFlashMode'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickConfigFlashMode(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ivShowLastFrame, "field 'mConfigLastFrame' and method 'onClickConfigShowLastFrame'");
    target.mConfigLastFrame = finder.castView(view, R.id.ivShowLastFrame, "field 'mConfigLastFrame'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickConfigShowLastFrame(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ivLastFrame, "field 'mLastFrameImageView'");
    target.mLastFrameImageView = finder.castView(view, R.id.ivLastFrame, "field 'mLastFrameImageView'");
    view = finder.findRequiredView(source, R.id.ibRecord, "field 'mRecordingButton' and method 'onRecordTouch'");
    target.mRecordingButton = finder.castView(view, R.id.ibRecord, "field 'mRecordingButton'");
    // The record button uses a plain touch listener rather than a click listener because the
    // fragment needs both the press and the release; the boolean it returns decides whether the
    // touch is consumed.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onRecordTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.cameraView, "field 'mCameraView'");
    target.mCameraView = finder.castView(view, R.id.cameraView, "field 'mCameraView'");
    view = finder.findRequiredView(source, R.id.pbRecordProgress, "field 'mRecordProgressBar'");
    target.mRecordProgressBar = finder.castView(view, R.id.pbRecordProgress, "field 'mRecordProgressBar'");
  }

  @Override
  public void unbind(T target) {
    target.mVideoPhotoTabs = null;
    target.mCloseButton = null;
    target.mNextButton = null;
    target.mCountImageView = null;
    target.mCameraSettingsContainer = null;
    target.mImportButton = null;
    target.mTimerButton = null;
    target.mTabsContainer = null;
    target.mSoundContainer = null;
    target.mPickSoundContainer = null;
    target.mConfigChangeCamera = null;
    target.mConfigFlashMode = null;
    target.mConfigLastFrame = null;
    target.mLastFrameImageView = null;
    target.mRecordingButton = null;
    target.mCameraView = null;
    target.mRecordProgressBar = null;
  }
}
