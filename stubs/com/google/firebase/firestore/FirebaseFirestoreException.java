// Stand-in for Cloud Firestore's FirebaseFirestoreException (com.google.firebase.firestore): the
// error a snapshot listener may be handed. The in-memory store has no security rules or network,
// so listeners here always get null.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

/**
 * No code here, unlike Firestore's getCode().
 */
public class FirebaseFirestoreException extends FirebaseException {

    private FirebaseFirestoreException() {
    }
}
