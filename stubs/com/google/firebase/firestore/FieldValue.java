// Stand-in for Cloud Firestore's FieldValue (com.google.firebase.firestore): a write that
// changes a field's stored value rather than replacing it.
package com.google.firebase.firestore;

public abstract class FieldValue {

    FieldValue() {
    }

    /** The field's new value given its current one (null when missing). */
    abstract Object apply(Object current);

    /** Adds to a stored number; a missing or non-numeric field becomes the operand. */
    public static FieldValue increment(long operand) {
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                if (current instanceof Long) return (Long) current + operand;
                if (current instanceof Double) return (Double) current + operand;
                return operand;
            }
        };
    }
}
