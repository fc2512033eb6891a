/*
 * Shows one remote web page, privacy policy, terms of service or about, in a WebView. The page
 * type is stored as an enum ordinal in the arguments by newInstance. onViewCreated turns that
 * ordinal back into a WebPageType, configures the WebView, and loads the URL that
 * RemoteConfigManager returns for that type.
 */
package tv.soldevik.solo.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.Bind;
import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.enums.WebPageType;
import tv.soldevik.solo.managers.RemoteConfigManager;

public class WebPageFragment extends Fragment {
    @Bind(R.id.webPageView)
    WebView webView;

    private WebPageType pageType;

    public static WebPageFragment newInstance(WebPageType pageType) {
        Bundle args = new Bundle();
        // Only the ordinal is stored, so a reordered WebPageType enum changes which page an old
        // saved bundle maps to.
        args.putInt("ARG_PAGE_TYPE", pageType.ordinal());
        WebPageFragment fragment = new WebPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle arg = getArguments();
        // Without arguments the page defaults to terms of service. With arguments but no stored
        // key, index 0 is used, meaning the first enum constant.
        pageType = WebPageType.TERMS_OF_SERVICE;
        if (arg != null) {
            // The stored value must be a valid ordinal of WebPageType, or the array lookup throws.
            pageType = WebPageType.values()[arg.getInt("ARG_PAGE_TYPE", 0)];
        }
        configureWebView();
        loadPage();
    }

    private void configureWebView() {
        // Swallow move events so the page does not scroll
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only move events are consumed. Down and up still reach the WebView, so taps on
                // links keep working.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);

        // Cached content is used when present, whatever its age, and the network is used only when
        // nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setAppCachePath(getActivity().getFilesDir().getPath());
        webView.getSettings().setAppCacheEnabled(true);
    }

    private void loadPage() {
        // Each listed type loads its URL from RemoteConfigManager using the activity as context.
        switch (pageType) {
            case PRIVACY_POLICY:
                webView.loadUrl(RemoteConfigManager.getPrivacyUrl(getActivity()));
                break;
            case TERMS_OF_SERVICE:
                webView.loadUrl(RemoteConfigManager.getTermsUrl(getActivity()));
                break;
            case ABOUT:
                webView.loadUrl(RemoteConfigManager.getAboutUrl(getActivity()));
        }
    }
}
