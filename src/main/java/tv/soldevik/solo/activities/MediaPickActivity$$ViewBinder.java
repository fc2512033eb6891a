/*
 * Connects the activity's layout to its fields and click handlers. bind looks up each required
 * view by id in source, casts it to the field's type and stores it on target. The Done and Cancel
 * buttons also get debounced click listeners that call onDoneClick and onCancelClick. unbind sets
 * every bound field back to null, so bind must run again before the views are used.
 */
package tv.soldevik.solo.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.view.TrimVideoView;

public class MediaPickActivity$$ViewBinder<T extends MediaPickActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error that quotes the description string when the id is
    // absent, so a layout without any of these ids cannot be bound.
    view = finder.findRequiredView(source, R.id.rlMediaPickActivityRoot, "field 'mRootView'");
    target.mRootView = view;
    view = finder.findRequiredView(source, R.id.rvMediaItemsList, "field 'mMediaItemsRecyclerView'");
    target.mMediaItemsRecyclerView = finder.castView(view, R.id.rvMediaItemsList, "field 'mMediaItemsRecyclerView'");
    view = finder.findRequiredView(source, R.id.tvNoMediaItems, "field 'mNoItemsTextView'");
    target.mNoItemsTextView = finder.castView(view, R.id.tvNoMediaItems, "field 'mNoItemsTextView'");
    view = finder.findRequiredView(source, R.id.vTrimVideoView, "field 'mTrimVideoView'");
    target.mTrimVideoView = finder.castView(view, R.id.vTrimVideoView, "field 'mTrimVideoView'");
    view = finder.findRequiredView(source, R.id.tvControlPhotoTitle, "field 'mPhotoTitleTextView'");
    target.mPhotoTitleTextView = finder.castView(view, R.id.tvControlPhotoTitle, "field 'mPhotoTitleTextView'");
    view = finder.findRequiredView(source, R.id.tvControlVideoTitle, "field 'mVideoTitleTextView'");
    target.mVideoTitleTextView = finder.castView(view, R.id.tvControlVideoTitle, "field 'mVideoTitleTextView'");
    view = finder.findRequiredView(source, R.id.flPreviewContainer, "field 'mPreviewContainer'");
    target.mPreviewContainer = finder.castView(view, R.id.flPreviewContainer, "field 'mPreviewContainer'");
    // The same view is used twice here: it is cast into mDoneButton and it also receives the click
    // listener.
    view = finder.findRequiredView(source, R.id.ibMediaPickDone, "field 'mDoneButton' and method 'onDoneClick'");
    target.mDoneButton = finder.castView(view, R.id.ibMediaPickDone, "field 'mDoneButton'");
    // DebouncingOnClickListener drops further clicks on debounced views until the current click
    // has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onDoneClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ibMediaPickCancel, "field 'mCancelButton' and method 'onCancelClick'");
    target.mCancelButton = finder.castView(view, R.id.ibMediaPickCancel, "field 'mCancelButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onCancelClick();
      }
    });
  }

  /**
   * Only fields are cleared here; the click listeners stay on the views.
   */
  @Override public void unbind(T target) {
    target.mRootView = null;
    target.mMediaItemsRecyclerView = null;
    target.mNoItemsTextView = null;
    target.mTrimVideoView = null;
    target.mPhotoTitleTextView = null;
    target.mVideoTitleTextView = null;
    target.mPreviewContainer = null;
    target.mDoneButton = null;
    target.mCancelButton = null;
  }
}
