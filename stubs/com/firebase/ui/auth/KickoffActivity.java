// Stand-in for FirebaseUI Auth's sign-in screen (com.firebase.ui.auth.KickoffActivity): a phone
// number and SMS code form (no SMS is sent; any code is taken) that signs the user into Firebase
// Auth and returns RESULT_OK with an IdpResponse. Back returns RESULT_CANCELED with no data (the Activity default).
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

public class KickoffActivity extends Activity {

    static final String EXTRA_THEME = "extra_theme", EXTRA_LOGO = "extra_logo",
            EXTRA_TOS_URL = "extra_tos_url", EXTRA_PRIVACY_POLICY_URL = "extra_privacy_policy_url";

    private EditText phoneInput, codeInput;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView);
        }

        phoneInput = new EditText(this);
        phoneInput.setHint("Phone number");
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(phoneInput);

        codeInput = new EditText(this);
        codeInput.setHint("Verification code");
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(codeInput);

        Button signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(this::onSignInClick);
        layout.addView(signInButton);

        errorText = new TextView(this);
        layout.addView(errorText);

        String tosUrl = getIntent().getStringExtra(EXTRA_TOS_URL),
                privacyPolicyUrl = getIntent().getStringExtra(EXTRA_PRIVACY_POLICY_URL);
        if (tosUrl != null && privacyPolicyUrl != null) {
            TextView terms = new TextView(this);
            terms.setText("By continuing you accept the Terms of Service (" + tosUrl
                    + ") and the Privacy Policy (" + privacyPolicyUrl + ").");
            Linkify.addLinks(terms, Linkify.WEB_URLS);
            layout.addView(terms);
        }

        setContentView(layout);
    }

    private void onSignInClick(View v) {
        String phone = phoneInput.getText().toString().trim(),
                code = codeInput.getText().toString().trim();
        if (phone.isEmpty() || code.isEmpty()) {
            errorText.setText("Enter your phone number and the verification code.");
            return;
        }
        errorText.setText(null);
        FirebaseAuth.getInstance()
                .signInWithCredential(PhoneAuthProvider.getCredential(phone, code))
                .addOnCompleteListener(this, this::onSignInComplete);
    }

    private void onSignInComplete(Task<AuthResult> task) {
        if (task.isSuccessful()) {
            // The response carries no user or provider details, whereas FirebaseUI's IdpResponse
            // for a phone sign-in holds the provider and the phone number.
            setResult(RESULT_OK, new Intent()
                    .putExtra(IdpResponse.EXTRA_IDP_RESPONSE, new IdpResponse(null)));
            finish();
        } else {
            errorText.setText(task.getException() != null
                    ? task.getException().getMessage() : "Sign-in failed.");
        }
    }
}
