/*
 * Fills the three annotated fields of FilterPreviewAdapter.ViewHolder from a row. bind finds each
 * view by id, casts it to the field's type and stores it, failing with the quoted field name if an
 * id is missing. unbind clears all three fields.
 */
package tv.soldevik.solo.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.view.CycleProgressBar;

public class FilterPreviewAdapter$ViewHolder$$ViewBinder<T extends FilterPreviewAdapter.ViewHolder>
    implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        View view;
        view = finder.findRequiredView(source, R.id.ivPreviewImage, "field 'mImagePreview'");
        target.mImagePreview = finder.castView(view, R.id.ivPreviewImage, "field 'mImagePreview'");
        view = finder.findRequiredView(source, R.id.tvPreviewTitle, "field 'mTitleTextView'");
        target.mTitleTextView = finder.castView(view, R.id.tvPreviewTitle, "field 'mTitleTextView'");
        view = finder.findRequiredView(source, R.id.cpbLoadingProgress,
            "field 'mLoadingProgress'");
        target.mLoadingProgress =
            finder.castView(view, R.id.cpbLoadingProgress, "field 'mLoadingProgress'");
    }

    /**
     * After this the fields are null, so the holder's bind must not run again until views are
     * bound once more.
     */
    @Override public void unbind(T target) {

        target.mImagePreview = null;
        target.mTitleTextView = null;
        target.mLoadingProgress = null;
    }
}
