// Part of a small replacement for the Groupie library (com.xwray.groupie),
// written for this build from the app's callers.

package com.xwray.groupie;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A header followed by child groups that are shown only while expanded. Group index 0 is the
 * header and group index i >= 1 is child i - 1. Starts collapsed.
 */
public class ExpandableGroup extends NestedGroup {

    private final Group header;

    private boolean expanded = false;

    public ExpandableGroup(@NonNull Group header) {
        this.header = header;
        observe(header);
        if (header instanceof ExpandableItem) {
            ((ExpandableItem) header).setExpandableGroup(this);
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
        // Counts the children even while collapsed, unlike Groupie, which counts only the header
        // then.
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

    /** The header, then the children while expanded. */
    private List<Group> shown() {
        List<Group> shown = new ArrayList<>();
        shown.add(header);
        if (expanded) {
            shown.addAll(children);
        }
        return shown;
    }

    @Override
    public int getItemCount() {
        return countItems(shown());
    }

    @NonNull
    @Override
    public Item<?> getItem(int position) {
        return itemAt(shown(), position);
    }
}
