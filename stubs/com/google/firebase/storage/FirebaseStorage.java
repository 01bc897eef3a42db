// Stand-in for the Firebase Storage client: the bucket is a folder on this machine, named by the
// system property firebase.storage.bucket (default: the folder storage-bucket in the working
// directory). A reference's path is a file under that folder.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    @NonNull
    public static FirebaseStorage getInstance() {
        return instance;
    }

    @NonNull
    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** The bucket's folder, read from the setting at each download. */
    @NonNull
    static File bucket() {
        return new File(System.getProperty("firebase.storage.bucket", "storage-bucket"));
    }
}
