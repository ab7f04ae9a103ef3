// Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase.database): a
// location in the in-memory tree (see FirebaseDatabase) to write to.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    public Task<Void> setValue(Object value) {
        database.setValue(path, value);
        // Complete at once; Firebase's task waits for the server to accept the write.
        return Tasks.forResult(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, path);
    }
}
