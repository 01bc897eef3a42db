// Part of a small replacement for the Groupie library (com.xwray.groupie),
// written for this build from the app's callers.

package com.xwray.groupie;

import androidx.annotation.NonNull;

/** A list of child groups whose items are shown one after another. */
public class Section extends NestedGroup {

    public void clear() {
        for (Group child : children) {
            child.setGroupDataObserver(null);
        }
        children.clear();
        notifyChanged();
    }

    /** The child group at the given index. */
    @NonNull
    public Group getGroup(int index) {
        return children.get(index);
    }

    /** Number of child groups. */
    public int getGroupCount() {
        return children.size();
    }

    /** Asks for the item at the given flattened position to be redrawn. */
    public void notifyItemChanged(int position) {
        getItem(position).notifyChanged();
    }

    @Override
    public int getItemCount() {
        return countItems(children);
    }

    @NonNull
    @Override
    public Item<?> getItem(int position) {
        return itemAt(children, position);
    }
}
