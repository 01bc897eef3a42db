// Part of a stand-in for the Firebase Realtime Database client (in-memory, for this build),
// written from the app's callers.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The working copy given to Transaction.Handler.doTransaction. Changes go to this copy, which the
 * transaction writes back once doTransaction returns.
 */
public class MutableData {

    /** The whole working copy, shared by this data and every child taken from it. */
    private static final class Holder {
        Object value;
    }

    private final String key;
    private final Holder holder;
    private final List<String> path;

    /**
     * Unlike Firebase's MutableData, this one offers no getValue or getChildren, only child,
     * setValue and toString.
     */
    MutableData(@Nullable String key, @Nullable Object value) {
        this.key = key;
        this.holder = new Holder();
        this.holder.value = value;
        this.path = List.of();
    }

    private MutableData(String key, Holder holder, List<String> path) {
        this.key = key;
        this.holder = holder;
        this.path = path;
    }

    /** The data at a path below this one; the path may hold "/". */
    @NonNull
    public MutableData child(@NonNull String path) {
        List<String> segments = Store.split(path);
        if (segments.isEmpty()) {
            return this;
        }
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(segments);
        return new MutableData(segments.get(segments.size() - 1), holder, childPath);
    }

    /** Same values as DatabaseReference.setValue; null deletes. */
    public void setValue(@Nullable Object value) {
        holder.value = Store.set(holder.value, path, 0, Store.normalize(value));
    }

    /** The whole working copy, whichever child this data is. */
    Object rootValue() {
        return holder.value;
    }

    @NonNull
    @Override
    public String toString() {
        return "MutableData { key = " + key + ", value = "
                + Store.toPlain(Store.get(holder.value, path)) + " }";
    }
}
