// Part of a stand-in for the Firebase Realtime Database client (in-memory, for this build),
// written from the app's callers.
package com.google.firebase.database;

import androidx.annotation.NonNull;

/** Entry point to the one in-memory database of the process. */
public final class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    @NonNull
    public static FirebaseDatabase getInstance() {
        // Needs no initialized FirebaseApp, unlike Firebase, which then throws.
        return INSTANCE;
    }

    /** A reference to the given path, whose segments are separated by "/". */
    @NonNull
    public DatabaseReference getReference(@NonNull String path) {
        return new DatabaseReference(Store.split(path));
    }

    /**
     * Empties the tree and detaches every listener. Callbacks already posted to the main looper
     * are dropped when they run. For tests, which share this process-wide state.
     */
    public static void resetForTests() {
        Store.reset();
    }
}
