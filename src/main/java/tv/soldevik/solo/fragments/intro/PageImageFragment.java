/*
 * Shows one intro page: a phone picture, an icon and a description, all chosen by the page number
 * given to newInstance. onCreate reads that number from the arguments and onCreateView inflates
 * and binds the views. onViewCreated maps the number to three resource ids and applies them, and
 * onSaveInstanceState writes the number out under the same key. Lifecycle logging comes from
 * BasePageFragment.
 */
package tv.soldevik.solo.fragments.intro;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;

public class PageImageFragment extends BasePageFragment {

    private static final String ARG_PAGE_NUMBER = "ARG_PAGE_NUMBER";

    @Bind(R.id.ivPagePhonePicture)
    ImageView mPhonePicture;

    @Bind(R.id.ivPageIcon)
    ImageView mPageIcon;

    @Bind(R.id.tvPageDescription)
    TextView mPageDescriptionText;

    private int pageNumber;

    /**
     * Uses the arguments bundle, which the system keeps when it recreates the fragment, so the
     * page number is not lost.
     */
    public static PageImageFragment newInstance(int pageNumber) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUMBER, pageNumber);
        PageImageFragment fragment = new PageImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            Log.d("PageImageFragment", "onCreate: restoreState");
            pageNumber = savedInstanceState.getInt(ARG_PAGE_NUMBER);
        }

        // getArguments must be non-null here, which holds when the fragment is created through
        // newInstance.
        pageNumber = getArguments().getInt(ARG_PAGE_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called only for the base class's log line. Its return value is not used.
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_page_image, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("PageImageFragment", "onSaveInstanceState: page: " + pageNumber);
        outState.putInt(ARG_PAGE_NUMBER, pageNumber);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPage(pageNumber);
    }

    /**
     * Pages 0, 1 and 2 each pick their own picture, icon and text. Page 1, for example, gives
     * onboard_2, onboard_icon_2 and the page 1 string.
     */
    private void bindPage(int pageNumber) {
        mPhonePicture.setImageResource(getPictureResId(pageNumber));
        mPageIcon.setImageResource(getIconResId(pageNumber));
        mPageDescriptionText.setText(getDescriptionResId(pageNumber));
    }

    /**
     * Any page other than 1 or 2, including negative numbers or 3, falls back to the page 0
     * resources. The other two mappers follow the same rule.
     */
    private int getIconResId(int page) {
        int iconId;
        switch (page) {
            case 1:
                iconId = R.raw.onboard_icon_2;
                break;

            case 2:
                iconId = R.raw.onboard_icon_3;
                break;

            case 0:
            default:
                iconId = R.raw.onboard_icon_1;
                break;
        }
        return iconId;
    }

    private int getPictureResId(int page) {
        int pictureId;
        switch (page) {
            case 1:
                pictureId = R.raw.onboard_2;
                break;

            case 2:
                pictureId = R.raw.onboard_3;
                break;

            case 0:
            default:
                pictureId = R.raw.onboard_1;
                break;
        }
        return pictureId;
    }

    /**
     * String ids are numbered from 0, while icon and picture names start at 1, so page n uses
     * image n+1 and text n.
     */
    private int getDescriptionResId(int page) {
        int textId;
        switch (page) {
            case 1:
                textId = R.string.onboarding_screen_page_1_text;
                break;

            case 2:
                textId = R.string.onboarding_screen_page_2_text;
                break;

            case 0:
            default:
                textId = R.string.onboarding_screen_page_0_text;
                break;
        }
        return textId;
    }
}
