// Stand-in for Cloud Firestore's EventListener (com.google.firebase.firestore): a snapshot
// listener.
package com.google.firebase.firestore;

public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
