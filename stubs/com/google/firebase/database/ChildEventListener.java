// Part of a stand-in for the Firebase Realtime Database client (in-memory, for this build),
// written from the app's callers.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives changes to the children of a query, on the main looper. The String argument is the key
 * of the child before this one in the query's order, or null for the first child.
 */
public interface ChildEventListener {

    void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    /** Gets the child as it was before it was removed. */
    void onChildRemoved(@NonNull DataSnapshot snapshot);

    /** Never called by this stand-in. */
    void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    /** Never called by this stand-in: nothing refuses access. */
    void onCancelled(@NonNull DatabaseError error);
}
