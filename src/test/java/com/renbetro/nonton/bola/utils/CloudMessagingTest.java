/*
 * Checks how CloudMessaging turns a data-only push message into a notification. Setup serves a 40
 * by 20 PNG from TestHost, so the bigImage key holds a URL that can be fetched, and then starts
 * the service. Each test calls onMessageReceived directly and reads what the shadow notification
 * manager holds. A release message must post one notification with its title, text and picture,
 * and a tap on it opens the link; another environment posts nothing.
 */
package com.renbetro.nonton.bola.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.renbetro.nonton.bola.TestHost;
import com.renbetro.nonton.bola.activities.Splash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

/** Push messages: the big-picture notification and what a tap on it opens. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest {

    private Application app;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private CloudMessaging service;
    /**
     * Full URL of the served PNG: the base that TestHost.serve returns, plus the same path the
     * bytes were registered under.
     */
    private String image;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG ignores the quality argument. The width of 40 is what the picture assertion checks
        // later, which proves the notification used this very image.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        image = TestHost.serve(Collections.singletonMap("/big.png", png.toByteArray())) + "/big.png";
        service = Robolectric.setupService(CloudMessaging.class);
    }

    /**
     * Sends a message with the given environment and link, plus a fixed image, title and
     * description, and returns the one notification it posts; assertTrue fails the test if
     * waitUntil gives up.
     */
    private Notification receive(String environment, String link) {
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("environment", environment).addData("bigImage", image).addData("link", link)
                .addData("title", "Goal!").addData("description", "Persib 1 - 0 Persija").build());
        // Polling instead of asserting at once covers a notification posted after
        // onMessageReceived returns; the condition is size == 1, so an extra notification keeps it
        // false.
        assertTrue(TestHost.waitUntil(() -> notifications.size() == 1));
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void releaseMessagePostsBigPictureNotificationWhoseTapOpensTheLink() throws Exception {
        Notification notification = receive("release", "https://news.example.com/goal");
        assertEquals("Notification", notification.getChannelId());
        assertEquals("Goal!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Persib 1 - 0 Persija", notification.extras.getString(Notification.EXTRA_TEXT));
        // The big-picture bitmap must be the served image, 40 pixels wide.
        assertEquals(40, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertNotNull(manager.getNotificationChannel("Notification"));

        // The tap: NotificationActions opens the link and clears the notification.
        notification.contentIntent.send();
        // send() alone only hands the intent over; idling the main looper runs what it targets
        // before the started activity and the notification count are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://news.example.com/goal"), opened.getData());
        assertEquals(0, notifications.size());
    }

    @Test
    public void linkToTheAppOpensSplash() throws Exception {
        Notification notification = receive("release", app.getPackageName());
        // getSavedIntent reads the wrapped intent without sending it.
        Intent splash = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
    }

    @Test
    public void messageFromAnotherEnvironmentPostsNothing() throws Exception {
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("environment", "debug").addData("bigImage", image).addData("link", "x")
                .addData("title", "Test push").build());
        // The channel exists even though this message posted nothing.
        assertNotNull(manager.getNotificationChannel("Notification"));
        // Sent after it, a release message's notification is the only one posted.
        assertEquals("Goal!", receive("release", "x").extras.getString(Notification.EXTRA_TITLE));
        // The pause and the idle give any late post from the debug message time to appear before
        // the count is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
    }
}
