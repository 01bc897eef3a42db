// Part of a stand-in for the Firebase Realtime Database client (in-memory, for this build),
// written from the app's callers.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** The pieces of DatabaseReference.runTransaction. */
public final class Transaction {

    private Transaction() {
    }

    /** A result that writes the data, as changed by doTransaction. */
    @NonNull
    public static Result success(@NonNull MutableData resultData) {
        // Only success exists in this stub; Firebase also offers Transaction.abort().
        return new Result(resultData);
    }

    /** What runTransaction calls. */
    public interface Handler {

        @NonNull
        Result doTransaction(@NonNull MutableData currentData);

        void onComplete(@Nullable DatabaseError error, boolean committed,
                @Nullable DataSnapshot currentData);
    }

    /** What doTransaction returns. */
    public static final class Result {

        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }
}
