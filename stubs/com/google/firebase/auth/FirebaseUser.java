// Stand-in for Firebase Auth's FirebaseUser (com.google.firebase.auth): the signed-in user as
// read at sign-in (like the real one, it is not refreshed when the account changes later).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid, email, displayName, phoneNumber;
    private final boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String displayName, String phoneNumber,
                 boolean emailVerified) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Set for a user signed in with a phone credential. */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** Records the verification mail (see FirebaseAuth.getSentMails). */
    public Task<Void> sendEmailVerification() {
        return auth.sendMail("VERIFY_EMAIL", email);
    }
}
