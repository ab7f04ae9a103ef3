// Stand-in for Cloud Firestore's DocumentReference (com.google.firebase.firestore): a document
// of the in-memory store (see FirebaseFirestore). Data is written as given in a Map.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.path(path + "/" + collectionPath, false));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.read(path));
    }

    public Task<Void> set(Object data) {
        firestore.set(path, fields(data), false);
        // Complete at once, like the other writes here; Firestore's task completes only when the
        // server accepts the write.
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        firestore.set(path, fields(data), options.merge);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.delete(path);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(firestore.new DocumentWatch(path, listener));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(Object data) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("This stand-in stores documents given as a Map, not "
                    + data.getClass().getName());
        }
        return (Map<String, Object>) data;
    }
}
