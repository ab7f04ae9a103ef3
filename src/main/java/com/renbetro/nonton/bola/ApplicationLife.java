/*
 * Sets up process-wide libraries when the app starts. Multidex support is installed as soon as the
 * base context is attached. onCreate then initializes Firebase and Crashlytics, enables vector
 * resources for AppCompat, turns off Firebase Realtime Database disk persistence, passes the users
 * and presence strings to ListenerManager, and activates Yandex Metrica and Appnext tracking.
 * Last, it opens a connection to the Play install referrer service, whose callback either closes
 * the connection or reconnects, using the two fields below to know when to stop.
 */
package com.renbetro.nonton.bola;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.appnext.tracking.AppnextTrack;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.renbetro.nonton.bola.utils.ListenerManager;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class ApplicationLife extends Application
{
    /**
     * Set only by an OK referrer response; once true, a later disconnect or unavailable response
     * no longer reconnects.
     */
    private boolean referrerFinished;
    /**
     * Kept in a field so a reconnect can hand the same listener instance back to startConnection.
     */
    private InstallReferrerStateListener referrerListener;

    /*
     * attach MultiDex to the main Application Class
     * */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so classes in secondary dex files can be loaded by anything
        // that starts up afterwards.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        //Initialize Firebase
        FirebaseApp.initializeApp(this);
        //enables Crashlytics collection
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        //Appcompat
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        //Firebase database: disables the disk persistence mechanism
        FirebaseDatabase.getInstance().setPersistenceEnabled(false);
        // Comes after setPersistenceEnabled because the Firebase Realtime Database rejects that
        // setting once the instance has been used.
        ListenerManager.attachListener(getResources().getString(R.string.users), getResources().getString(R.string.presence));

        //Yandex
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_YANDEX_METRICA_API_KEY").build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);

        //Appnext
        AppnextTrack.track(this);
        AppnextTrack.postInstall(this,"User engagement");

        InstallReferrerClient referrerClient;
        // Assigned exactly once, so the anonymous listener below can capture it.
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(referrerListener = new InstallReferrerStateListener()
        {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode)
            {
                switch (responseCode)
                {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        referrerFinished = true;
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Reconnects with no delay or attempt limit until an OK response sets
                        // referrerFinished; any other response code ends the connection.
                        if (!referrerFinished)
                        {
                            referrerClient.startConnection(referrerListener);
                        }
                        break;
                    default:
                        referrerClient.endConnection();
                        break;
                }
            }

            // Nothing reconnects from here; only the setup-finished codes handled above trigger a
            // retry.
            @Override
            public void onInstallReferrerServiceDisconnected()
            {
            }
        });
    }
}
