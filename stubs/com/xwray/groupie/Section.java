// Part of a small replacement for the Groupie library (com.xwray.groupie),
// written for this build from the app's callers.

package com.xwray.groupie;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** A list of child groups whose items are shown one after another. */
public class Section implements Group {

    private final List<Group> children = new ArrayList<>();

    private final GroupDataObserver childObserver = group -> notifyChanged();

    @Nullable
    private GroupDataObserver observer;

    public void add(@NonNull Group group) {
        children.add(group);
        group.setGroupDataObserver(childObserver);
        notifyChanged();
    }

    public void add(int index, @NonNull Group group) {
        children.add(index, group);
        group.setGroupDataObserver(childObserver);
        notifyChanged();
    }

    public void remove(@NonNull Group group) {
        if (children.remove(group)) {
            group.setGroupDataObserver(null);
            notifyChanged();
        }
    }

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
        notifyChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Group child : children) {
            count += child.getItemCount();
        }
        return count;
    }

    @NonNull
    @Override
    public Item<?> getItem(int position) {
        int start = 0;
        for (Group child : children) {
            int count = child.getItemCount();
            if (position >= start && position < start + count) {
                return child.getItem(position - start);
            }
            start += count;
        }
        throw new IndexOutOfBoundsException("Section has " + start + " items, asked for " + position);
    }

    @Override
    public void setGroupDataObserver(@Nullable GroupDataObserver observer) {
        this.observer = observer;
    }

    private void notifyChanged() {
        if (observer != null) {
            observer.onChanged(this);
        }
    }
}
