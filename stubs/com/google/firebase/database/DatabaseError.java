// Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase.database). The
// in-memory database has no security rules, so no listener is ever cancelled with one.
package com.google.firebase.database;

/**
 * No code or message, unlike Firebase's DatabaseError.
 */
public class DatabaseError {

    private DatabaseError() {
    }
}
