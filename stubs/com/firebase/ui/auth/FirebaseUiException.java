// Stand-in for FirebaseUI Auth's FirebaseUiException (com.firebase.ui.auth): the error an
// IdpResponse carries, with its ErrorCodes code.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {

    private final int errorCode;

    public FirebaseUiException(int code, String message) {
        super(message);
        errorCode = code;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
