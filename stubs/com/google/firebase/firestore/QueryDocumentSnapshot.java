// Stand-in for Cloud Firestore's QueryDocumentSnapshot (com.google.firebase.firestore): a
// document that a query returned, so it always exists.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(String path, Map<String, Object> data) {
        super(path, data);
    }
}
