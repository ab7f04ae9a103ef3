// Stand-in for FirebaseUI Auth's ErrorCodes (com.firebase.ui.auth): the error codes a sign-in
// response carries.
package com.firebase.ui.auth;

public final class ErrorCodes {

    public static final int NO_NETWORK = 1;
    public static final int ERROR_USER_DISABLED = 12;

    private ErrorCodes() {
    }
}
