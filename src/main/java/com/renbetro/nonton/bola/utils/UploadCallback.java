package com.renbetro.nonton.bola.utils;

public interface UploadCallback {
    /**
     * Mirrors the values UploadTask reads from its start intent.
     */
    void onUploadRequested(String path, String uid, String description, String imageUri, int timestampMillis, boolean is_update);
}
