// Part of a small replacement for the Groupie library (com.xwray.groupie),
// written for this build from the app's callers.

package com.xwray.groupie;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A group holding child groups; every change to it or inside a child is passed on to its
 * observer, up to the adapter, with the group where the change began.
 */
public abstract class NestedGroup implements Group {

    final List<Group> children = new ArrayList<>();

    private final GroupDataObserver childObserver = this::notifyChanged;

    @Nullable
    private GroupDataObserver observer;

    /** Appends a child. */
    public void add(@NonNull Group group) {
        add(children.size(), group);
    }

    /** Inserts a child at the given child index. */
    public void add(int index, @NonNull Group group) {
        children.add(index, group);
        group.setGroupDataObserver(childObserver);
        notifyChanged();
    }

    /** Removes a child. */
    public void remove(@NonNull Group group) {
        if (children.remove(group)) {
            group.setGroupDataObserver(null);
            notifyChanged();
        }
    }

    /** Watches a group that is shown but is not one of the children, such as a header. */
    void observe(@NonNull Group group) {
        group.setGroupDataObserver(childObserver);
    }

    @Override
    public void setGroupDataObserver(@Nullable GroupDataObserver observer) {
        this.observer = observer;
    }

    void notifyChanged() {
        notifyChanged(this);
    }

    private void notifyChanged(@NonNull Group changed) {
        if (observer != null) {
            observer.onChanged(changed);
        }
    }

    /** The number of items the groups show one after another. */
    static int countItems(List<Group> groups) {
        int count = 0;
        for (Group group : groups) {
            count += group.getItemCount();
        }
        return count;
    }

    /** The item at a position in the items that the groups show one after another. */
    @NonNull
    static Item<?> itemAt(List<Group> groups, int position) {
        int start = 0;
        for (Group group : groups) {
            int count = group.getItemCount();
            if (position >= start && position < start + count) {
                return group.getItem(position - start);
            }
            start += count;
        }
        throw new IndexOutOfBoundsException("Groups show " + start + " items, asked for " + position);
    }
}
