/*
 * Binds FeedbackFragment's email and feedback text fields from its inflated layout. bind finds
 * each required view by id and casts it into the matching field, and unbind sets both fields back
 * to null.
 */
package tv.soldevik.solo.fragments.settings;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;

public class FeedbackFragment$$ViewBinder<T extends FeedbackFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etUserEmail, "field 'mUserEmailEditText'");
    target.mUserEmailEditText = finder.castView(view, R.id.etUserEmail, "field 'mUserEmailEditText'");
    view = finder.findRequiredView(source, R.id.etUserFeedback, "field 'mUserFeedbackEditText'");
    target.mUserFeedbackEditText = finder.castView(view, R.id.etUserFeedback, "field 'mUserFeedbackEditText'");
  }

  @Override public void unbind(T target) {
    target.mUserEmailEditText = null;
    target.mUserFeedbackEditText = null;
  }
}
