// Stand-in for Cloud Storage for Firebase's UploadTask (com.google.firebase.storage): writes the
// bytes, or the content of a file or content URI, to the object's file in the local bucket folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    private final StorageReference reference;
    private final Uri uri;
    private final byte[] bytes;

    UploadTask(StorageReference reference, Uri uri, byte[] bytes) {
        this.reference = reference;
        this.uri = uri;
        this.bytes = bytes;
    }

    @Override
    TaskSnapshot run() throws Exception {
        byte[] data = bytes != null ? bytes : read();
        File file = reference.file();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        TaskSnapshot snapshot = new TaskSnapshot(new StorageMetadata(reference));
        // One progress event only, after the whole write, and its snapshot has no byte counts,
        // whereas a real upload reports the bytes transferred as it goes.
        progress(snapshot);
        return snapshot;
    }

    private byte[] read() throws Exception {
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : reference.storage.app.getApplicationContext().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    public static class TaskSnapshot {

        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
