// Part of a small replacement for the Groupie library (com.xwray.groupie),
// written for this build from the app's callers.

package com.xwray.groupie;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A group of exactly one item: one row in the RecyclerView. */
public abstract class Item<VH extends GroupieViewHolder> implements Group {

    @Nullable
    private GroupDataObserver observer;

    /** Fills the holder's views for this item at the given adapter position. */
    public abstract void bind(@NonNull VH viewHolder, int position);

    /** The layout resource to inflate for this item; also used as its view type. */
    public abstract int getLayout();

    /** Makes the holder for an inflated view; by default a plain GroupieViewHolder. */
    @NonNull
    @SuppressWarnings("unchecked")
    public VH createViewHolder(@NonNull View itemView) {
        return (VH) new GroupieViewHolder(itemView);
    }

    /** Asks for this item to be redrawn. */
    public void notifyChanged() {
        if (observer != null) {
            observer.onChanged(this);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @NonNull
    @Override
    public Item<?> getItem(int position) {
        if (position != 0) {
            throw new IndexOutOfBoundsException("Item has one position, asked for " + position);
        }
        return this;
    }

    @Override
    public void setGroupDataObserver(@Nullable GroupDataObserver observer) {
        this.observer = observer;
    }
}
