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
 * inside a group reaches this adapter, which then calls notifyDataSetChanged().
 */
public class GroupieAdapter extends RecyclerView.Adapter<GroupieViewHolder> {

    private final List<Group> groups = new ArrayList<>();

    private final GroupDataObserver groupObserver = group -> notifyDataSetChanged();

    /** Appends a top-level group. */
    public void add(@NonNull Group group) {
        groups.add(group);
        group.setGroupDataObserver(groupObserver);
        notifyDataSetChanged();
    }

    /** Removes all top-level groups. */
    public void clear() {
        for (Group group : groups) {
            group.setGroupDataObserver(null);
        }
        groups.clear();
        notifyDataSetChanged();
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
