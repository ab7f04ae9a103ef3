// Stand-in for Google Sign-In's sign-in screen
// (com.google.android.gms.auth.api.signin.internal.SignInHubActivity): a form for the Google
// account's email and names. It returns RESULT_OK with the account as string extras, read by
// GoogleSignIn.getSignedInAccountFromIntent; Back returns RESULT_CANCELED with no data.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInHubActivity extends Activity {

    private EditText emailInput, givenNameInput, familyNameInput;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("Sign in with Google");
        layout.addView(title);

        emailInput = new EditText(this);
        emailInput.setHint("Email");
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailInput);

        givenNameInput = new EditText(this);
        givenNameInput.setHint("First name");
        layout.addView(givenNameInput);

        familyNameInput = new EditText(this);
        familyNameInput.setHint("Last name");
        layout.addView(familyNameInput);

        Button nextButton = new Button(this);
        nextButton.setText("Next");
        nextButton.setOnClickListener(this::onNextClick);
        layout.addView(nextButton);

        errorText = new TextView(this);
        layout.addView(errorText);

        setContentView(layout);
    }

    private void onNextClick(View v) {
        String email = emailInput.getText().toString().trim(),
                givenName = givenNameInput.getText().toString().trim(),
                familyName = familyNameInput.getText().toString().trim();
        if (email.isEmpty() || givenName.isEmpty() || familyName.isEmpty()) {
            errorText.setText("Enter your email and name.");
            return;
        }
        // The same email always gives the same account id.
        String id = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        try {
            // The id token is set even when the options never called requestIdToken, whereas
            // Google Sign-In then returns a null id token. Without requestIdToken the
            // serverClientId extra is null, and JSONObject.put with a null value drops the key, so
            // the payload has no aud claim.
            setResult(RESULT_OK, new Intent()
                    .putExtra("id", id)
                    .putExtra("idToken", idToken(id, email, givenName, familyName))
                    .putExtra("email", email)
                    .putExtra("givenName", givenName)
                    .putExtra("familyName", familyName));
        } catch (JSONException e) {
            errorText.setText(e.getMessage());
            return;
        }
        finish();
    }

    /**
     * An unsigned token in the id token's form (header.payload.) with the account's claims; the
     * audience is the client id the options asked the token for.
     */
    private String idToken(String id, String email, String givenName, String familyName)
            throws JSONException {
        JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
        JSONObject payload = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", getIntent().getStringExtra("serverClientId"))
                .put("sub", id)
                .put("email", email)
                .put("given_name", givenName)
                .put("family_name", familyName)
                .put("name", givenName + " " + familyName);
        return base64(header) + "." + base64(payload) + ".";
    }

    private static String base64(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
