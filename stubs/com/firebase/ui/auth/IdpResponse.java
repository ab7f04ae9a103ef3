// Stand-in for FirebaseUI Auth's IdpResponse (com.firebase.ui.auth): the response the sign-in
// screen puts in its result intent.
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

public class IdpResponse implements Serializable {

    static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private final FirebaseUiException exception;

    IdpResponse(FirebaseUiException exception) {
        this.exception = exception;
    }

    /** Null when the screen returned no response, as when the user backed out. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) return null;
        return (IdpResponse) resultIntent.getSerializableExtra(EXTRA_IDP_RESPONSE);
    }

    public FirebaseUiException getError() {
        return exception;
    }
}
