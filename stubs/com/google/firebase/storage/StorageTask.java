// Stand-in for the Firebase Storage client: a storage task. Its work is done on the thread that
// makes it, so it is never in progress and a listener hears its outcome when added.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public abstract class StorageTask<ResultT> {
    ResultT result;
    Exception exception;

    @NonNull
    public StorageTask<ResultT> addOnSuccessListener(@NonNull OnSuccessListener<? super ResultT> listener) {
        if (exception == null) {
            // Called at once on the adding thread, unlike Firebase, which calls it later on the
            // main thread.
            listener.onSuccess(result);
        }
        return this;
    }

    @NonNull
    public StorageTask<ResultT> addOnFailureListener(@NonNull OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    public boolean isInProgress() {
        return false;
    }

    /** A finished task cannot be cancelled. */
    public boolean cancel() {
        return false;
    }
}
