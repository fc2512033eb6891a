/*
 * Connects the annotated fields of CustomBGAdapter.ViewHolder to views in a row. bind looks up
 * each view by id in the source, casts it to the field's type and stores it. unbind sets all four
 * fields back to null.
 */
package tv.soldevik.solo.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.view.CycleProgressBar;

public class CustomBGAdapter$ViewHolder$$ViewBinder<T extends CustomBGAdapter.ViewHolder>
    implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        View view;
        // findRequiredView fails with the quoted field description when the id is absent from the
        // row, so the row layout must contain all four ids.
        view = finder.findRequiredView(source, R.id.ivPreviewImage, "field 'mIcon'");
        target.mIcon = finder.castView(view, R.id.ivPreviewImage, "field 'mIcon'");
        view = finder.findRequiredView(source, R.id.ivPreviewArrow, "field 'mIconArrow'");
        target.mIconArrow = finder.castView(view, R.id.ivPreviewArrow, "field 'mIconArrow'");
        view = finder.findRequiredView(source, R.id.cpbLoadingProgress,
            "field 'mLoadingProgress'");
        target.mLoadingProgress =
            finder.castView(view, R.id.cpbLoadingProgress, "field 'mLoadingProgress'");
        view = finder.findRequiredView(source, R.id.tvPreviewTitle, "field 'mTitle'");
        target.mTitle = finder.castView(view, R.id.tvPreviewTitle, "field 'mTitle'");
    }

    /**
     * After this the fields are null, so the holder's own bind must not run again until views are
     * bound once more.
     */
    @Override public void unbind(T target) {

        target.mIcon = null;
        target.mIconArrow = null;
        target.mLoadingProgress = null;
        target.mTitle = null;
    }
}
