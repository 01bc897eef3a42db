// Part of a small replacement for the Groupie library (com.xwray.groupie),
// written for this build from the app's callers.

package com.xwray.groupie;

import androidx.annotation.NonNull;

/** Told when a group changes; parents pass it up until it reaches the adapter. */
public interface GroupDataObserver {

    /** The group is the one where the change began: an item that asks to be redrawn, or a parent. */
    void onChanged(@NonNull Group group);
}
