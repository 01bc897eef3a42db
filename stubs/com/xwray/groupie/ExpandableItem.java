// Part of a small replacement for the Groupie library (com.xwray.groupie),
// written for this build from the app's callers.

package com.xwray.groupie;

import androidx.annotation.NonNull;

/** A header that is handed the ExpandableGroup it heads. */
public interface ExpandableItem {

    void setExpandableGroup(@NonNull ExpandableGroup expandableGroup);
}
