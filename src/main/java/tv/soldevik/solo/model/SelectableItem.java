/*
 * Base for list items that carry a single selected flag, false until setSelected is called.
 */
package tv.soldevik.solo.model;

/**
 * An item a SelectableAdapter can mark as selected.
 */
public class SelectableItem {
    private boolean mSelected;

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
