// Stand-in for Cloud Storage for Firebase's FirebaseStorage (com.google.firebase.storage): the
// bucket is a local folder, named by the system property "firebase.storage.dir" and otherwise
// <app files dir>/firebase-storage. An object at "a/b/c" is the file <folder>/a/b/c; its download
// URL is that file's file: URI, which getReferenceFromUrl takes back.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    /** System property naming the folder that stands in for the storage bucket. */
    private static final String DIR_PROPERTY = "firebase.storage.dir";

    private static FirebaseStorage instance;

    final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            String root = folder().getAbsolutePath() + File.separator;
            String path = new File(uri.getPath()).getAbsolutePath();
            if (path.startsWith(root)) {
                return new StorageReference(this, path.substring(root.length()));
            }
        }
        throw new IllegalArgumentException("The storage Uri could not be parsed.");
    }

    File folder() {
        String dir = System.getProperty(DIR_PROPERTY);
        return dir != null ? new File(dir)
                : new File(app.getApplicationContext().getFilesDir(), "firebase-storage");
    }
}
