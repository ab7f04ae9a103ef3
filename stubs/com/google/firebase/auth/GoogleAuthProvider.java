// Stand-in for Firebase Auth's GoogleAuthProvider (com.google.firebase.auth): wraps a Google ID
// token as a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // accessToken is dropped, so sign-in needs the ID token, while Firebase accepts either
        // token.
        return new AuthCredential(PROVIDER_ID, idToken);
    }
}
