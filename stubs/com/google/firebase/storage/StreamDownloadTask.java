// Stand-in for the Firebase Storage client: the download of a file in the bucket's folder as a
// stream. It fails when the file is missing.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {

    StreamDownloadTask(@NonNull File file) {
        try {
            result = new TaskSnapshot(new FileInputStream(file));
        } catch (IOException e) {
            // The failure is an IOException here, unlike Firebase, which fails with a
            // StorageException.
            exception = e;
        }
    }

    public static class TaskSnapshot {
        private final InputStream stream;

        TaskSnapshot(@NonNull InputStream stream) {
            this.stream = stream;
        }

        /** The file's bytes; the reader closes it. */
        @NonNull
        public InputStream getStream() {
            return stream;
        }
    }
}
