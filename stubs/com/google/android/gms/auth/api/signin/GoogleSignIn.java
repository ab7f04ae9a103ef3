// Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms.auth.api.signin), a sign-in
// service. The sign-in result intent carries the account as string extras: "id", "idToken",
// "email", "givenName", "familyName" (internal.SignInHubActivity writes them).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    // GoogleSignInStatusCodes.SIGN_IN_CANCELLED: the screen returned no account.
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null)
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign-in cancelled")));
        return Tasks.forResult(new GoogleSignInAccount(
                data.getStringExtra("id"),
                data.getStringExtra("idToken"),
                data.getStringExtra("email"),
                data.getStringExtra("givenName"),
                data.getStringExtra("familyName")));
    }
}
