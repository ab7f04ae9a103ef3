/*
 * Drives DownloadTask from the user's side: a FullPostViewActivity is opened with an image URI,
 * the first item of its more-button dialog is clicked, and the service intent the activity started
 * is run by hand. The test registers itself on EventBus to collect each UpdateMainActivityView
 * status. It then checks the single notification left, the file in the external Downloads folder
 * and the status list: 1 after a successful download, 2 after a failed one.
 */
package com.renbetro.nonton.bola.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.google.firebase.storage.FirebaseStorage;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.activities.FullPostViewActivity;
import com.renbetro.nonton.bola.models.UpdateMainActivityView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Downloading a post's image from the full post's menu. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time and
     * holds the statuses in the order they arrive.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private DownloadTask service;

    @Subscribe
    public void onStatus(UpdateMainActivityView event) {
        // With @Subscribe's default thread mode, this runs on whichever thread posts the event.
        statuses.add(event.status);
    }

    @Before
    public void register() {
        // Registration must come before download(), so that no status is missed.
        EventBus.getDefault().register(this);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void unregister() {
        // The default EventBus is shared by the whole process; without unregistering, finished
        // test instances would keep receiving events.
        EventBus.getDefault().unregister(this);
    }

    /** Opens the post with this image, chooses Download image and runs the service it starts. */
    private Notification download(String image) {
        Activity post = Robolectric.buildActivity(FullPostViewActivity.class, new Intent(app, FullPostViewActivity.class)
                .putExtra("itemId", "p1").putExtra("image", image)).setup().get();
        post.findViewById(R.id.btnMore).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Start id 1 here is the id that finishedDownloadStopsTheService expects stopSelf to use.
        service = Robolectric.buildService(DownloadTask.class, shadowOf(post).getNextStartedService()).create().startCommand(0, 1).get();
        // Idling runs the download's queued main-thread work before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    @Test
    public void downloadWritesTheFileAndItsNotificationOpensIt() throws Exception {
        byte[] picture = "a picture".getBytes(StandardCharsets.UTF_8);
        // The bytes are stored first, at the path that the post's image URI then names: a file
        // under filesDir/firebase-storage.
        FirebaseStorage.getInstance().getReference().child("Posts Image/u/p1/p1").putBytes(picture);
        shadowOf(Looper.getMainLooper()).idle();
        String image = Uri.fromFile(new File(app.getFilesDir(), "firebase-storage/Posts Image/u/p1/p1")).toString();

        Notification done = download(image);

        // The test does not fix the saved file's name; whatever single file appears is the one
        // compared below.
        File[] saved = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertEquals("Download success!", done.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.renbetro.nonton.bola.provider", open.getData().getAuthority());
        // Querying the content URI through the resolver proves the provider maps it to the saved
        // file, since the display name and byte count both match.
        try (Cursor file = app.getContentResolver().query(open.getData(), null, null, null, null)) {
            file.moveToFirst();
            assertEquals(saved[0].getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(picture.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
        assertEquals(List.of(1), statuses);
    }

    @Test
    public void missingImageReportsStatus2() {
        // Nothing was stored at this path, so the download has no image to fetch.
        Notification failed = download(Uri.fromFile(new File(app.getFilesDir(), "firebase-storage/nothing")).toString());
        assertEquals("Download Failed!", failed.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of(2), statuses);
    }

    @Test
    public void finishedDownloadStopsTheService() {
        download(Uri.fromFile(new File(app.getFilesDir(), "firebase-storage/nothing")).toString());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The stop uses the start id given to startCommand, which is 1.
        assertEquals(1, shadowOf(service).getStopSelfId());
    }
}
