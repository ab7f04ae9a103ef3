// Stand-in for Cloud Firestore's CollectionReference (com.google.firebase.firestore): a
// collection of the in-memory store (see FirebaseFirestore); as a Query it selects all of it.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, FirebaseFirestore.path(collectionPath + "/" + documentPath, true));
    }
}
