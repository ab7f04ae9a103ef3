/*
 * Runs one account screen that switches between a sign-in form, a registration form and a profile
 * view listing the signed-in user's posts. Email sign-in, email sign-up with an optional cropped
 * profile image, Google sign-in and password reset each run as a chain of Firebase callbacks: each
 * success handler starts the next step, and each failure handler shows a message and brings a form
 * back. Sign-up uploads the full image and a JPEG thumbnail to Firebase Storage, merges the
 * profile into a users document, then sends a verification email. The profile view loads the
 * user's posts five at a time through a cursor, while a snapshot listener applies later additions,
 * edits and removals to the same shared list. An EventBus session event with no user returns the
 * screen to sign-in and drops the listener and paging state.
 */
package com.renbetro.nonton.bola.activities;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.adapters.PostAdapter3;
import com.renbetro.nonton.bola.models.Post;
import com.renbetro.nonton.bola.models.SessionUpdateStatus;
import com.renbetro.nonton.bola.utils.TitleCaseHelper;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Which of the three views is on screen is set only through the visibility of signInScroll,
 * registrationScroll and profileParent, with progressBar shown while an asynchronous step runs.
 */
public class Profile extends AppCompatActivity {

    private ScrollView signInScroll, registrationScroll;
    private RelativeLayout profileParent;
    /**
     * Every users and posts read or write in this class goes through this instance. Storage
     * uploads get their own instance at each call.
     */
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Every sign-in, sign-up, sign-out and password reset in this class goes through this
     * instance, and getCurrentUser() on it is the uid source for documents and storage paths.
     */
    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * The first two fields belong to the sign-in form; the other five belong to the registration
     * form.
     */
    private TextInputEditText signInEmailInput, signInPassword,
            firstNameInput, lastNameInput,
            emailInput, passwordInput, confirmPasswordInput;
    /**
     * Each layout shows the error of its matching input; emailLayout and signInPasswordLayout
     * belong to the sign-in form.
     */
    private TextInputLayout emailLayout, signInPasswordLayout, firstNameLayout,
            lastNameLayout, emailAddressLayout,
            passwordLayout, confirmPasswordLayout;
    private AppCompatCheckBox policyCheckbox;
    private ProgressBar progressBar;
    /**
     * Set only when the cropper returns RESULT_OK. While it is null, sign-up skips both storage
     * uploads and saves the profile without image fields.
     */
    private Uri imageUri;
    private CircleImageView userImage;
    /**
     * The upload time, formatted down to the millisecond, becomes the file name of both the full
     * image and its thumbnail, so the two share one name in different folders.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS");
    private RecyclerView postRecycler;
    private PostAdapter3 postAdapter;
    /**
     * The backing list handed to each adapter built in initPostList. The first page, later pages
     * and snapshot changes all edit it in place, and it is cleared only by a first page or a
     * session event with no user.
     */
    private final List<Post> posts = new ArrayList<>();
    /**
     * Stays true until the first page has been added or found empty. While it is true, live
     * additions are ignored and a successful page clears the list before filling it.
     */
    private boolean isInitialLoad = true;
    /**
     * Stays true until the snapshot listener delivers a non-null snapshot; the ADDED events of
     * that first snapshot are skipped.
     */
    private boolean isFirstSnapshot = true;
    /**
     * Lets only one follow-up page query run at a time; onMorePostsLoaded clears it whatever the
     * outcome.
     */
    private boolean isLoadingMore;
    private LinearLayoutManager layoutManager;
    /**
     * The page query most recently built; each page request replaces it.
     */
    private Query postsQuery;
    /**
     * The paging cursor: the last document of the most recent non-empty page. While it is null,
     * loadMorePosts does nothing.
     */
    private DocumentSnapshot lastSnapshot;
    private AppCompatTextView noContentText;
    /**
     * Registration of the live listener on the user's posts; it is removed in onDestroy and on a
     * session event with no user.
     */
    private ListenerRegistration postsListener;
    private GoogleSignInClient googleSignInClient;
    /**
     * The modal dialog of email sign-up; no other flow shows it.
     */
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Configures Google sign-in, binds the views and picks the starting view. A signed-in user
        // with a non-empty email goes straight to the post list; anyone else sees the sign-in
        // form.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        //googlesignInOpt
        GoogleSignInOptions.Builder signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // The ID token requested here is what firebaseAuthWithGoogle turns into a Firebase
        // credential.
        signInOptions.requestIdToken(getResources().getString(R.string.default_web_client_id));
        signInOptions.requestServerAuthCode(getResources().getString(R.string.default_web_client_id));
        signInOptions.requestEmail();
        googleSignInClient = GoogleSignIn.getClient(this, signInOptions.build());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
        progressBar = findViewById(R.id.progress);
        emailLayout = findViewById(R.id.emailTL);
        signInPasswordLayout = findViewById(R.id.passTL);
        firstNameLayout = findViewById(R.id.firstName);
        lastNameLayout = findViewById(R.id.lastName);
        emailAddressLayout = findViewById(R.id.emailAddress);
        passwordLayout = findViewById(R.id.password);
        confirmPasswordLayout = findViewById(R.id.confirmPassword);
        signInScroll = findViewById(R.id.linearSignIn);
        registrationScroll = findViewById(R.id.scrollRegistration);
        profileParent = findViewById(R.id.profileParent);
        signInEmailInput = findViewById(R.id.cEmail);
        signInPassword = findViewById(R.id.cPass);
        firstNameInput = findViewById(R.id.fname);
        lastNameInput = findViewById(R.id.lname);
        emailInput = findViewById(R.id.email);
        passwordInput = findViewById(R.id.passTxt);
        confirmPasswordInput = findViewById(R.id.confirmPass);
        AppCompatButton googleButton = findViewById(R.id.signUpGmailBtn);
        Button signUpButton = findViewById(R.id.signUpBtn);
        Button signInButton = findViewById(R.id.signInBtn);
        Button signUpSubmitButton = findViewById(R.id.signUnBtn1);
        userImage = findViewById(R.id.userSampleImage);
        postRecycler = findViewById(R.id.postRecycler);
        noContentText = findViewById(R.id.noContent);
        TextView logInText = findViewById(R.id.logIn);
        TextView policyText = findViewById(R.id.policy);
        TextView forgotPassText = findViewById(R.id.forgotPass);
        policyCheckbox = findViewById(R.id.policyCheckbox);
        //for underline
        logInText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        policyText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        policyText.setOnClickListener(this::openPolicy);

