// Part of a small replacement for the Groupie library (com.xwray.groupie),
// written for this build from the app's callers.

package com.xwray.groupie;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of top-level groups, showing their items flattened. Any change
 * inside a group reaches this adapter, which tells the RecyclerView only the rows it touches: the
 * rows between the unchanged start and the unchanged end as removed and inserted, and an item that
 * asked to be redrawn as changed.
 */
public class GroupieAdapter extends RecyclerView.Adapter<GroupieViewHolder> {

    private final List<Group> groups = new ArrayList<>();

    /** The flattened items as last reported to the RecyclerView. */
    private List<Item<?>> shown = new ArrayList<>();

    private final GroupDataObserver groupObserver = group -> {
        refresh();
        for (int i = 0; i < shown.size(); i++) {
            // Only a changed item is redrawn here, unlike Groupie, which redraws every row of any
            // changed group.
            if (shown.get(i) == group) {
                notifyItemChanged(i);
            }
        }
    };

    /** Appends a top-level group. */
    public void add(@NonNull Group group) {
        groups.add(group);
        group.setGroupDataObserver(groupObserver);
        refresh();
    }

    /** Removes all top-level groups. */
    public void clear() {
        for (Group group : groups) {
            group.setGroupDataObserver(null);
        }
        groups.clear();
        refresh();
    }

    /** Compares the items now shown with the last ones by identity and reports the changed run. */
    private void refresh() {
        List<Item<?>> old = shown;
        shown = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            shown.add(getItem(i));
        }
        int start = 0;
        while (start < old.size() && start < shown.size() && old.get(start) == shown.get(start)) {
            start++;
        }
        int end = 0;
        while (end < old.size() - start && end < shown.size() - start
                && old.get(old.size() - 1 - end) == shown.get(shown.size() - 1 - end)) {
            end++;
        }
        if (old.size() - start - end > 0) {
            notifyItemRangeRemoved(start, old.size() - start - end);
        }
        if (shown.size() - start - end > 0) {
            notifyItemRangeInserted(start, shown.size() - start - end);
        }
    }

    @Override
    public int getItemCount() {
        return NestedGroup.countItems(groups);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getLayout();
    }

    @NonNull
    @Override
    public GroupieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            Item<?> item = getItem(i);
            if (item.getLayout() == viewType) {
                return item.createViewHolder(itemView);
            }
        }
        throw new IllegalStateException("No item with layout " + viewType);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onBindViewHolder(@NonNull GroupieViewHolder holder, int position) {
        ((Item) getItem(position)).bind(holder, position);
    }

    @NonNull
    private Item<?> getItem(int position) {
        return NestedGroup.itemAt(groups, position);
    }
}
