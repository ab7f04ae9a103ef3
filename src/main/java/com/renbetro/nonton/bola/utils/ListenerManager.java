/*
 * Keeps one Realtime Database listener on path/uid for the signed-in user. Each time that node's
 * data changes, it registers an onDisconnect write that sets presenceKey to false. When nobody is
 * signed in, nothing happens. The reference and listener sit in static fields, so a second attach
 * replaces them, and detachListener removes only the most recent listener.
 */
package com.renbetro.nonton.bola.utils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ListenerManager {
    private static DatabaseReference reference;
    private static ValueEventListener listener;

    public static void attachListener(String path, String presenceKey) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            reference = FirebaseDatabase.getInstance().getReference().child(path).child(FirebaseAuth.getInstance().getCurrentUser().getUid());
            ValueEventListener presenceListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {

                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // The onDisconnect write is registered again on every data change, so
                    // presenceKey turns false on the server once this client's connection drops.
                    reference.child(presenceKey).onDisconnect()
                            .setValue(false);
                }
            };
            reference.addValueEventListener(presenceListener);
            listener = presenceListener;
        }
    }

    public static void detachListener() {
        if (reference != null && listener != null) {
            reference.removeEventListener(listener);
        }
    }
}
