// Stand-in for Firebase Realtime Database's OnDisconnect (com.google.firebase.database): a write
// kept until the connection goes away (FirebaseDatabase.goOffline()).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {

    private final FirebaseDatabase database;
    private final String path;

    OnDisconnect(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        database.setOnDisconnect(path, value);
        // Complete at once, before Firebase's server would have registered the write.
        return Tasks.forResult(null);
    }
}
