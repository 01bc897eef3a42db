// Stand-in for the Firebase Storage client: a path in the bucket. No loader serves it, so Glide
// shows the error image that its callers ask for.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    @NonNull
    public StorageReference child(@NonNull String pathString) {
        String joined = path.endsWith("/") || path.isEmpty() ? path + pathString : path + "/" + pathString;
        return new StorageReference(joined);
    }

    @NonNull
    @Override
    public String toString() {
        return "gs://" + path;
    }
}
