// Stand-in for Firebase Auth's FirebaseAuthException (com.google.firebase.auth): a failed auth
// call, with the error code and message the real service gives.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    public FirebaseAuthException(String errorCode, String detailMessage) {
        // errorCode is dropped here, while Firebase's exception returns it from getErrorCode.
        super(detailMessage);
    }
}
