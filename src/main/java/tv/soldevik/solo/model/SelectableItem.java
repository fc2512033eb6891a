package tv.soldevik.solo.model;

import java.io.Serializable;

/**
 * An item a SelectableAdapter can mark as selected.
 */
public class SelectableItem implements Serializable {
    private boolean mSelected;

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectableItem that = (SelectableItem) o;

        return mSelected == that.mSelected;
    }

    @Override
    public int hashCode() {
        return (mSelected ? 1 : 0);
    }
}
