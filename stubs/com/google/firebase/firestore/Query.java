// Stand-in for Cloud Firestore's Query (com.google.firebase.firestore): equality filters,
// ordering, a start-after cursor and a limit over one collection of the in-memory store (see
// FirebaseFirestore). As on the server, ordering by a field leaves out documents without it, and
// ties are ordered by document id.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    private final DocumentSnapshot startAfter;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), new ArrayList<>(), null, -1);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Object[]> filters,
                  List<Object[]> orders, DocumentSnapshot startAfter, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.startAfter = startAfter;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, FirebaseFirestore.normalize(value)});
        return new Query(firestore, collectionPath, more, orders, startAfter, limit);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[]{field, direction});
        return new Query(firestore, collectionPath, filters, more, startAfter, limit);
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        // The snapshot is not checked here; the real method throws IllegalArgumentException for a
        // snapshot of a document that does not exist.
        return new Query(firestore, collectionPath, filters, orders, snapshot, limit);
    }

    /**
     * A limit of zero or less is taken here (zero gives no documents, and the -1 the constructor
     * sets means no limit in arrange), whereas the real method throws IllegalArgumentException for
     * a limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, collectionPath, filters, orders, startAfter, limit);
    }

    /**
     * Waits for the server's answer, as get() does while online: it comes on the main thread after
     * the events already queued, such as a listener's first snapshot (which a listener raises from
     * the local cache at once).
     */
    public Task<QuerySnapshot> get() {
        TaskCompletionSource<QuerySnapshot> answer = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            List<QueryDocumentSnapshot> results = firestore.run(this);
            List<DocumentChange> changes = new ArrayList<>();
            for (QueryDocumentSnapshot document : results) {
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
            }
            answer.setResult(new QuerySnapshot(results, changes));
        });
        return answer.getTask();
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(firestore.new QueryWatch(this, listener));
    }

    boolean matches(DocumentSnapshot document) {
        for (Object[] filter : filters) {
            Object value = document.get((String) filter[0]);
            boolean equal = value instanceof Number && filter[1] instanceof Number
                    ? FirebaseFirestore.compare(value, filter[1]) == 0 : Objects.equals(value, filter[1]);
            if (!document.has((String) filter[0]) || !equal) return false;
        }
        for (Object[] order : orders) {
            if (!document.has((String) order[0])) return false;
        }
        return true;
    }

    /** Sorts, skips up to and including the cursor, and cuts at the limit. */
    List<QueryDocumentSnapshot> arrange(List<QueryDocumentSnapshot> documents) {
        Comparator<DocumentSnapshot> order = order();
        documents.sort(order);
        List<QueryDocumentSnapshot> results = new ArrayList<>();
        for (QueryDocumentSnapshot document : documents) {
            if (startAfter != null && order.compare(document, startAfter) <= 0) continue;
            if (limit >= 0 && results.size() >= limit) break;
            results.add(document);
        }
        return results;
    }

    private Comparator<DocumentSnapshot> order() {
        Direction last = orders.isEmpty() ? Direction.ASCENDING
                : (Direction) orders.get(orders.size() - 1)[1];
        return (a, b) -> {
            for (Object[] order : orders) {
                String field = (String) order[0];
                int result = FirebaseFirestore.compare(a.get(field), b.get(field));
                if (result != 0) return order[1] == Direction.DESCENDING ? -result : result;
            }
            int result = a.getId().compareTo(b.getId());
            return last == Direction.DESCENDING ? -result : result;
        };
    }
}
