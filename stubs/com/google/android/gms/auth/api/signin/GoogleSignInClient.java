// Stand-in for Google Sign-In's GoogleSignInClient (com.google.android.gms.auth.api.signin), a
// sign-in service: its sign-in intent opens the stand-in screen, internal.SignInHubActivity.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInHubActivity.class)
                .putExtra("serverClientId", options.serverClientId);
    }

    // The stand-in keeps no signed-in account, so there is nothing to clear.
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
