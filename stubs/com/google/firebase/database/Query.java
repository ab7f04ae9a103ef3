// Stand-in for Firebase Realtime Database's Query (com.google.firebase.database): a location
// that value listeners are added to and removed from (see FirebaseDatabase).
package com.google.firebase.database;

public class Query {

    final FirebaseDatabase database;
    final String path;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    /** Removes the listener from this location, as added here. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
