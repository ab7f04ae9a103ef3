// Stand-in for Firebase Auth's PhoneAuthProvider (com.google.firebase.auth): wraps a phone
// verification as a credential. No SMS is sent here: the verification id is the phone number.
package com.google.firebase.auth;

public class PhoneAuthProvider {

    public static final String PROVIDER_ID = "phone";

    private PhoneAuthProvider() {
    }

    public static AuthCredential getCredential(String verificationId, String smsCode) {
        return new AuthCredential(PROVIDER_ID, verificationId);
    }
}
