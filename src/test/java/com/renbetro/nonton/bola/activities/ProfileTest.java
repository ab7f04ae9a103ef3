/*
 * Walks the Profile activity through sign-in, registration, Google sign-in, password reset and the
 * user's own posts, using the test Firebase Auth, Firestore and Storage. Static helpers seed state
 * first: account() creates an email user with its users document and signs out again, post()
 * writes a posts document, and await() polls a Task until it completes so seeding is finished
 * before open() builds the screen. The screen is then driven by typing into fields and clicking
 * buttons. Most checks poll with TestHost.waitUntil because Firebase callbacks arrive
 * asynchronously. Native graphics mode makes the bitmaps made for the cropper encode and decode as
 * real images.
 */
package com.renbetro.nonton.bola.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.TestHost;
import com.renbetro.nonton.bola.models.SessionUpdateStatus;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Profile as a user meets it: sign in, register, Google sign-in, password reset, own posts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The one error text that every empty required field shows.
     */
    private static final String REQUIRED = "This field is required.";

    @Test
    public void verifiedUserSignsInAndSeesOwnPosts() {
        String uid = account("ann@example.com", true);
        // Marking the email verified before sign-in lets this regular user past the verification
        // check.
        FirebaseAuth.markEmailVerified("ann@example.com");
        post(uid, "p1", 1000, "Derby tonight");
        Profile profile = open();

        signIn(profile, "ann@example.com", "secret1");

        RecyclerView list = profile.findViewById(R.id.postRecycler);
        // Two rows are expected: the single post and a row showing the name from the users
        // document.
        assertTrue(TestHost.waitUntil(() -> list.getChildCount() == 2 && shows(list, "Derby tonight")));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profileParent).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.linearSignIn).getVisibility());
        assertTrue(shows(list, "Ann Lee"));
    }

    @Test
    public void registrationWithImageWritesUserAndAsksForVerification() throws Exception {
        // Granted up front so the avatar tap leads straight to the cropper request that pickImage
        // expects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Profile profile = open();
        registerBobWithImage(profile);

        // Registration ends signed out, with only a verification mail sent; the first and last
        // name typed in lowercase are stored capitalised.
        assertTrue(TestHost.waitUntil(() -> shows(profile.getWindow().getDecorView(),
                "Success! Email verification was sent, please verify your account to log in.")));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(List.of("VERIFY_EMAIL bob@example.com"), FirebaseAuth.getSentMails());
        DocumentSnapshot user = only(await(FirebaseFirestore.getInstance().collection("users").get()).getDocuments());
        assertEquals("Bob", user.getString("fname"));
        assertEquals("Ray", user.getString("lname"));
        assertEquals("bob@example.com", user.getString("email"));
        assertEquals(Boolean.TRUE, user.getBoolean("isRegularUser"));
        // The image fields hold file URIs; the thumbnail has the same file name inside a folder
        // named thumbnail.
        File image = new File(Uri.parse(user.getString("image")).getPath());
        File thumbnail = new File(Uri.parse(user.getString("thumbnail")).getPath());
        assertTrue(image.isFile() && thumbnail.isFile());
        assertEquals(image.getName(), thumbnail.getName());
        assertEquals("thumbnail", thumbnail.getParentFile().getName());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.linearSignIn).getVisibility());
    }

    @Test
    public void ownPostsPageOnScrollFollowLiveChangesAndLeaveOnSignOut() {
        String uid = account("ann@example.com", false);
        // Six own posts with times 1000 to 6000, plus one by another user that must never appear.
        for (int i = 1; i <= 6; i++) post(uid, "p" + i, i * 1000L, "Post " + i);
        post("someone-else", "x", 9000, "Not mine");
        Profile profile = open();
        signIn(profile, "ann@example.com", "secret1");
        RecyclerView list = profile.findViewById(R.id.postRecycler);
        assertTrue(TestHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6));

        // Scrolling to the bottom loads the next page, taking the count from six to seven; a post
        // written afterwards arrives through the live listener, making eight.
        list.scrollBy(0, 100_000);
        assertTrue(TestHost.waitUntil(() -> list.getAdapter().getItemCount() == 7));
        post(uid, "p7", 7000, "Fresh post");
        assertTrue(TestHost.waitUntil(() -> list.getAdapter().getItemCount() == 8));
        list.scrollToPosition(0);
        assertTrue(TestHost.waitUntil(() -> shows(list, "Fresh post")));

        // Signs out and posts the same SessionUpdateStatus(false) event that MainActivity's
        // sign-out sends, then idles so the screen swaps back to the sign-in form.
        FirebaseAuth.getInstance().signOut();
        EventBus.getDefault().post(new SessionUpdateStatus(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.linearSignIn).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profileParent).getVisibility());
    }

    @Test
    public void signInAndResetFieldsShowTheirErrors() {
        Profile profile = open();
        TextInputLayout email = profile.findViewById(R.id.emailTL), password = profile.findViewById(R.id.passTL);

        // Submitting empty fields marks both with the required error.
        profile.findViewById(R.id.signInBtn).performClick();
        assertEquals(REQUIRED, email.getError());
        assertEquals(REQUIRED, password.getError());

        // An address with no top-level domain and a five-character password are both rejected; the
        // forgot-password link applies the same email check and sends nothing.
        type(profile, R.id.cEmail, "ann@example");
        type(profile, R.id.cPass, "12345");
        profile.findViewById(R.id.signInBtn).performClick();
        assertEquals("Invalid email address.", email.getError());
        assertEquals("Password is too short.", password.getError());
        profile.findViewById(R.id.forgotPass).performClick();
        assertEquals("Invalid email address.", email.getError());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets any queued work run, so these checks show that no sign-in happened and
        // no mail was sent.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(FirebaseAuth.getSentMails().isEmpty());

        type(profile, R.id.cEmail, "ann@example.com");
        profile.findViewById(R.id.forgotPass).performClick();
        assertTrue(TestHost.waitUntil(() -> shows(profile.getWindow().getDecorView(),
                "Success! Reset password request was sent to your email.")));
        // getSentMails records one entry per mail, as the mail type followed by the address.
        assertEquals(List.of("PASSWORD_RESET ann@example.com"), FirebaseAuth.getSentMails());
    }

    @Test
    public void registrationFieldsShowTheirErrorsAndPolicyLinkOpens() {
        Profile profile = open();
        profile.findViewById(R.id.signUpBtn).performClick();
        // The TextInputLayouts in form order, matched by index against the errors array below.
        int[] layouts = {R.id.firstName, R.id.lastName, R.id.emailAddress, R.id.password, R.id.confirmPassword};

        profile.findViewById(R.id.signUnBtn1).performClick();
        for (int id : layouts) assertEquals(REQUIRED, ((TextInputLayout) profile.findViewById(id)).getError());
        assertEquals("Please check this first.", ((CheckBox) profile.findViewById(R.id.policyCheckbox)).getError());

        // Each value breaks one rule: a digit in the first name, a dot in the last name, no @ in
        // the email, a five-character password and a confirmation that does not match.
        type(profile, R.id.fname, "Bob2");
        type(profile, R.id.lname, "R.");
        type(profile, R.id.email, "bob at example.com");
        type(profile, R.id.passTxt, "12345");
        type(profile, R.id.confirmPass, "12346");
        profile.findViewById(R.id.signUnBtn1).performClick();
        String[] errors = {"Invalid name.", "Invalid name.", "Invalid email address.", "Password is too short.", "Password not match."};
        for (int i = 0; i < layouts.length; i++)
            assertEquals(errors[i], ((TextInputLayout) profile.findViewById(layouts[i])).getError());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        profile.findViewById(R.id.policy).performClick();
        Intent policy = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // The policy link opens the policyLink string resource as an ACTION_VIEW intent.
        assertEquals(profile.getString(R.string.policyLink), policy.getDataString());
    }

    @Test
    public void unverifiedRegularUserGetsVerificationMailAndStaysOut() {
        // A regular user whose email is unverified is sent a verification mail and signed out
        // again.
        account("carl@example.com", true);
        Profile profile = open();

        signIn(profile, "carl@example.com", "secret1");

        assertTrue(TestHost.waitUntil(() -> shows(profile.getWindow().getDecorView(),
                "Email verification was sent. Please verify your account first.")));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(List.of("VERIFY_EMAIL carl@example.com"), FirebaseAuth.getSentMails());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.linearSignIn).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profileParent).getVisibility());
    }

    @Test
    public void googleSignInWritesNewUserAndShowsProfile() {
        Profile profile = open();
        // The Google button starts a sign-in for result; SignInHubActivity is built from that
        // intent and its form is filled by child index, 1 to 3 being email, first and last name,
        // and 4 the submit.
        profile.findViewById(R.id.signUpGmailBtn).performClick();
        IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, request.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) hub.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("gina@example.com");
        ((EditText) form.getChildAt(2)).setText("Gina");
        ((EditText) form.getChildAt(3)).setText("Park");
        form.getChildAt(4).performClick();

        // The hub's result code and intent are passed back to Profile as onActivityResult would
        // receive them.
        shadowOf(profile).receiveResult(request.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());

        RecyclerView list = profile.findViewById(R.id.postRecycler);
        assertTrue(TestHost.waitUntil(() -> shows(list, "Gina Park")));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DocumentSnapshot user = await(FirebaseFirestore.getInstance().collection("users").document(uid).get());
        assertEquals("gina@example.com", user.getString("email"));
        assertEquals("Park", user.getString("lname"));
        // A Google user is written as a regular user and gets no verification mail.
        assertEquals(Boolean.TRUE, user.getBoolean("isRegularUser"));
        assertTrue(FirebaseAuth.getSentMails().isEmpty());
    }

    @Test
    public void failedGoogleResultShowsItsError() {
        Profile profile = open();
        profile.findViewById(R.id.signUpGmailBtn).performClick();
        IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();

        // A cancelled result with no data shows the sign-in status code and its message as a
        // toast.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("12501: Sign-in cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.linearSignIn).getVisibility());
    }

    @Test
    public void failedImageCopyUploadGivesTheFormBackAndClosesTheDialog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Profile profile = open();
        String uid = await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@example.com", "secret1")).getUser().getUid();
        FirebaseAuth.getInstance().signOut();
        // A file holds the copy's folder name, so only the upload of the compressed copy fails.
        File folder = new File(profile.getFilesDir(), "firebase-storage/Users Profile Image/" + uid);
        // mkdirs must create the uid folder and createNewFile must make the thumbnail file, or the
        // test stops here.
        assertTrue(folder.mkdirs() && new File(folder, "thumbnail").createNewFile());
        registerBobWithImage(profile);

        // After the failure the registration form is back, the dialog is closed, the spinner is
        // hidden and no users document has been written.
        assertTrue(TestHost.waitUntil(() -> profile.findViewById(R.id.scrollRegistration).getVisibility() == View.VISIBLE));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, profile.findViewById(R.id.progress).getVisibility());
        assertTrue(await(FirebaseFirestore.getInstance().collection("users").get()).isEmpty());
    }

    @Test
    public void rejectedGoogleTokenAndMissingUserDocumentGiveTheFormBack() {
        Profile profile = open();
        profile.findViewById(R.id.signUpGmailBtn).performClick();
        IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        // A result carrying an email and an idToken that the credential sign-in rejects as
        // expired.
        Intent expired = new Intent().putExtra("email", "gina@example.com").putExtra("idToken", "expired");

        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, expired);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("The supplied auth credential is malformed or has expired.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.linearSignIn).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.progress).getVisibility());

        // A second case: an Auth account with no users document, so signing in cannot load the
        // profile and shows the generic error.
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("dan@example.com", "secret1"));
        FirebaseAuth.getInstance().signOut();
        signIn(profile, "dan@example.com", "secret1");

        assertTrue(TestHost.waitUntil(() -> shows(profile.getWindow().getDecorView(), "Error please try again.")));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.linearSignIn).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void repeatedScrollAtTheBottomLoadsTheNextPageOnce() {
        String uid = account("ann@example.com", false);
        for (int i = 1; i <= 7; i++) post(uid, "p" + i, i * 1000L, "Post " + i);
        Profile profile = open();
        signIn(profile, "ann@example.com", "secret1");
        RecyclerView list = profile.findViewById(R.id.postRecycler);
        assertTrue(TestHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6));

        // Going to the bottom, a little up and back down fires several scroll events at the
        // bottom; exactly one page load must follow them.
        list.scrollBy(0, 100_000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);

        // Polling for at least eight and then asserting exactly eight after idling catches a
        // second page load that a poll for equality could miss.
        assertTrue(TestHost.waitUntil(() -> list.getAdapter().getItemCount() >= 8));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, list.getAdapter().getItemCount());
    }

    /** An email account with its users document, signed out again; returns the uid. */
    private static String account(String email, boolean regular) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String uid = await(auth.createUserWithEmailAndPassword(email, "secret1")).getUser().getUid();
        // Signing out leaves each test to sign in through the screen itself.
        auth.signOut();
        Map<String, Object> user = new HashMap<>();
        user.put("fname", "Ann");
        user.put("lname", "Lee");
        user.put("email", email);
        user.put("isRegularUser", regular);
        await(FirebaseFirestore.getInstance().collection("users").document(uid).set(user));
        return uid;
    }

    private static void post(String uid, String id, long time, String description) {
        Map<String, Object> post = new HashMap<>();
        post.put("uid", uid);
        post.put("time", time);
        post.put("description", description);
        await(FirebaseFirestore.getInstance().collection("posts").document(id).set(post));
    }

    /**
     * Idling after setup lets the first auth check decide which layout is shown.
     */
    private static Profile open() {
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return profile;
    }

    private static void signIn(Profile profile, String email, String password) {
        type(profile, R.id.cEmail, email);
        type(profile, R.id.cPass, password);
        profile.findViewById(R.id.signInBtn).performClick();
    }

    /** Fills the registration form for bob@example.com with a picked image and sends it. */
    private static void registerBobWithImage(Profile profile) {
        // The sign-up button switches to the registration form, and the image is picked before the
        // fields are typed.
        profile.findViewById(R.id.signUpBtn).performClick();
        pickImage(profile, 60, 40);
        type(profile, R.id.fname, "bob");
        type(profile, R.id.lname, "ray");
        type(profile, R.id.email, "bob@example.com");
        type(profile, R.id.passTxt, "secret1");
        type(profile, R.id.confirmPass, "secret1");
        ((CheckBox) profile.findViewById(R.id.policyCheckbox)).setChecked(true);
        profile.findViewById(R.id.signUnBtn1).performClick();
    }

    /** Taps the avatar, and in the cropper screen picks a gallery image of the given size. */
    private static void pickImage(Profile profile, int width, int height) {
        profile.findViewById(R.id.userSampleImage).performClick();
        IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        // The cropper is built from Profile's request and then asks for a gallery pick, which is
        // answered with a PNG registered on the content resolver under a media URI.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(cropper.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Receiving the pick makes the cropper finish with a result, which is passed back to
        // Profile as its crop result.
        assertTrue(cropper.isFinishing());
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Whether a shown text view under root reads text exactly. */
    private static boolean shows(View root, String text) {
        // Depth-first search of the view tree; a text counts only when its view is shown, so a
        // hidden view with the same text does not match.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    private static <T> T await(Task<T> task) {
        // getResult throws if the task failed, so a failed seeding step fails the test with its
        // cause.
        assertTrue(TestHost.waitUntil(task::isComplete));
        return task.getResult();
    }

    private static <T> T only(List<T> items) {
        // Fails unless exactly one element is present.
        assertEquals(1, items.size());
        return items.get(0);
    }
}
