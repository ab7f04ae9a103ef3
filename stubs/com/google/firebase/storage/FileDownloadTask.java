// Stand-in for Cloud Storage for Firebase's FileDownloadTask (com.google.firebase.storage):
// copies the object's file from the local bucket folder to the destination file.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * run copies the object's local file in 8192-byte chunks, handing a snapshot of bytes copied so
 * far to progress after each chunk; a missing file fails with objectNotFound.
 */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    private final StorageReference reference;
    private final File destination;

    FileDownloadTask(StorageReference reference, File destination) {
        this.reference = reference;
        this.destination = destination;
    }

    @Override
    TaskSnapshot run() throws Exception {
        File source = reference.file();
        if (!source.isFile()) throw StorageException.objectNotFound();
        long total = source.length(), done = 0;
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                progress(new TaskSnapshot(done, total));
            }
        }
        return new TaskSnapshot(done, total);
    }

    public static class TaskSnapshot {

        private final long bytesTransferred, totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
