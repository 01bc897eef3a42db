// Part of a small replacement for the Groupie library (com.xwray.groupie),
// written for this build from the app's callers.

package com.xwray.groupie;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A header followed by child groups that are shown only while expanded. Group index 0 is the
 * header and group index i >= 1 is child i - 1. Starts collapsed.
 */
public class ExpandableGroup implements Group {

    private final Group header;

    private final List<Group> children = new ArrayList<>();

    private final GroupDataObserver childObserver = group -> notifyChanged();

    @Nullable
    private GroupDataObserver observer;

    private boolean expanded = false;

    public ExpandableGroup(@NonNull Group header) {
        this.header = header;
        header.setGroupDataObserver(childObserver);
        if (header instanceof ExpandableItem) {
            ((ExpandableItem) header).setExpandableGroup(this);
        }
    }

    /** Appends a child. */
    public void add(@NonNull Group group) {
        children.add(group);
        group.setGroupDataObserver(childObserver);
        notifyChanged();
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

    /** Index 0 is the header; index i >= 1 is child i - 1. */
    @NonNull
    public Group getGroup(int index) {
        if (index == 0) {
            return header;
        }
        return children.get(index - 1);
    }

    /** The children plus one for the header. */
    public int getGroupCount() {
        return children.size() + 1;
    }

    /** Number of children, not counting the header. */
    public int getChildCount() {
        return children.size();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void onToggleExpanded() {
        expanded = !expanded;
        notifyChanged();
    }

    @Override
    public int getItemCount() {
        int count = header.getItemCount();
        if (expanded) {
            for (Group child : children) {
                count += child.getItemCount();
            }
        }
        return count;
    }

    @NonNull
    @Override
    public Item<?> getItem(int position) {
        int headerCount = header.getItemCount();
        if (position >= 0 && position < headerCount) {
            return header.getItem(position);
        }
        int start = headerCount;
        if (expanded) {
            for (Group child : children) {
                int count = child.getItemCount();
                if (position >= start && position < start + count) {
                    return child.getItem(position - start);
                }
                start += count;
            }
        }
        throw new IndexOutOfBoundsException(
                "ExpandableGroup shows " + start + " items, asked for " + position);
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
