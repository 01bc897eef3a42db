// Part of a stand-in for the Firebase Realtime Database client (in-memory, for this build),
// written from the app's callers.
package com.google.firebase.database;

/**
 * The type handed to onCancelled and onComplete. Nothing in this stand-in refuses access or
 * fails, so no instance is ever created.
 */
public final class DatabaseError {

    private DatabaseError() {
    }
}