        //Checks if user is already logged in.
        if (firebaseAuth.getCurrentUser() != null &&
                firebaseAuth.getCurrentUser().getEmail() != null &&
                !firebaseAuth.getCurrentUser().getEmail().isEmpty()) {
            // A current user whose email is null or empty takes the else branch and is treated as
            // signed out.
            try {
                initPostList();
            } catch (Exception ex) {
                // Any exception while building the list is reported to Crashlytics and falls back
                // to the sign-in form, the same fallback used by onAccountCreated and
                // onGoogleUserDocumentLoaded.
                Toast.makeText(this, "Something went wrong please try again later.", Toast.LENGTH_SHORT).show();
                FirebaseCrashlytics.getInstance().recordException(ex);
                progressBar.setVisibility(View.GONE);
                registrationScroll.setVisibility(View.GONE);
                profileParent.setVisibility(View.GONE);
                signInScroll.setVisibility(View.VISIBLE);
                animateView(signInScroll, Techniques.FadeInUp);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            registrationScroll.setVisibility(View.GONE);
            profileParent.setVisibility(View.GONE);
            signInScroll.setVisibility(View.VISIBLE);
            animateView(signInScroll, Techniques.FadeInUp);
        }

        // The Google button goes to each flow only as the anchor view for its Snackbar messages.
        signInButton.setOnClickListener(v -> onSignInClick(googleButton, v));

        signUpButton.setOnClickListener(this::showRegistrationScreen);

        logInText.setOnClickListener(this::showSignInScreen);

        // Tapping the avatar runs the storage permission check first and opens the cropper once
        // access is granted.
        userImage.setOnClickListener(this::requestImagePicker);

        forgotPassText.setOnClickListener(v -> sendPasswordReset(googleButton, v));

        googleButton.setOnClickListener(this::onGoogleSignInClick);

        signUpSubmitButton.setOnClickListener(v -> onSignUpClick(googleButton, v));
    }

