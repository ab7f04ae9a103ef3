// Stand-in for Appnext's install tracking (com.appnext.tracking.AppnextTrack), an ad service:
// accepts the calls and logs them; nothing is sent.
package com.appnext.tracking;

import android.content.Context;
import android.util.Log;

public final class AppnextTrack {

    private static final String TAG = "AppnextTrack";

    private AppnextTrack() {
    }

    public static void track(Context context) {
        Log.i(TAG, "track (stand-in, nothing sent)");
    }

    public static void postInstall(Context context, String event) {
        Log.i(TAG, "postInstall (stand-in, nothing sent): " + event);
    }
}
