// Stand-in for Cloud Firestore's ListenerRegistration (com.google.firebase.firestore): removes a
// snapshot listener; no event reaches it afterwards.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