    @Override
    protected void onDestroy() {
        // Tears down everything that could call back into this activity after it is gone: the
        // EventBus subscription, the live posts listener, the adapter and the dialog. As on the
        // other dismiss paths, the dialog is made cancellable before it is dismissed.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        if (postsListener != null) postsListener.remove();
        if (postRecycler != null) postRecycler.setAdapter(null);
        if (layoutManager != null) layoutManager.setRecycleChildrenOnDetach(true);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }
    }

    /**
     * FadeOutLeft also sets signInScroll to GONE when its animation ends (see animateView), so
     * after 700 ms only the registration form is left.
     */
    private void showRegistrationScreen(View v) {
        hideKeyboard(v);
        animateView(signInScroll, Techniques.FadeOutLeft);
        animateView(registrationScroll, Techniques.FadeIn);
        registrationScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of showRegistrationScreen: the registration form fades out and is then removed, and
     * the sign-in form fades in.
     */
    private void showSignInScreen(View v) {
        hideKeyboard(v);
        animateView(registrationScroll, Techniques.FadeOutLeft);
        animateView(signInScroll, Techniques.FadeIn);
        signInScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Validates the sign-in form, then signs in with Firebase. Success continues in
     * fetchUserDocument and failure in onEmailSignInError; in both cases the sign-in form later
     * comes back or the post list opens.
     */
    private void onSignInClick(AppCompatButton signUpGoogleButton, View v) {
        hideKeyboard(v);
        signInEmailInput.clearFocus();
        signInPassword.clearFocus();
        emailLayout.setError(null);
        signInPasswordLayout.setError(null);

        // Each check clears this flag instead of returning, so both fields show their errors in
        // one pass, and the last failing field keeps the focus. Example: an empty email and a
        // five-character password both get errors, and the password field ends up focused.
        boolean isFormValid = true;

        if (signInEmailInput.getText() != null &&
                signInEmailInput.getText().toString().isEmpty()) {
            isFormValid = false;
            signInEmailInput.requestFocus();
            emailLayout.setError("This field is required.");
            animateView(emailLayout, Techniques.Wobble);
        } else if (signInEmailInput.getText() != null &&
                isInvalidEmail(signInEmailInput.getText().toString())) {
            isFormValid = false;
            signInEmailInput.requestFocus();
            emailLayout.setError("Invalid email address.");
            animateView(emailLayout, Techniques.Wobble);
        }
        if (signInPassword.getText() != null &&
                signInPassword.getText().toString().isEmpty()) {
            isFormValid = false;
            signInPassword.requestFocus();
            signInPasswordLayout.setError("This field is required.");
            animateView(signInPasswordLayout, Techniques.Wobble);
        } else if (signInPassword.getText() != null &&
                isShortPassword(signInPassword.getText().toString())) {
            isFormValid = false;
            signInPassword.requestFocus();
            signInPasswordLayout.setError("Password is too short.");
            animateView(signInPasswordLayout, Techniques.Wobble);
        }

        if (isFormValid) {
            progressBar.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the form's space in the layout while the progress bar shows. Every
            // outcome handler sets it VISIBLE again or moves on to the profile view.
            signInScroll.setVisibility(View.INVISIBLE);

            firebaseAuth
                    .signInWithEmailAndPassword(
                            signInEmailInput.getText().toString(),
                            signInPassword.getText().toString())
                    .addOnSuccessListener(authResult -> fetchUserDocument(signUpGoogleButton, authResult))
                    .addOnFailureListener(e -> onEmailSignInError(signUpGoogleButton, e));
        }
    }

    /**
     * Used only when reading the users document fails during Google sign-in; it brings back the
     * sign-in form.
     */
    private void showErrorToast(Exception e) {
        Toast.makeText(Profile.this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.GONE);
        signInScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Used only when reading the users document fails during email sign-in.
     */
    private void onSignInError(AppCompatButton signUpGoogleButton, Exception e) {
        Snackbar.make(signUpGoogleButton, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
        signInScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Validates the five registration fields and the policy checkbox in screen order, keeping
     * every error visible. If all pass, it creates the account behind a non-cancellable dialog,
     * and uploadProfileImage carries the flow forward.
     */
    private void onSignUpClick(AppCompatButton signUpGoogleButton, View v) {
        hideKeyboard(v);
        firstNameInput.clearFocus();
        lastNameInput.clearFocus();
        emailInput.clearFocus();
        passwordInput.clearFocus();
        confirmPasswordInput.clearFocus();
        policyCheckbox.clearFocus();
        firstNameLayout.setError(null);
        lastNameLayout.setError(null);
        emailAddressLayout.setError(null);
        passwordLayout.setError(null);
        confirmPasswordLayout.setError(null);
        policyCheckbox.setError(null);

        boolean isFormValid = true;

        if (firstNameInput.getText() != null &&
                firstNameInput.getText().toString().isEmpty()) {
            isFormValid = false;
            firstNameInput.requestFocus();
            firstNameLayout.setError("This field is required.");
            animateView(firstNameLayout, Techniques.Wobble);
        } else if (firstNameInput.getText() != null &&
                isInvalidName(firstNameInput.getText().toString())) {
            isFormValid = false;
            firstNameInput.requestFocus();
            firstNameLayout.setError("Invalid name.");
            animateView(firstNameLayout, Techniques.Wobble);
        }

        if (lastNameInput.getText() != null &&
                lastNameInput.getText().toString().isEmpty()) {
            isFormValid = false;
            lastNameInput.requestFocus();
            lastNameLayout.setError("This field is required.");
            animateView(lastNameLayout, Techniques.Wobble);
        } else if (lastNameInput.getText() != null &&
                isInvalidName(lastNameInput.getText().toString())) {
            isFormValid = false;
            lastNameInput.requestFocus();
            lastNameLayout.setError("Invalid name.");
            animateView(lastNameLayout, Techniques.Wobble);
        }

        if (emailInput.getText() != null &&
                emailInput.getText().toString().isEmpty()) {
            isFormValid = false;
            emailInput.requestFocus();
            emailAddressLayout.setError("This field is required.");
            animateView(emailAddressLayout, Techniques.Wobble);
        } else if (emailInput.getText() != null &&
                isInvalidEmail(emailInput.getText().toString())) {
            isFormValid = false;
            emailInput.requestFocus();
            emailAddressLayout.setError("Invalid email address.");
            animateView(emailAddressLayout, Techniques.Wobble);
        }

        if (passwordInput.getText() != null &&
                passwordInput.getText().toString().isEmpty()) {
            isFormValid = false;
            passwordInput.requestFocus();
            passwordLayout.setError("This field is required.");
            animateView(passwordLayout, Techniques.Wobble);
        } else if (passwordInput.getText() != null &&
                isShortPassword(passwordInput.getText().toString())) {
            isFormValid = false;
            passwordInput.requestFocus();
            passwordLayout.setError("Password is too short.");
            animateView(passwordLayout, Techniques.Wobble);
        }

        // The mismatch check runs whenever the confirmation is non-empty, even if the password
        // already failed. Example: a password of abc and a confirmation of abd get both "too
        // short" and "Password not match." errors.
        if (confirmPasswordInput.getText() != null &&
                confirmPasswordInput.getText().toString().isEmpty()) {
            isFormValid = false;
            confirmPasswordInput.requestFocus();
            confirmPasswordLayout.setError("This field is required.");
            animateView(confirmPasswordLayout, Techniques.Wobble);
        } else if (passwordInput.getText() != null &&
                confirmPasswordInput.getText() != null &&
                !passwordInput.getText()
                        .toString()
                        .equals(confirmPasswordInput.getText().toString())) {
            isFormValid = false;
            confirmPasswordInput.requestFocus();
            confirmPasswordLayout.setError("Password not match.");
            animateView(confirmPasswordLayout, Techniques.Wobble);
        }

        // The checkbox is checked last, so when it is unchecked it takes the focus from any field
        // that failed above.
        if (!policyCheckbox.isChecked()) {
            isFormValid = false;
            policyCheckbox.requestFocus();
            policyCheckbox.setError("Please check this first.");
            animateView(policyCheckbox, Techniques.Wobble);
        }

        if (isFormValid) {
            // Stops builder.show() from running on an activity that is finishing or already
            // destroyed.
            if (isDestroyed() || isFinishing()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Processing your request...");
            // Stays non-cancellable until onAccountCreated, showRegistrationForm (after an error) or
            // onDestroy makes it cancellable and dismisses it.
            builder.setCancelable(false);
            // A new dialog is made on every valid submit. Because it cannot be cancelled, the user
            // cannot submit again until an outcome handler dismisses it.
            progressDialog = builder.show();
            progressBar.setVisibility(View.VISIBLE);
            registrationScroll.setVisibility(View.INVISIBLE);

            // The new account is signed in straight away, which is what lets uploadProfileImage
            // read its uid from getCurrentUser().
            firebaseAuth
                    .createUserWithEmailAndPassword(
                            emailInput.getText().toString(),
                            passwordInput.getText().toString())
                    .addOnSuccessListener(authResult -> uploadProfileImage(signUpGoogleButton, authResult))
                    .addOnFailureListener(e -> onSignUpError(signUpGoogleButton, e));
        }
    }

    /**
     * Shows the auth error, such as an email already in use, then restores the registration form
     * and closes the dialog.
     */
    private void onSignUpError(AppCompatButton signUpGoogleButton, Exception e) {
        Snackbar.make(signUpGoogleButton, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
        showRegistrationForm();
    }

    /**
     * The first step after the account exists. With a cropped image, it uploads the file to a
     * folder named after the new uid under a time-based name; the options, folder, name and auth
     * result travel on so the thumbnail step can reuse them. Without an image, it saves the
     * profile directly.
     */
    private void uploadProfileImage(AppCompatButton signUpGoogleButton, AuthResult authResult) {
        if (imageUri != null) {
            // Not used by the full-size upload; it is read only in saveThumbnailUpload. With the
            // sample size below, a 1000 by 1000 crop decodes to 500 by 500.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decode the thumbnail at half resolution
            options.inSampleSize = 2;
            final StorageReference uploadsRef = FirebaseStorage
                    .getInstance()
                    .getReference()
                    .child("Users Profile Image")
                    .child(firebaseAuth.getCurrentUser().getUid());
            final String fileName = dateFormat.format(new Date());
            final StorageTask<UploadTask.TaskSnapshot> imageUploadTask = uploadsRef
                    .child(fileName)
                    .putFile(imageUri);

            // onImageUploadResult receives every outcome of the upload, and onUploadError is also
            // called when the upload fails.
            imageUploadTask
                    .addOnCompleteListener(task -> onImageUploadResult(signUpGoogleButton, options, uploadsRef,
                            fileName, authResult, task))
                    .addOnFailureListener(e -> onUploadError(signUpGoogleButton, e));
        } else {
            // With both URIs null, the profile gets no thumbnail or image keys. Passing false
            // marks this as an email sign-up, so onAccountCreated sends a verification email.
            saveUserProfile(
                    null,
                    null,
                    firstNameInput.getText().toString(),
                    lastNameInput.getText().toString(),
                    emailInput.getText().toString(),
                    authResult.getUser(),
                    false);
        }
    }

    /**
     * The second step of email sign-in. It reads the users document keyed by the uid, and
     * onUserDocumentLoaded decides whether the user gets in.
     */
    private void fetchUserDocument(AppCompatButton signUpGoogleButton, AuthResult authResult) {
        if (authResult.getUser() == null) {
            Snackbar.make(signUpGoogleButton,
                    "Something went wrong please try again.",
                    Snackbar.LENGTH_LONG)
                    .show();
            progressBar.setVisibility(View.GONE);
            signInScroll.setVisibility(View.VISIBLE);
            return;
        }
        firestore
                .collection(getString(R.string.users))
                .document(authResult
                        .getUser()
                        .getUid())
                .get()
                .addOnSuccessListener(ds -> onUserDocumentLoaded(signUpGoogleButton, authResult, ds))
                .addOnFailureListener(e -> onSignInError(signUpGoogleButton, e));
    }

    /**
     * Second step of email sign-in: reads the user document and decides whether to let the user
     * in. Without a user document the sign-in form comes back.
     */
    private void onUserDocumentLoaded(AppCompatButton signUpGoogleButton, AuthResult authResult, DocumentSnapshot ds) {
        if (ds == null || !ds.exists()) {
            Snackbar.make(signUpGoogleButton,
                    "Error please try again.",
                    Snackbar.LENGTH_LONG)
                    .show();
            progressBar.setVisibility(View.GONE);
            signInScroll.setVisibility(View.VISIBLE);
            return;
        }
        if (ds.exists()) {
            try {
                // Only a document whose isRegularUser flag is true requires a verified email; a
                // missing or false flag lets an unverified user through. Example: flag true and
                // not verified means a fresh verification email, a sign-out and the sign-in form.
                Boolean isRegularUser = ds.getBoolean(getString(R.string.isRegularUser));
                if (isRegularUser != null &&
                        isRegularUser &&
                        !authResult.getUser().isEmailVerified()) {
                    authResult
                            .getUser()
                            .sendEmailVerification()
                            .addOnSuccessListener(aVoid -> onVerificationEmailSent(signUpGoogleButton, aVoid))
                            .addOnFailureListener(e -> onVerificationSendError(signUpGoogleButton, e));
                    // Returns before initPostList, so this user never reaches the profile view;
                    // both handlers sign the user out.
                    return;
                }
                // The credentials are cleared only for a user who is let in.
                signInEmailInput.setText(null);
                signInPassword.setText(null);
            } catch (Exception ex) {
                Snackbar.make(signUpGoogleButton,
                        "Something went wrong please contact your service provider.",
                        Snackbar.LENGTH_LONG)
                        .show();
                progressBar.setVisibility(View.GONE);
                signInScroll.setVisibility(View.VISIBLE);
                return;
            }
            // If this throws, nothing resets the view, so the progress bar stays visible and the
            // sign-in form stays invisible, as set when sign-in began.
            try {
                initPostList();
            } catch (Exception ignored) {
                // The current screen stays as it is
            }
        }
    }

    /**
     * Shows the auth error, such as a wrong password or an unknown email, and brings back the
     * sign-in form.
     */
    private void onEmailSignInError(AppCompatButton signUpGoogleButton, Exception e) {
        Snackbar.make(signUpGoogleButton,
                "Error : " + e.getMessage(),
                Snackbar.LENGTH_LONG)
                .show();
        progressBar.setVisibility(View.GONE);
        signInScroll.setVisibility(View.VISIBLE);
    }

    /**
     * The full image is already uploaded at this point, but its download URL could not be read.
     */
    private void onImageUrlError(AppCompatButton signUpGoogleButton, Exception e) {
        Snackbar.make(signUpGoogleButton,
                "Error : " + e.getMessage(),
                Snackbar.LENGTH_LONG)
                .show();
        showRegistrationForm();
    }

    /**
     * Runs once the download URL of the full upload (imageUrl) is known. Decodes the cropped file from
     * its local path, re-encodes it as JPEG and stores it in the thumbnail folder under the same
     * file name.
     */
    private void saveThumbnailUpload(AppCompatButton signUpGoogleButton,
                                     BitmapFactory.Options options,
                                     StorageReference uploadsRef,
                                     String fileName,
                                     AuthResult authResult,
                                     Uri imageUrl) {
        // Returns without touching the dialog; onDestroy dismisses it when the activity goes away.
        if (isDestroyed() || isFinishing()) return;
        // The local path of the cropped file is needed to decode it again; without a path, the
        // flow ends at the registration form.
        if (imageUri.getPath() == null) {
            Snackbar.make(signUpGoogleButton,
                    "Error : Something went wrong please try again.",
                    Snackbar.LENGTH_LONG)
                    .show();
            showRegistrationForm();
            return;
        }
        //converting image to bitmap
        final Bitmap bitmap = BitmapFactory.decodeFile(new File(imageUri.getPath())
                .getAbsolutePath(), options);
        // JPEG at quality 50 of 100 keeps the thumbnail small; its bytes go to a thumbnail
        // subfolder of the same uid folder, under the full image's file name.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] fileInBytes = baos.toByteArray();
        final UploadTask uploadTask = uploadsRef
                .child(getResources().getString(R.string.thumbnail))
                .child(fileName)
                .putBytes(fileInBytes);
        uploadTask
                .addOnSuccessListener(taskSnapshot -> onThumbnailUploadResult(imageUrl, authResult, signUpGoogleButton, taskSnapshot))
                .addOnFailureListener(e -> onUploadError(signUpGoogleButton, e));
    }

    /**
     * imageUrl is the URL of the full upload; the compressed copy's URL is fetched here.
     */
    private void onThumbnailUploadResult(Uri imageUrl, AuthResult authResult, AppCompatButton signUpGoogleButton, UploadTask.TaskSnapshot taskSnapshot) {
        if (taskSnapshot.getMetadata() != null &&
                taskSnapshot.getMetadata().getReference() != null) {
            final Task<Uri> thumbnailUrlTask =
                    taskSnapshot.getMetadata().getReference().getDownloadUrl();
            // On success, both URLs go on to the profile. On failure, both listeners below run,
            // each showing a Snackbar and restoring the registration form.
            thumbnailUrlTask.addOnSuccessListener(thumbnailUrl -> onProfileImageUploaded(imageUrl, authResult, thumbnailUrl))
                    .addOnFailureListener(e -> onDownloadUrlError(signUpGoogleButton, e))
                    .addOnFailureListener(e -> onDownloadUrlFailure(signUpGoogleButton, e));
        } else {
            Snackbar.make(signUpGoogleButton,
                    "Error : Something went wrong please try again.",
                    Snackbar.LENGTH_LONG)
                    .show();
            showRegistrationForm();
        }
    }

    private void onDownloadUrlError(AppCompatButton signUpGoogleButton, Exception e) {
        Snackbar.make(signUpGoogleButton,
                "Error : " + e.getMessage(),
                Snackbar.LENGTH_LONG)
                .show();
        showRegistrationForm();
    }

    private void onDownloadUrlFailure(AppCompatButton signUpGoogleButton, Exception e) {
        Snackbar.make(signUpGoogleButton,
                "Error : " + e.getMessage(),
                Snackbar.LENGTH_LONG)
                .show();
        showRegistrationForm();
    }

    /**
     * Note the argument order saveUserProfile expects: the thumbnail URL comes first, then the
     * full image URL.
     */
    private void onProfileImageUploaded(Uri imageUrl, AuthResult authResult, Uri thumbnailUrl) {
        saveUserProfile(
                thumbnailUrl,
                imageUrl,
                firstNameInput.getText().toString(),
                lastNameInput.getText().toString(),
                emailInput.getText().toString(),
                authResult.getUser(),
                false);
    }

    /**
     * The shared recovery for a failed email sign-up step. It hides the progress bar, shows the
     * registration form again and releases the non-cancellable dialog, so the user can edit and
     * resubmit.
     */
    private void showRegistrationForm() {
        progressBar.setVisibility(View.GONE);
        registrationScroll.setVisibility(View.VISIBLE);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the users document for both sign-up paths and merges it, so stored fields missing
     * from this map survive. Names are title-cased and then trimmed, the time is epoch
     * milliseconds, and isRegularUser is set true for Google accounts too. isGoogleUser only
     * steers what the success and failure handlers do next.
     */
    private void saveUserProfile(Uri thumbnailUri,
                                 Uri profileImageUri,
                                 String firstName,
                                 String lastName,
                                 String email,
                                 FirebaseUser user,
                                 boolean isGoogleUser) {
        Map<String, Object> userProfileMap = new HashMap<>();
        userProfileMap.put(getString(R.string.isRegularUser), true);
        userProfileMap.put(getString(R.string.time), new Date().getTime());
        userProfileMap.put(getString(R.string.fname), TitleCaseHelper.toTitleCase(firstName).trim());
        userProfileMap.put(getString(R.string.lname), TitleCaseHelper.toTitleCase(lastName).trim());
        userProfileMap.put(getString(R.string.emailAd), email.trim());

        // Image URLs are written only when both are present. A Google account with no photo URL
        // therefore gets no image keys.
        if (thumbnailUri != null &&
                profileImageUri != null) {
            userProfileMap.put(getString(R.string.thumbnail), thumbnailUri.toString());
            userProfileMap.put(getString(R.string.image), profileImageUri.toString());
        }

        // The document id is the auth uid, the same key that fetchUserDocument and
        // onGoogleSignInComplete read back.
        firestore.collection(getString(R.string.users))
                .document(user.getUid())
                .set(userProfileMap, SetOptions.merge())
                .addOnSuccessListener(aVoid -> onAccountCreated(isGoogleUser, user, aVoid))
                .addOnFailureListener(e -> onProfileSaveError(isGoogleUser, e));
    }

    /**
     * The profile write failed: a Google user gets the sign-in form back, an email sign-up the
     * registration form (which also closes the progress dialog).
     */
    private void onProfileSaveError(boolean isGoogleUser, Exception e) {
        Snackbar.make(progressBar,
                "Error : " + e.getMessage(),
                Snackbar.LENGTH_LONG)
                .show();
        if (isGoogleUser) {
            progressBar.setVisibility(View.GONE);
            signInScroll.setVisibility(View.VISIBLE);
        } else {
            showRegistrationForm();
        }
    }

    /**
     * For email sign-up, it sends a verification email, and onSignUpComplete signs the new user
     * out so they must verify before signing in. For Google sign-up, it opens the post list for
     * the Firebase session that already exists.
     */
    private void onAccountCreated(boolean isGoogleUser, FirebaseUser user, Void aVoid) {
        if (!isGoogleUser) {
            user
                    .sendEmailVerification()
                    .addOnSuccessListener(this::onSignUpComplete)
                    .addOnFailureListener(this::onVerificationEmailError);
        } else {
            // Signs out of the Google client only; the Firebase session from signInWithCredential
            // stays, so initPostList still finds a current user.
            googleSignInClient.signOut();
            signInEmailInput.setText(null);
            signInPassword.setText(null);
            try {
                initPostList();
            } catch (Exception ex) {
                Toast.makeText(Profile.this,
                        "Something went wrong please try again later.",
                        Toast.LENGTH_SHORT).show();
                FirebaseCrashlytics.getInstance().recordException(ex);
                progressBar.setVisibility(View.GONE);
                registrationScroll.setVisibility(View.GONE);
                profileParent.setVisibility(View.GONE);
                signInScroll.setVisibility(View.VISIBLE);
                animateView(signInScroll, Techniques.FadeInUp);
            }
        }
        // Runs as soon as the verification request starts, not when it finishes. Only the email
        // path ever showed this dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }
    }

    /**
     * The account and its profile already exist at this point; only the registration form comes
     * back, and the dialog closes.
     */
    private void onVerificationEmailError(Exception e) {
        Snackbar.make(progressBar,
                "Something went wrong please contact your service provider.",
                Snackbar.LENGTH_LONG)
                .show();
        showRegistrationForm();
    }

    /**
     * Resets every registration input, signs out the new account so it cannot reach the profile
     * unverified, and slides back to the sign-in form with the success message.
     */
    private void onSignUpComplete(Void aVoid) {
        firstNameInput.setText(null);
        lastNameInput.setText(null);
        emailInput.setText(null);
        passwordInput.setText(null);
        confirmPasswordInput.setText(null);
        userImage.setImageURI(null);
        policyCheckbox.setChecked(false);
        firebaseAuth.signOut();
        progressBar.setVisibility(View.GONE);
        animateView(registrationScroll, Techniques.FadeOutLeft);
        animateView(signInScroll, Techniques.FadeIn);
        signInScroll.setVisibility(View.VISIBLE);
        Snackbar.make(progressBar,
                "Success! Email verification was sent, please verify your account to log in.",
                Snackbar.LENGTH_LONG).show();
    }

    private void onUploadError(AppCompatButton signUpGoogleButton, Exception e) {
        // If anything goes wrong
        Snackbar.make(signUpGoogleButton,
                "Error : " + e.getMessage(),
                Snackbar.LENGTH_LONG)
                .show();
        //Upload failed show the submit form..
        showRegistrationForm();
    }

    /**
     * Receives every outcome of the full-size upload. On success, it fetches that file's download
     * URL and continues in saveThumbnailUpload; a missing result, metadata or reference counts as
     * a failure and brings back the registration form.
     */
    private void onImageUploadResult(AppCompatButton signUpGoogleButton,
                                     BitmapFactory.Options options,
                                     StorageReference uploadsRef,
                                     String fileName,
                                     AuthResult authResult,
                                     Task<UploadTask.TaskSnapshot> task) {
        if (task.isSuccessful()) {
            if (task.getResult() != null && task.getResult().getMetadata() != null
                    && task.getResult().getMetadata().getReference() != null) {
                final Task<Uri> imageUrlTask =
                        task.getResult().getMetadata().getReference().getDownloadUrl();
                imageUrlTask.addOnSuccessListener(imageUrl -> saveThumbnailUpload(signUpGoogleButton, options, uploadsRef,
                        fileName, authResult, imageUrl))
                        .addOnFailureListener(e -> onImageUrlError(signUpGoogleButton, e));
            } else {
                Snackbar.make(signUpGoogleButton,
                        "Error : Something went wrong please try again.",
                        Snackbar.LENGTH_LONG)
                        .show();
                showRegistrationForm();
            }
        } else {
            if (task.getException() != null) {
                Snackbar.make(signUpGoogleButton,
                        "Error : " + task.getException().getMessage(),
                        Snackbar.LENGTH_LONG)
                        .show();
                showRegistrationForm();
            }
        }
    }

    /**
     * Signs out here too, so a regular user with an unverified email keeps no session even when
     * the email could not be sent.
     */
    private void onVerificationSendError(AppCompatButton signUpGoogleButton, Exception e) {
        firebaseAuth.signOut();
        Snackbar.make(signUpGoogleButton, "Something went wrong please contact your service provider.",
                Snackbar.LENGTH_LONG)
                .show();
        progressBar.setVisibility(View.GONE);
        signInScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Signing out after sending means the user must verify and then sign in again through the
     * form.
     */
    private void onVerificationEmailSent(AppCompatButton signUpGoogleButton, Void aVoid) {
        firebaseAuth.signOut();
        Snackbar.make(signUpGoogleButton, "Email verification was sent. Please verify your account first.",
                Snackbar.LENGTH_LONG)
                .show();
        progressBar.setVisibility(View.GONE);
        signInScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Plays a 700 ms animation on the view. Only FadeOutLeft changes visibility, setting the view
     * GONE at the end; fade-ins rely on the caller setting VISIBLE.
     */
    private void animateView(View view, Techniques techniques) {
        YoYo.with(techniques)
                .duration(700)
                .withListener(
                        new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Without this, a form that faded out left would stay VISIBLE and
                                // take up layout space behind the other form.
                                if (techniques == Techniques.FadeOutLeft) view.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        })
                .playOn(view);
    }

    /**
     * matches() must cover the whole string, so a valid address followed by a trailing space
     * counts as invalid.
     */
    private boolean isInvalidEmail(String emailAddress) {
        return !Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    /**
     * \p{L} accepts a letter from any script; space, apostrophe and hyphen are the only other
     * characters allowed, and + requires at least one. Example: a name containing a digit or a
     * period is invalid.
     */
    private boolean isInvalidName(String name) {
        Pattern pattern;
        Matcher matcher;
        final String NAME_PATTERN = "^[\\p{L} '-]+$";
        pattern = Pattern.compile(NAME_PATTERN);
        matcher = pattern.matcher(name);
        return !matcher.matches();
    }

    /**
     * Counts UTF-16 chars. Example: five characters is too short, and six passes.
     */
    private boolean isShortPassword(String password) {
        return password.length() < 6;
    }

    /**
     * Hides the soft keyboard for the window of the given view; without an input manager it does
     * nothing.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The Settings action opens the system app-details screen, where storage access can be granted
     * by hand. The package name is a literal here, so it has to match the application id for the
     * intent to reach this app's page.
     */
    private void showPermissionDeniedSnackbar(Context context, View view) {
        final Snackbar snackbar = Snackbar
                .make(view, "Permission denied.", Snackbar.LENGTH_LONG);
        snackbar.setAction("Settings", v -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", "com.renbetro.nonton.bola", null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
        snackbar.show();
    }

    /**
     * Builds the post list for the signed-in user and switches to the profile view. Each call
     * resets isInitialLoad and isFirstSnapshot, so listener additions are ignored until the first
     * page lands, and the listener's first snapshot is never added. Callers wrap this in try/catch
     * and fall back to the sign-in form.
     */
    private void initPostList() {
        if (isDestroyed() || isFinishing()) return;
        isInitialLoad = true;
        isFirstSnapshot = true;
        // Loads the next page whenever a scroll leaves the list unable to scroll further down.
        // The listener of an earlier call is dropped first, so only one stays.
        postRecycler.clearOnScrollListeners();
        postRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!recyclerView.canScrollVertically(1) &&
                        !isDestroyed() &&
                        !isFinishing()) {
                    loadMorePosts();
                }
            }
        });
        // Checked after the scroll listener is added; returning here leaves the current view as it
        // is and throws nothing.
        if (firebaseAuth.getCurrentUser() == null) {
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Current user went null at initialItems()"));
            return;
        }
        // Each call builds a new adapter over the same posts list.
        postAdapter = new PostAdapter3
                (this, posts, true, true, firebaseAuth.getCurrentUser().getUid());
        layoutManager = new LinearLayoutManager(this);
        postRecycler.setLayoutManager(layoutManager);
        postRecycler.setAdapter(postAdapter);
        postRecycler.setHasFixedSize(true);
        postRecycler.setItemViewCacheSize(5);
        // Keeps up to five spare views of view type 1 in the pool.
        postRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);
        // The first page: this user's posts, newest first by time, five per page. Combining the
        // equality filter with the ordering needs a matching composite index in Firestore, or the
        // get fails.
        postsQuery = firestore.collection(getResources().getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), firebaseAuth.getCurrentUser().getUid())
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(5);
        postsQuery
                .get()
                .addOnCompleteListener(this::onPostsPageLoaded);
        // The live listener has no ordering or limit, so its first snapshot reports every post the
        // user has; this is why those ADDED events are skipped.
        postsListener = firestore
                .collection(getResources().getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), firebaseAuth.getCurrentUser().getUid())
                .addSnapshotListener(this::onPostsChanged);
        // Switches to the profile view right away, before either query has answered.
        progressBar.setVisibility(View.GONE);
        signInScroll.setVisibility(View.GONE);
        registrationScroll.setVisibility(View.GONE);
        profileParent.setVisibility(View.VISIBLE);
        animateView(postRecycler, Techniques.FadeIn);
    }

    /**
     * Applies live changes to posts. An error is only logged, and a null snapshot leaves both the
     * list and isFirstSnapshot as they are.
     */
    private void onPostsChanged(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
        if (e != null) Log.w("Posts", "ERROR : ", e);
        if (queryDocumentSnapshots != null) {
            for (DocumentChange dc : queryDocumentSnapshots.getDocumentChanges()) {
                switch (dc.getType()) {
                    case ADDED:
                        // While isInitialLoad is true, and in the first snapshot whenever it
                        // comes, ADDED events are skipped. The first snapshot reports every
                        // existing post as added, and those posts arrive through the paged query
                        // instead. Later additions go to the top, because pages are ordered newest
                        // first.
                        if (!isInitialLoad && !isFirstSnapshot && !queryDocumentSnapshots.getMetadata().hasPendingWrites()) {
                            final Post addedItem = dc.getDocument().toObject(Post.class)
                                    .withId(dc.getDocument().getId());
                            posts.add(0, addedItem);
                            postAdapter.notifyItemInserted(1);
                            postAdapter.notifyItemRangeChanged(1, posts.size() + 1);
                            if (noContentText.getVisibility() == View.VISIBLE)
                                noContentText.setVisibility(View.GONE);
                        }
                        break;
                    case MODIFIED:
                        // Linear search by DocumentID. A change to a post not yet paged in matches
                        // nothing and is dropped; that post shows its current data when its page
                        // loads.
                        for (int i = 0; i < posts.size(); i++) {
                            if (dc
                                    .getDocument()
                                    .getId()
                                    .equals(posts.get(i).DocumentID)) {
                                final Post modifiedItem = dc
                                        .getDocument()
                                        .toObject(Post.class)
                                        .withId(dc
                                                .getDocument()
                                                .getId());
                                posts.set(i, modifiedItem);
                                // The adapter is notified at the list index plus one, here and in
                                // REMOVED below.
                                postAdapter.notifyItemChanged(i + 1);
                                Log.i("Posts", "Updated Post: "
                                        + posts.get(i).getDescription());
                                break;
                            }
                        }
                        break;
                    case REMOVED:
                        for (int i = 0; i < posts.size(); i++) {
                            if (dc
                                    .getDocument()
                                    .getId()
                                    .equals(posts.get(i).DocumentID)) {
                                Log.i("Posts", "Removed Post: "
                                        + posts.get(i).getDescription());
                                posts.remove(i);
                                postAdapter.notifyItemRemoved(i + 1);
                                postAdapter.notifyItemRangeChanged(i + 1, posts.size());
                                // Removing the last post brings back the empty-list message.
                                if (posts.isEmpty()) {
                                    noContentText.setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                        }
                        break;
                }
            }
            // Set only after every change is processed, so the ADDED skip covers the whole first
            // snapshot, even one that arrives before the first page.
            isFirstSnapshot = false;
        }
    }

    /**
     * Handles the first page. While isInitialLoad is true, the list is cleared before posts are
     * added, so a repeated initPostList replaces the list instead of appending. A failed query
     * changes nothing, which leaves isInitialLoad true and live additions ignored.
     */
    private void onPostsPageLoaded(Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            if (task.getResult() != null && !task.getResult().isEmpty()) {
                if (isInitialLoad) {
                    posts.clear();
                    // The cursor is the page's last document, taken before the loop; loadMorePosts
                    // starts after it.
                    lastSnapshot = task.getResult().getDocuments().get(task.getResult().size() - 1);
                }
                int i = 0;
                for (DocumentSnapshot ds : task.getResult()) {
                    //mapping document contents into model class
                    final Post post = ds.toObject(Post.class);
                    if (post == null) continue;
                    post.withId(ds.getId());
                    posts.add(post);
                    postAdapter.notifyItemInserted(posts.size() + 1);
                    Log.i("Posts", "Data fetched from " +
                            (ds.getMetadata().hasPendingWrites() ? "Local" : "Server") +
                            "\n" + ds.getData());
                    // The flag turns false only after the page's last post is added. Example: with
                    // a full page of five, it flips at i == 4.
                    if (i == task.getResult().size() - 1) isInitialLoad = false;
                    i++;
                }
                noContentText.setVisibility(View.GONE);
            } else {
                // An empty first page ends the initial load at once, so the next post created
                // shows up through the listener.
                isInitialLoad = false;
                noContentText.setVisibility(View.VISIBLE);
                animateView(noContentText, Techniques.FadeIn);
            }
        }
    }

    /**
     * Fetches the next 5 posts after lastSnapshot, in the same order as the first page. With no
     * cursor yet, a page still loading, or no signed-in user, it does nothing.
     */
    private void loadMorePosts() {
        if (lastSnapshot == null) return;
        if (firebaseAuth.getCurrentUser() == null) return;
        if (isLoadingMore) return;
        isLoadingMore = true;
        // Same filter and order as the first page, continued after the cursor document.
        postsQuery = firestore.collection(getResources()
                        .getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), firebaseAuth.getCurrentUser().getUid())
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .startAfter(lastSnapshot)
                .limit(5);

        postsQuery
                .get()
                .addOnCompleteListener(this::onMorePostsLoaded);
    }

    /**
     * Appends the next page. An empty page leaves lastSnapshot unchanged, so every later scroll to
     * the bottom runs the same query again and gets nothing.
     */
    private void onMorePostsLoaded(Task<QuerySnapshot> task) {
        isLoadingMore = false;
        if (task.isSuccessful()) {
            if (task.getResult() != null && !task.getResult().isEmpty()) {
                lastSnapshot = task.getResult().getDocuments().get(task.getResult().size() - 1);
                for (DocumentSnapshot ds : task.getResult()) {
                    //mapping document contents into model class
                    final Post post = ds.toObject(Post.class);
                    if (post == null) continue;
                    post.withId(ds.getId());
                    posts.add(post);
                    postAdapter.notifyItemInserted(posts.size() + 1);
                    Log.i("Posts", "Data fetched from " +
                            (ds.getMetadata().hasPendingWrites() ? "Local" : "Server") +
                            "\n" + ds.getData());
                }
            }
        } else if (!isDestroyed() && !isFinishing()) {
            Toast.makeText(this,
                    "Error: " + Objects.requireNonNull(task.getException()).getMessage(),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns true for every item; the up button goes through onBackPressed, so it also scrolls to
     * the top first.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return true;
    }

    /**
     * On a scrolled post list, back scrolls to the top instead of leaving. Once at the top, or
     * with no posts, the activity closes as usual.
     */
    @Override
    public void onBackPressed() {
        if (!posts.isEmpty() && postRecycler.canScrollVertically(-1)) {
            postRecycler.smoothScrollToPosition(0);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Before API 23, permissions are granted at install, so the cropper opens at once. Request
     * code 1 comes back in onRequestPermissionsResult.
     */
    private void requestImagePicker(View v) {
        // Check API version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check for the necessary permissions
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Asking User to give permission.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } else {
                openCropper();
            }
        } else {
            openCropper();
        }
    }

    /**
     * Opens the cropper with a 1:1 aspect and guidelines on; its result comes back in
     * onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void openCropper() {
        //Image Cropper
        if (isDestroyed() || isFinishing()) return;
        CropImage.ActivityBuilder cropImage =
                CropImage.activity();
        cropImage.setActivityTitle("Crop it!");
        cropImage.setActivityMenuIconColor(getResources().getColor(android.R.color.white));
        cropImage.setGuidelines(CropImageView.Guidelines.ON);
        cropImage.setAspectRatio(1, 1);
        cropImage.start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Code 1 here is the storage request from requestImagePicker. The Google sign-in activity
        // also uses 1, but its result arrives in onActivityResult, which is a separate path.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!isFinishing())
                    Toast.makeText(this, "Permission granted.", Toast.LENGTH_LONG).show();
                openCropper();
            } else {
                if (!isFinishing()) showPermissionDeniedSnackbar(this, userImage);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isDestroyed() || isFinishing()) return;
        // Code 1 here is the Google sign-in activity started by startGoogleSignIn.
        if (requestCode == 1) { //Google sign in
            try {
                // getResult(ApiException.class) throws ApiException when sign-in fails or is
                // cancelled; the catch below handles that case.
                GoogleSignInAccount account =
                        GoogleSignIn
                                .getSignedInAccountFromIntent(data)
                                .getResult(ApiException.class);
                if (account == null) {
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("GoogleSignInAccount went null"));
                    Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                } else {
                    firebaseAuthWithGoogle(account);
                }
            } catch (ApiException e) {
                // Google Sign In failed, update UI appropriately
                Toast.makeText(Profile.this,
                        e.getMessage(),
                        Toast.LENGTH_SHORT).show();
                Log.w("Posts", "Google sign in failed", e);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) { //for ImageCropper
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // The image shows in the avatar at once, but it is uploaded only after a
                // successful sign-up.
                imageUri = result.getUri();
                userImage.setImageURI(imageUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Snackbar.make(userImage,
                        "Error: " + result.getError().getMessage(),
                        Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential; the null second argument means no
     * access token is passed. A phone number is read from whoever was signed in to Firebase before
     * this call, and onGoogleUserDocumentLoaded merges it into the user document later.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        progressBar.setVisibility(View.VISIBLE);
        signInScroll.setVisibility(View.INVISIBLE);
        Log.d("Posts", "firebaseAuthWithGoogle:" + acct.getId());
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        final Map<String, Object> userData = new HashMap<>();
        if (firebaseAuth.getCurrentUser() != null) {
            final String phone = firebaseAuth.getCurrentUser().getPhoneNumber();
            if (phone != null && !phone.isEmpty())
                userData.put("mobile_number", phone);
        }
        firebaseAuth
                .signInWithCredential(credential)
                .addOnCompleteListener(task -> onGoogleSignInComplete(acct, userData, task));
    }

    /**
     * On success, reads the users document to tell a first Google sign-in from a returning one. On
     * failure with an exception, shows the message and returns to the sign-in form.
     */
    private void onGoogleSignInComplete(GoogleSignInAccount acct,
                                        Map<String, Object> userData,
                                        Task<AuthResult> task) {
        if (task.isSuccessful()) {
            // Sign in success, update UI with the signed-in user's information
            Log.d("Posts", "signInWithCredential:success");
            firestore
                    .collection(getString(R.string.users))
                    .document(firebaseAuth.getCurrentUser().getUid())
                    .get()
                    .addOnSuccessListener(ds -> onGoogleUserDocumentLoaded(task, acct, userData, ds))
                    .addOnFailureListener(this::showErrorToast);
        } else if (task.getException() != null) {
            // If sign in fails, display a message to the user.
            Toast.makeText(Profile.this,
                    task.getException().getMessage(),
                    Toast.LENGTH_SHORT).show();
            Log.w("Posts", "signInWithCredential:failure", task.getException());
            progressBar.setVisibility(View.GONE);
            signInScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No document yet, with an email present, means a first Google sign-in: the profile is built
     * from the Google account, using the photo URL as both thumbnail and image, and
     * onAccountCreated opens the list. Otherwise, it signs out of the Google client and opens the
     * list directly.
     */
    private void onGoogleUserDocumentLoaded(Task<AuthResult> task, GoogleSignInAccount acct, Map<String, Object> userData, DocumentSnapshot ds) {
        if (!ds.exists() && task.getResult() != null && acct.getEmail() != null) {
            saveUserProfile(
                    acct.getPhotoUrl(),
                    acct.getPhotoUrl(),
                    acct.getGivenName(),
                    acct.getFamilyName(),
                    acct.getEmail(),
                    task.getResult().getUser(),
                    true);
        } else {
            googleSignInClient.signOut();
            signInEmailInput.setText(null);
            signInPassword.setText(null);
            try {
                initPostList();
            } catch (Exception ex) {
                if (isDestroyed() || isFinishing()) return;
                Toast.makeText(Profile.this,
                        "Something went wrong please try again later.",
                        Toast.LENGTH_SHORT).show();
                FirebaseCrashlytics.getInstance().recordException(ex);
                progressBar.setVisibility(View.GONE);
                registrationScroll.setVisibility(View.GONE);
                profileParent.setVisibility(View.GONE);
                signInScroll.setVisibility(View.VISIBLE);
                animateView(signInScroll, Techniques.FadeInUp);
            }
        }
        // Runs on both branches; userData holds at most the phone number captured in
        // firebaseAuthWithGoogle.
        firestore
                .collection(getString(R.string.users))
                .document(firebaseAuth.getCurrentUser().getUid())
                .set(userData, SetOptions.merge());
    }

    private void onGoogleSignInClick(View v) {
        hideKeyboard(v);
        startGoogleSignIn();
    }

    /**
     * Its result arrives in onActivityResult under request code 1.
     */
    private void startGoogleSignIn() {
        final Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 1);
    }

    /**
     * Any failure to open the policy link, such as no app being able to view it, is shown as a
     * toast.
     */
    private void openPolicy(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
                    .getString(R.string.policyLink))));
        } catch (Exception e) {
            Toast.makeText(this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Checks only the sign-in email field, with the same rules as onSignInClick, then asks
     * Firebase to send a reset email. Both outcomes bring back the sign-in form with a Snackbar.
     */
    private void sendPasswordReset(AppCompatButton signUpGoogleButton, View v) {
        signInEmailInput.clearFocus();
        emailLayout.setError(null);

        boolean isFormValid = true;

        if (signInEmailInput.getText() != null &&
                signInEmailInput.getText().toString().isEmpty()) {
            isFormValid = false;
            signInEmailInput.requestFocus();
            emailLayout.setError("This field is required.");
            animateView(emailLayout, Techniques.Wobble);
        } else if (signInEmailInput.getText() != null &&
                isInvalidEmail(signInEmailInput.getText().toString())) {
            isFormValid = false;
            signInEmailInput.requestFocus();
            emailLayout.setError("Invalid email address.");
            animateView(emailLayout, Techniques.Wobble);
        }

        if (isFormValid) {
            progressBar.setVisibility(View.VISIBLE);
            signInScroll.setVisibility(View.INVISIBLE);

            firebaseAuth
                    .sendPasswordResetEmail(
                            signInEmailInput.getText().toString())
                    .addOnSuccessListener(aVoid -> onResetPasswordSent(signUpGoogleButton, aVoid))
                    .addOnFailureListener(e -> onResetPasswordError(signUpGoogleButton, e));
        }
    }

    private void onResetPasswordError(AppCompatButton signUpGoogleButton, Exception e) {
        progressBar.setVisibility(View.GONE);
        signInScroll.setVisibility(View.VISIBLE);
        Snackbar.make(signUpGoogleButton, "Error : " +
                e.getMessage(), Snackbar.LENGTH_LONG).show();
    }

    private void onResetPasswordSent(AppCompatButton signUpGoogleButton, Void aVoid) {
        progressBar.setVisibility(View.GONE);
        signInScroll.setVisibility(View.VISIBLE);
        Snackbar.make(signUpGoogleButton,
                "Success! Reset password request was sent to your email.",
                Snackbar.LENGTH_LONG).show();
    }

    /**
     * Registration happens here, but unregistration happens only in onDestroy, so session events
     * still arrive while the activity is stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread. Only a status with userExist false does anything: it shows
     * sign-in and drops the list, adapter, listener, cursor and query, so the next initPostList
     * starts fresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SessionUpdateStatus status) {
        if (!status.userExist) {
            registrationScroll.setVisibility(View.GONE);
            profileParent.setVisibility(View.GONE);
            signInScroll.setVisibility(View.VISIBLE);
            animateView(signInScroll, Techniques.FadeInUp);
            postRecycler.setAdapter(null);
            posts.clear();
            if (postAdapter != null) postAdapter.notifyDataSetChanged();
            if (postsListener != null) postsListener.remove();
            // Set to null after removal, so onDestroy does not remove the same registration a
            // second time.
            postsListener = null;
            lastSnapshot = null;
            postAdapter = null;
            postsQuery = null;
        }
    }
}
