// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (com.google.firebase.crashlytics): the
// crash reporting service. Recorded exceptions go to android.util.Log; with collection switched
// off they are only noted as kept on the device, as the real one keeps them unsent.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * This starts true on every launch, while Crashlytics keeps the setting across launches.
     */
    private volatile boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled) {
            Log.e(TAG, "Non-fatal exception reported", throwable);
        } else {
            Log.i(TAG, "Non-fatal exception kept on the device (collection is off)", throwable);
        }
    }
}
