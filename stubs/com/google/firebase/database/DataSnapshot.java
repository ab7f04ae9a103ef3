// Stand-in for Firebase Realtime Database's DataSnapshot (com.google.firebase.database): the
// value at a location when a listener heard it (Long, Double, Boolean, String or a Map of them).
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.copy(FirebaseDatabase.at(value, path)));
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.at(value, path) != null;
    }

    /**
     * Always a Map for a node, never the List Firebase gives for array-like keys.
     */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }
}
