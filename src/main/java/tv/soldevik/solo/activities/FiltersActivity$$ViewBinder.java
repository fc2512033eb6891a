/*
 * Binds the filter screen's layout views into FiltersActivity's fields and wires its two toolbar
 * click handlers, then releases those fields on unbind. bind looks up each id in the source with
 * findRequiredView and casts it to the field's type. For the next and back buttons it also
 * attaches a click listener that forwards to the activity. unbind nulls the same nine references
 * that bind set.
 */
package tv.soldevik.solo.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.ioijie.solo.R;

public class FiltersActivity$$ViewBinder<T extends FiltersActivity> implements ButterKnife.ViewBinder<T> {
	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		// One local is reused for every lookup; after each castView it still holds the view just
		// found, so the click listeners are set on that same view.
		View view;
		// findRequiredView fails when the id is absent from the source, and the quoted text names
		// the field, plus the handler where there is one, for that error.
		view = finder.findRequiredView(source, R.id.pbCircleVideoProgress, "field 'mVideoProgress'");
		target.mVideoProgress = finder.castView(view, R.id.pbCircleVideoProgress, "field 'mVideoProgress'");
		view = finder.findRequiredView(source, R.id.flGifContainer, "field 'mGifContainer'");
		target.mGifContainer = finder.castView(view, R.id.flGifContainer, "field 'mGifContainer'");
		view = finder.findRequiredView(source, R.id.btnToolbarNext, "field 'mNextButton' and method 'onNextClick'");
		target.mNextButton = finder.castView(view, R.id.btnToolbarNext, "field 'mNextButton'");
		// ButterKnife's debouncing listener filters out rapid repeat taps before passing the
		// clicked view on to onNextClick.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(final View p0) {
				target.onNextClick(p0);
			}
		});
		view = finder.findRequiredView(source, R.id.ibToolbarBack, "field 'mBackToolbarButton' and method 'onBackButtonClick'");
		target.mBackToolbarButton = finder.castView(view, R.id.ibToolbarBack, "field 'mBackToolbarButton'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(final View p0) {
				// The back handler takes no argument, so the clicked view is not passed on.
				target.onBackButtonClick();
			}
		});
		view = finder.findRequiredView(source, R.id.ibPlayPause, "field 'mPlayPauseButton'");
		target.mPlayPauseButton = finder.castView(view, R.id.ibPlayPause, "field 'mPlayPauseButton'");
		view = finder.findRequiredView(source, R.id.ll_sound_pick_container, "field 'mPickSoundContainer'");
		target.mPickSoundContainer = finder.castView(view, R.id.ll_sound_pick_container, "field 'mPickSoundContainer'");
		view = finder.findRequiredView(source, R.id.tvMaskProgress, "field 'mMaskProgressText'");
		target.mMaskProgressText = finder.castView(view, R.id.tvMaskProgress, "field 'mMaskProgressText'");
		view = finder.findRequiredView(source, R.id.pbMaskProgress, "field 'mMaskProgressBar'");
		target.mMaskProgressBar = finder.castView(view, R.id.pbMaskProgress, "field 'mMaskProgressBar'");
		view = finder.findRequiredView(source, R.id.flProgressContainer, "field 'mProgressContainer'");
		target.mProgressContainer = finder.castView(view, R.id.flProgressContainer, "field 'mProgressContainer'");
	}

	@Override
	public void unbind(final T target) {
		// These are the same fields bind assigned, so after unbind the activity keeps no reference
		// to the views.
		target.mVideoProgress = null;
		target.mGifContainer = null;
		target.mNextButton = null;
		target.mBackToolbarButton = null;
		target.mPlayPauseButton = null;
		target.mPickSoundContainer = null;
		target.mMaskProgressText = null;
		target.mMaskProgressBar = null;
		target.mProgressContainer = null;
	}
}
