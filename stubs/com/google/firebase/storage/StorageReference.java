// Stand-in for Cloud Storage for Firebase's StorageReference (com.google.firebase.storage): an
// object path in the local bucket folder (see FirebaseStorage).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

public class StorageReference {

    final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(storage, joined.toString());
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, uri, null);
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(this, null, bytes);
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(this, destinationFile);
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) return Tasks.forException(StorageException.objectNotFound());
        // Completes at once with a file: URI, whereas the real call asks the server and gives an
        // https URL.
        return Tasks.forResult(Uri.fromFile(file));
    }

    File file() {
        return new File(storage.folder(), path);
    }
}
