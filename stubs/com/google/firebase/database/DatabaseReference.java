// Part of a stand-in for the Firebase Realtime Database client (in-memory, for this build),
// written from the app's callers.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** A location in the tree. Its queries list the children by key. */
public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path);
    }

    /** The reference at a path below this one; the path may hold "/". */
    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Store.split(pathString));
        return new DatabaseReference(childPath);
    }

    /** A new child whose key is unique and sorts after every key pushed before it. */
    @NonNull
    public DatabaseReference push() {
        return child(Store.nextPushKey());
    }

    /** The last segment of the path, or null at the root. */
    @Nullable
    public String getKey() {
        return key();
    }

    /**
     * Stores a String, Boolean, number, Map or List here. Null, an empty Map or an empty List
     * deletes the node.
     */
    public void setValue(@Nullable Object value) {
        Store.write(path, Store.normalize(value));
    }

    /**
     * On the main looper, calls doTransaction over the current value, writes the result, then
     * posts onComplete(null, true, the new snapshot).
     */
    public void runTransaction(@NonNull Transaction.Handler handler) {
        Store.post(() -> {
            // Runs doTransaction once, on the main looper; Firebase may run it several times, off
            // the main thread.
            MutableData data = new MutableData(key(), Store.read(path));
            Transaction.Result result = handler.doTransaction(data);
            Store.write(path, result.data.rootValue());
            DataSnapshot snapshot = new DataSnapshot(key(), Store.read(path));
            Store.post(() -> handler.onComplete(null, true, snapshot));
        });
    }
}
