/*
 * Base class for list adapters that keep one selected item. It holds the selected position and
 * marks the model item through SelectableItem.setSelected. It also restyles every registered
 * holder bound to that position. Subclasses supply getItem and register holders with addHolder
 * when they create them. Holders record their position in bind, which is how the selection code
 * finds them.
 */
package tv.soldevik.solo.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import tv.soldevik.solo.model.SelectableItem;

public abstract class SelectableAdapter<VH extends SelectableAdapter.SelectableViewHolder>
    extends RecyclerView.Adapter<VH> {

    /**
     * NO_POSITION (-1) means nothing is selected.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private final OnItemClickListener listener;

    /**
     * Holds every holder passed to addHolder. Selection updates scan all of them, not only the
     * rows on screen.
     */
    private ArrayList<SelectableViewHolder> holders = new ArrayList<SelectableViewHolder>();

    public SelectableAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    protected OnItemClickListener getOnItemClickListener() {
        return listener;
    }

    protected abstract SelectableItem getItem(int position);

    public void addHolder(SelectableViewHolder holder) {
        holders.add(holder);
    }

    /**
     * Matches holders by the position recorded at their last bind. Every registered holder with
     * that position is updated, whether it is on screen or not.
     */
    private void updateHolderSelection(int position, boolean selected) {
        for (SelectableViewHolder viewHolder : holders) {
            if (viewHolder.getBoundPosition() == position) {
                viewHolder.setSelectedState(selected);
            }
        }
    }

    public void selectPosition(int position, boolean fireEvent) {
        // Out-of-range positions are ignored: nothing changes and no event fires.
        if (position >= 0 && position < getItemCount()) {
            // The old selection is cleared only if it still fits the current count. For example,
            // selecting 2 then 5 clears item 2 and its holders, then marks item 5.
            if (selectedPosition > RecyclerView.NO_POSITION
                && selectedPosition < getItemCount()) {
                getItem(selectedPosition).setSelected(false);
                updateHolderSelection(selectedPosition, false);
            }

            selectedPosition = position;
            getItem(selectedPosition).setSelected(true);
            updateHolderSelection(selectedPosition, true);

            // fireEvent lets callers select from code without triggering the listener.
            if (fireEvent && listener != null) {
                listener.onItemClick(getItem(position), position);
            }
        }
    }

    public void clearSelection() {
        if (selectedPosition > RecyclerView.NO_POSITION
            && selectedPosition < getItemCount()) {
            getItem(selectedPosition).setSelected(false);
            updateHolderSelection(selectedPosition, false);
        }
        // Reset even when the old position no longer fits the list.
        selectedPosition = RecyclerView.NO_POSITION;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public interface OnItemClickListener<T extends SelectableItem> {
        public void onItemClick(T item, int position);
    }

    public static class SelectableViewHolder extends RecyclerView.ViewHolder {

        /**
         * Stays 0 until bind runs, so a holder that was never bound matches position 0.
         */
        private int position;
        private final View itemView;

        public SelectableViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public void bind(SelectableItem item, int position) {
            this.position = position;
        }

        public int getBoundPosition() {
            return position;
        }

        public void setSelectedState(boolean selected) {
            itemView.setSelected(selected);
        }
    }
}
