// Part of a stand-in for the Firebase Realtime Database client (in-memory, for this build),
// written from the app's callers.
package com.google.firebase.database;

import androidx.annotation.NonNull;

/** Receives a query's whole snapshot, on the main looper. */
public interface ValueEventListener {

    void onDataChange(@NonNull DataSnapshot snapshot);

    /** Never called by this stand-in: nothing refuses access. */
    void onCancelled(@NonNull DatabaseError error);
}
