// Stand-in for the Firebase Authentication client: the signed-in user, named by its uid.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @NonNull
    @Override
    public String toString() {
        return "FirebaseUser(uid=" + uid + ")";
    }
}
