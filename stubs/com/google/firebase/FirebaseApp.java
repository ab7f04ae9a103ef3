// Stand-in for Firebase's FirebaseApp (com.google.firebase): the app that the other Firebase
// stand-ins in stubs/ hang off. It keeps the application Context (Storage's folder, Remote
// Config's XML defaults). Each service keeps its in-memory state per FirebaseApp, so an app
// started anew with another Application object (a new process; under Robolectric, each test)
// starts with empty Firestore, Database and Auth state.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // A different application Context replaces the instance, so FirebaseAuth starts fresh.
        // Firebase instead keeps the first default app and returns it.
        if (instance == null || instance.context != application) {
            instance = new FirebaseApp(application);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
