// Stand-in for Firebase Auth's AuthCredential (com.google.firebase.auth): a credential from an
// identity provider, handed to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
