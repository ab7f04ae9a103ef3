// Stand-in for Firebase Realtime Database's FirebaseDatabase (com.google.firebase.database): an
// in-memory JSON tree standing in for the database server. Writes apply at once; value listeners
// hear the current value when added and then every change of the value at their location, on the
// main thread. onDisconnect() writes are kept here and applied when the connection goes away,
// which goOffline() stands for (the host or a test calls it, as the app's process ending would).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final FirebaseApp app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> root = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Map<String, Object> disconnectWrites = new LinkedHashMap<>();

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    /** Nothing is kept on disk here either way. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** The connection goes away: the writes kept by onDisconnect() are applied. */
    public synchronized void goOffline() {
        for (Map.Entry<String, Object> write : disconnectWrites.entrySet()) {
            put(write.getKey(), write.getValue());
        }
        disconnectWrites.clear();
        changed();
    }

    synchronized void setValue(String path, Object value) {
        put(path, normalize(value));
        changed();
    }

    synchronized void setOnDisconnect(String path, Object value) {
        disconnectWrites.put(path, normalize(value));
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        deliver(registration, copy(get(path)));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.path.equals(path) && registration.listener == listener) {
                registration.active = false;
                it.remove();
            }
        }
    }

    /**
     * Segments are not checked, while Firebase throws on a path holding '.', '#', '$', '[' or ']'.
     */
    static String join(String path, String child) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : child.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return joined.toString();
    }

    /** The value at path inside value (a tree node), or null. */
    @SuppressWarnings("unchecked")
    static Object at(Object value, String path) {
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (!(value instanceof Map)) return null;
            value = ((Map<String, Object>) value).get(segment);
        }
        return value;
    }

    private Object get(String path) {
        return path.isEmpty() ? (root.isEmpty() ? null : root) : at(root, path);
    }

    /** Sets the node at path; null or an empty map removes it, and emptied parents go too. */
    @SuppressWarnings("unchecked")
    private void put(String path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            // A non-map value at the root only clears it and is not kept, while Firebase can hold
            // a plain value at the root.
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        String[] segments = path.split("/");
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < segments.length - 1; i++) {
            parents.add(node);
            Object next = node.get(segments[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new HashMap<String, Object>();
                node.put(segments[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(segments[segments.length - 1]);
        else node.put(segments[segments.length - 1], value);
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(segments[i]);
            node = parents.get(i);
        }
    }

    private void changed() {
        for (Registration registration : registrations) {
            Object value = get(registration.path);
            if (!Objects.equals(value, registration.last)) {
                deliver(registration, copy(value));
            }
        }
    }

    private void deliver(Registration registration, Object value) {
        registration.last = value;
        DataSnapshot snapshot = new DataSnapshot(copy(value));
        mainHandler.post(() -> {
            if (registration.active) registration.listener.onDataChange(snapshot);
        });
    }

    /** Stored form: whole numbers as Long, other numbers as Double, maps without null or empty children. */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) map.put(entry.getKey(), child);
            }
            return map.isEmpty() ? null : map;
        }
        // Lists and other objects are kept as one leaf as given, while Firebase stores a List as
        // children keyed by index and a bean by its getters.
        return value;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            map.put(entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    private static final class Registration {
        final String path;
        final ValueEventListener listener;
        Object last;
        volatile boolean active = true;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
