// Part of a small replacement for the Groupie library (com.xwray.groupie),
// written for this build from the app's callers.

package com.xwray.groupie;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Common type of items and groups: a run of items, flattened, that tells an observer of changes. */
public interface Group {

    /** Number of items this group shows. */
    int getItemCount();

    /** The item at a flattened position within this group. */
    @NonNull
    Item<?> getItem(int position);

    /** Sets (or clears, with null) the observer that is told when this group changes. */
    void setGroupDataObserver(@Nullable GroupDataObserver observer);
}
