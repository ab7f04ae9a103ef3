// Stand-in for Cloud Firestore's FirebaseFirestore (com.google.firebase.firestore): an in-memory
// store of documents in nested collections, standing in for the Firestore server and its client.
// Writes apply at once (snapshots report no pending writes); a document's get() gives a
// real, already completed Task, a query's get() one completed on the main thread (see Query).
// Snapshot listeners hear the current state first (every document ADDED) and then each change
// (ADDED, MODIFIED, REMOVED), on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final FirebaseApp app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Document path -> fields. Sorted, so a collection's documents come in document id order. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    private FirebaseFirestore(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseFirestore(app);
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, path(collectionPath, false));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, path(documentPath, true));
    }

    /** Joins the segments of a slash-separated path; documents have an even count, collections odd. */
    static String path(String path, boolean document) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            // Empty segments from doubled or edge slashes are dropped, while Firestore rejects a
            // path containing //.
            if (!segment.isEmpty()) segments.add(segment);
        }
        if (segments.isEmpty() || (segments.size() % 2 == 0) != document) {
            throw new IllegalArgumentException(document
                    ? "Invalid document reference. Document references must have an even number of segments, but " + path + " has " + segments.size()
                    : "Invalid collection reference. Collection references must have an odd number of segments, but " + path + " has " + segments.size());
        }
        return String.join("/", segments);
    }

    // ---- the store ----

    synchronized DocumentSnapshot read(String path) {
        return new DocumentSnapshot(path, copy(documents.get(path)));
    }

    synchronized void set(String path, Map<String, Object> data, boolean merge) {
        Map<String, Object> current = documents.get(path);
        documents.put(path, merge(merge && current != null ? copy(current) : new HashMap<>(), data));
        changed();
    }

    synchronized void delete(String path) {
        if (documents.remove(path) != null) changed();
    }

    /** The documents a query selects, in its order. */
    synchronized List<QueryDocumentSnapshot> run(Query query) {
        List<QueryDocumentSnapshot> results = new ArrayList<>();
        String prefix = query.collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> document
                : documents.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            if (document.getKey().indexOf('/', prefix.length()) >= 0) continue;
            QueryDocumentSnapshot snapshot = new QueryDocumentSnapshot(document.getKey(), copy(document.getValue()));
            if (query.matches(snapshot)) results.add(snapshot);
        }
        return query.arrange(results);
    }

    // ---- listeners ----

    ListenerRegistration listen(Watch watch) {
        synchronized (this) {
            watches.add(watch);
            watch.check(true);
        }
        return () -> {
            watch.active = false;
            synchronized (FirebaseFirestore.this) {
                watches.remove(watch);
            }
        };
    }

    private void changed() {
        for (Watch watch : new ArrayList<>(watches)) {
            watch.check(false);
        }
    }

    abstract class Watch {
        volatile boolean active = true;

        /** Compares with what the listener last heard and posts an event when it changed. */
        abstract void check(boolean first);

        void post(Runnable event) {
            mainHandler.post(() -> {
                if (active) event.run();
            });
        }
    }

    class DocumentWatch extends Watch {
        private final String path;
        private final EventListener<DocumentSnapshot> listener;
        private Map<String, Object> last;

        DocumentWatch(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }

        @Override
        void check(boolean first) {
            Map<String, Object> data = documents.get(path);
            if (!first && Objects.equals(data, last)) return;
            last = copy(data);
            DocumentSnapshot snapshot = new DocumentSnapshot(path, copy(data));
            post(() -> listener.onEvent(snapshot, null));
        }
    }

    class QueryWatch extends Watch {
        private final Query query;
        private final EventListener<QuerySnapshot> listener;
        private Map<String, Map<String, Object>> last = new LinkedHashMap<>();

        QueryWatch(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        @Override
        void check(boolean first) {
            List<QueryDocumentSnapshot> results = run(query);
            Map<String, Map<String, Object>> now = new LinkedHashMap<>();
            List<DocumentChange> changes = new ArrayList<>();
            for (QueryDocumentSnapshot document : results) {
                now.put(document.path, document.getData());
            }
            for (Map.Entry<String, Map<String, Object>> old : last.entrySet()) {
                if (!now.containsKey(old.getKey())) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                            new QueryDocumentSnapshot(old.getKey(), old.getValue())));
                }
            }
            for (QueryDocumentSnapshot document : results) {
                Map<String, Object> old = last.get(document.path);
                if (old == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                } else if (!old.equals(now.get(document.path))) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
                }
            }
            if (!first && changes.isEmpty()) return;
            last = now;
            QuerySnapshot snapshot = new QuerySnapshot(results, changes);
            post(() -> listener.onEvent(snapshot, null));
        }
    }

    // ---- values ----

    /** set: maps are merged field by field when merging, FieldValue operations applied. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> target, Map<String, Object> data) {
        for (Map.Entry<String, Object> field : data.entrySet()) {
            Object current = target.get(field.getKey());
            Object value = field.getValue();
            if (value instanceof Map && current instanceof Map) {
                target.put(field.getKey(), merge((Map<String, Object>) current, (Map<String, Object>) value));
            } else {
                target.put(field.getKey(), resolve(current, value));
            }
        }
        return target;
    }

    private static Object resolve(Object current, Object value) {
        return value instanceof FieldValue ? ((FieldValue) value).apply(current) : normalize(value);
    }

    /** Stored form: whole numbers as Long, Float as Double, maps and lists copied. */
    @SuppressWarnings("unchecked")
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), resolve(null, entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            // A FieldValue inside a list is stored as the object itself; Firestore rejects one
            // there.
            for (Object item : (List<Object>) value) list.add(normalize(item));
            return list;
        }
        // Other objects are kept as they are; Firestore turns a Date into a Timestamp and a bean
        // into a map, and rejects types it cannot store.
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> data) {
        return data == null ? null : (Map<String, Object>) normalize(data);
    }

    /** Firestore's order of values: null, booleans, numbers, strings, then others unordered. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        // Double.compare puts NaN above every number, where Firestore sorts NaN below them.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        // Timestamps, arrays and maps tie here and rank after strings; Firestore puts timestamps
        // before strings and orders arrays and maps too.
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }
}
