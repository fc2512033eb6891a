/*
 * Binds the WebView that WebPageFragment displays from its layout. unbind clears the field again.
 */
package tv.soldevik.solo.fragments.settings;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;

public class WebPageFragment$$ViewBinder<T extends WebPageFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webPageView, "field 'webView'");
    target.webView = finder.castView(view, R.id.webPageView, "field 'webView'");
  }

  @Override public void unbind(T target) {
    target.webView = null;
  }
}
