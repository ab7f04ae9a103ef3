// Stand-in for Cloud Firestore's DocumentSnapshot (com.google.firebase.firestore): a document's
// fields as read from the in-memory store (see FirebaseFirestore). toObject maps the fields by
// name onto a class with an empty constructor, through its setX methods or its fields (of any
// access, inherited ones included), and fills a @DocumentId field with the document id.
package com.google.firebase.firestore;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DocumentSnapshot {

    final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Map<String, Object> getData() {
        return FirebaseFirestore.copy(data);
    }

    /** The field's value, or null; a dotted name reads a nested field. */
    @SuppressWarnings("unchecked")
    public Object get(String field) {
        Object value = data;
        for (String name : field.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<String, Object>) value).get(name);
        }
        return value instanceof Map ? FirebaseFirestore.copy((Map<String, Object>) value) : value;
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.COMMITTED;
    }

    public <T> T toObject(Class<T> valueType) {
        if (data == null) return null;
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> field : data.entrySet()) {
                setProperty(object, field.getKey(), field.getValue());
            }
            for (Class<?> type = valueType; type != null; type = type.getSuperclass()) {
                // Only fields are scanned, so a @DocumentId on a getter or setter is ignored here,
                // though Firestore applies it.
                for (Field field : type.getDeclaredFields()) {
                    if (field.isAnnotationPresent(DocumentId.class)) {
                        field.setAccessible(true);
                        field.set(object, getId());
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. " + e, e);
        }
    }

    boolean has(String field) {
        Object value = data;
        String[] names = field.split("\\.");
        for (int i = 0; i < names.length - 1; i++) {
            if (!(value instanceof Map)) return false;
            value = ((Map<?, ?>) value).get(names[i]);
        }
        return value instanceof Map && ((Map<?, ?>) value).containsKey(names[names.length - 1]);
    }

    private static void setProperty(Object object, String name, Object value) throws ReflectiveOperationException {
        // Names map straight to setX; Firestore's @PropertyName and @Exclude are not honoured.
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                Object converted = convert(value, method.getParameterTypes()[0], name);
                if (converted != null || !method.getParameterTypes()[0].isPrimitive()) {
                    method.invoke(object, converted);
                }
                return;
            }
        }
        // Private and protected fields are set too, where Firestore fills only public fields and
        // properties with public setters.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getName().equals(name) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    Object converted = convert(value, field.getType(), name);
                    if (converted != null || !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(object, converted);
                    }
                    return;
                }
            }
        }
        Log.w("Firestore", "No setter/field for " + name + " found on class " + object.getClass().getName());
    }

    private static Object convert(Object value, Class<?> type, String name) {
        if (value == null) return null;
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == long.class || type == Long.class) return number.longValue();
            // Out-of-range values wrap silently here; Firestore's mapper throws instead.
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
        }
        if (type == boolean.class && value instanceof Boolean) return value;
        // Unlike Firestore's mapper, a nested map is not made into a bean, nor a String into an
        // enum.
        if (type.isInstance(value)) return value;
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + type.getSimpleName() + " (found in field '" + name + "')");
    }
}
