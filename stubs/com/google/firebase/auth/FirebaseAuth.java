// Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase.auth): a plain sign-in
// stand-in, not a rebuilt service. Email sign-up and sign-in with a well-formed email and a
// non-empty password succeed and make that account's user current (no password checks); the uid
// is fixed per email. A Google credential signs in the account of the email in its ID token,
// with the token's name as display name and the email verified. A phone credential signs in the
// account of its phone number (no SMS is sent, so any code is taken). Mails the service would send
// (verification, password reset) are recorded instead; following a verification link is the
// host's part (markEmailVerified). Results are real Tasks, so listeners run on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final List<String> sentMails = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // This signs in rather than creating an account: an email that already exists, or a
        // password under six characters, still succeeds here. Firebase fails these with a
        // user-collision or weak-password error.
        return signInWithEmailAndPassword(email, password);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) return invalidEmail();
        Account account;
        synchronized (this) {
            // An unknown email gets a new account here, while Firebase fails the sign-in for an
            // email that has no account.
            account = account(email);
        }
        return Tasks.forResult(signIn(account));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (PhoneAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            Account account;
            synchronized (this) {
                account = account("phone:" + credential.token);
                account.phoneNumber = credential.token;
            }
            return Tasks.forResult(signIn(account));
        }
        String email, name;
        try {
            // Only the payload is decoded, and the token's signature, issuer and audience are
            // never checked, whereas Firebase rejects an ID token it cannot verify.
            String[] parts = credential.token.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
            email = claims.getString("email");
            name = claims.optString("name", null);
        } catch (Exception e) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."));
        }
        Account account;
        synchronized (this) {
            account = account(email);
            if (account.displayName == null) account.displayName = name;
            // The identity provider has verified the address.
            account.emailVerified = true;
        }
        return Tasks.forResult(signIn(account));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        checkNotEmpty(email);
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) return invalidEmail();
        return sendMail("PASSWORD_RESET", email.trim().toLowerCase(Locale.ROOT));
    }

    public void signOut() {
        synchronized (this) {
            currentUser = null;
        }
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        mainHandler.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    /**
     * Host-side, not Firebase API: the user followed the verification link in the mail sent to
     * this address. Only a test or the start command calls this; the app never does. A user who
     * signs in afterwards reads isEmailVerified() as true.
     */
    public static void markEmailVerified(String email) {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            auth.account(email).emailVerified = true;
        }
    }

    /**
     * Host-side, not Firebase API: the mails the service would have sent, oldest first, each as
     * "VERIFY_EMAIL address" or "PASSWORD_RESET address".
     */
    public static List<String> getSentMails() {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            return new ArrayList<>(auth.sentMails);
        }
    }

    synchronized Task<Void> sendMail(String kind, String email) {
        sentMails.add(kind + " " + email);
        return Tasks.forResult(null);
    }

    private Account account(String email) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        Account account = accounts.get(key);
        if (account == null) {
            account = new Account(uidFor(key), key.startsWith("phone:") ? null : key);
            accounts.put(key, account);
        }
        return account;
    }

    private AuthResult signIn(Account account) {
        final FirebaseUser user;
        synchronized (this) {
            user = new FirebaseUser(this, account.uid, account.email, account.displayName,
                    account.phoneNumber, account.emailVerified);
            currentUser = user;
        }
        notifyListeners();
        return () -> user;
    }

    private void notifyListeners() {
        final List<AuthStateListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        mainHandler.post(() -> {
            for (AuthStateListener listener : copy) listener.onAuthStateChanged(this);
        });
    }

    private static <T> Task<T> invalidEmail() {
        return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL",
                "The email address is badly formatted."));
    }

    private static void checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }

    /** 28 characters from the email's SHA-256, so the same email always has the same uid. */
    private static String uidFor(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, digest).toString(36).substring(0, 28);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Account {
        final String uid, email;
        String displayName, phoneNumber;
        boolean emailVerified;

        Account(String uid, String email) {
            this.uid = uid;
            this.email = email;
        }
    }
}
