/*
 * Binds PageImageFragment's phone picture, page icon and description text views by id from its
 * layout, failing if any id is missing.
 */
package tv.soldevik.solo.fragments.intro;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;

public class PageImageFragment$$ViewBinder<T extends PageImageFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivPagePhonePicture, "field 'mPhonePicture'");
    target.mPhonePicture = finder.castView(view, R.id.ivPagePhonePicture, "field 'mPhonePicture'");
    view = finder.findRequiredView(source, R.id.ivPageIcon, "field 'mPageIcon'");
    target.mPageIcon = finder.castView(view, R.id.ivPageIcon, "field 'mPageIcon'");
    view = finder.findRequiredView(source, R.id.tvPageDescription, "field 'mPageDescriptionText'");
    target.mPageDescriptionText = finder.castView(view, R.id.tvPageDescription, "field 'mPageDescriptionText'");
  }

  /**
   * Clears the three references so the fragment keeps no views once its view is torn down.
   */
  @Override public void unbind(T target) {
    target.mPhonePicture = null;
    target.mPageIcon = null;
    target.mPageDescriptionText = null;
  }
}
