// Stand-in for Cloud Firestore's SnapshotMetadata (com.google.firebase.firestore). The in-memory
// store stands for the server and applies writes at once, so no snapshot carries pending writes.
package com.google.firebase.firestore;

public class SnapshotMetadata {

    static final SnapshotMetadata COMMITTED = new SnapshotMetadata();

    private SnapshotMetadata() {
    }

    public boolean hasPendingWrites() {
        // Always false here, whereas a real snapshot reports true while local writes still await
        // the server.
        return false;
    }
}
