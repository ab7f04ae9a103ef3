// Stand-in for Cloud Storage for Firebase's OnProgressListener (com.google.firebase.storage).
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
