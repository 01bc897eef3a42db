// Stand-in for the Firebase Storage client: a path in the bucket, which is a file under the
// bucket's folder (see FirebaseStorage). Glide loads it through FirebaseUI's FirebaseImageLoader;
// a missing file fails the download, so Glide shows the error image that its callers ask for.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.io.File;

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

    /** The path from the bucket's root, starting with "/". */
    @NonNull
    public String getPath() {
        return "/" + path;
    }

    /** Opens the file at this path for reading. */
    @NonNull
    public StreamDownloadTask getStream() {
        return new StreamDownloadTask(new File(FirebaseStorage.bucket(), path));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && path.equals(((StorageReference) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "gs://" + path;
    }
}
