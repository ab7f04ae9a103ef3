// Stand-in for Google Sign-In's GoogleSignInAccount (com.google.android.gms.auth.api.signin), a
// sign-in service: the account the sign-in screen returned.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String id, idToken, email, givenName, familyName;

    GoogleSignInAccount(String id, String idToken, String email, String givenName,
                        String familyName) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    // The stand-in screen takes no photo.
    public Uri getPhotoUrl() {
        return null;
    }
}
