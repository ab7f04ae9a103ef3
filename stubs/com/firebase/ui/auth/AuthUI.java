// Stand-in for FirebaseUI Auth's AuthUI (com.firebase.ui.auth), a sign-in service: the sign-in
// intent opens the stand-in sign-in screen, KickoffActivity.
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.List;

public final class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public final class SignInIntentBuilder {

        private int theme, logo;
        private String tosUrl, privacyPolicyUrl;

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        // No credential store here, so Smart Lock has nothing to save.
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        // Phone is the only provider the app lists and the only one the stand-in screen offers.
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            this.tosUrl = tosUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            return new Intent(FirebaseApp.getInstance().getApplicationContext(), KickoffActivity.class)
                    .putExtra(KickoffActivity.EXTRA_THEME, theme)
                    .putExtra(KickoffActivity.EXTRA_LOGO, logo)
                    .putExtra(KickoffActivity.EXTRA_TOS_URL, tosUrl)
                    .putExtra(KickoffActivity.EXTRA_PRIVACY_POLICY_URL, privacyPolicyUrl);
        }
    }

    public static final class IdpConfig {

        private IdpConfig() {
        }

        public static final class PhoneBuilder {

            /**
             * PhoneBuilder builds a config that holds nothing, whereas FirebaseUI's records the
             * phone provider id and its settings.
             */
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }
}
