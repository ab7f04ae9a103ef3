// Stand-in for Google Sign-In's GoogleSignInOptions (com.google.android.gms.auth.api.signin), a
// sign-in service: what the sign-in screen is asked for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    final String serverClientId;

    private GoogleSignInOptions(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public static final class Builder {

        private String serverClientId;

        public Builder(GoogleSignInOptions googleSignInOptions) {
            serverClientId = googleSignInOptions.serverClientId;
        }

        /** The id token the account carries names this client as its audience. */
        public Builder requestIdToken(String serverClientId) {
            // Any value is kept here, null or empty included, while Google Sign-In's builder
            // rejects an empty client id.
            this.serverClientId = serverClientId;
            return this;
        }

        // The app reads no server auth code from the account.
        public Builder requestServerAuthCode(String serverClientId) {
            return this;
        }

        // The stand-in screen always returns the email.
        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId);
        }
    }
}
