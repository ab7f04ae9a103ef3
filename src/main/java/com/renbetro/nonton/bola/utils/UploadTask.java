/*
 * Runs a foreground service that publishes the post described by its starting Intent to Firestore,
 * uploading an image and a JPEG thumbnail to Firebase Storage first when a local image is given.
 * onStartCommand shows a progress notification keyed by the start id, and startUpload then chains
 * asynchronous callbacks: image upload, image URL, thumbnail upload, thumbnail URL and the
 * document write. Each step advances the progress. Reaching 100, or any failure callback, ends in
 * showFinalNotification. The notification builder and the last built notification are fields
 * shared by every step.
 */
package com.renbetro.nonton.bola.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask.TaskSnapshot;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.models.UpdateMainActivityView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class UploadTask extends Service {
    /**
     * Serves as both the channel id and its visible name, and the builder, channel creation and
     * the enabled check all depend on this same value.
     */
    private static final String MY_NOTIFICATION_CHANNEL_ID = "Upload";

    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * One builder serves every upload, so a setting from an earlier call (progress, icon, text,
     * sound) carries into the next build unless it is overwritten.
     */
    private final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, MY_NOTIFICATION_CHANNEL_ID);
    private NotificationManager notificationManager;
    /**
     * Holds the most recently built notification, which onStartCommand hands to startForeground
     * right after updateProgress builds it.
     */
    private Notification notification;
    /**
     * Formats the post time as hyphen-joined weekday, month, day, year and time down to
     * milliseconds, and that text is used both as the new document id and as the Storage folder
     * name.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS");

    /**
     * Every failure callback in the chain ends the same way: a failed result notification plus a
     * toast with the exception message.
     */
    private void onImageUploadFailure(int id, Exception e) {
        showFinalNotification(false, id);
        postToast("Error : " + e.getMessage());
    }

    /**
     * For a new post, path names a collection and postId becomes the document id, with set
     * replacing any document already there. For an edit, path is a full document path and
     * SetOptions.merge writes only the map's fields, so stored fields the map leaves out, such as
     * uid and time, keep their values.
     */
    private void savePost(String path, String postId, Map<String, Object> post, int id, boolean isEdit) {
        if (!isEdit) {
            firestore.collection(path).document(postId).set(post)
                    .addOnSuccessListener(unused -> onPostSaved(id, unused))
                    .addOnFailureListener(e -> onPostFailure(id, e));
        } else {
            firestore.document(path).set(post, SetOptions.merge())
                    .addOnSuccessListener(unused -> onUpdateSaved(id, unused))
                    .addOnFailureListener(e -> onUpdateFailure(id, e));
        }
    }

    /**
     * Ends an upload. It sends state 1 (success) or 2 (failure) on the event bus, cancels the
     * progress notification, leaves the foreground state and shows a separate result notification,
     * then stops the service unless a newer upload started.
     */
    private void showFinalNotification(boolean success, int id) {
        createNotificationChannel();
        String resultText;
        if (success) {
            resultText = "Publishing success!";
        } else {
            resultText = "Publishing Failed!";
        }
        int state;
        int icon;
        if (success) {
            state = 1;
        } else {
            state = 2;
        }
        EventBus.getDefault().post(new UpdateMainActivityView(state));
        if (success) {
            icon = R.drawable.ic_cloud_done;
        } else {
            icon = R.drawable.ic_cloud_off;
        }
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentText(resultText);
        notificationBuilder.setContentInfo(null);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setOngoing(false);
        notification = notificationBuilder.build();
        // The progress entry is cancelled and the foreground notification removed before the
        // result is posted under its own id.
        notificationManager.cancel(id);
        stopForeground(true);
        // The id is derived from the result text and the current time, so each result gets its own
        // notification rather than reusing the cancelled progress id.
        final int resultId = (resultText + System.currentTimeMillis()).hashCode();
        notificationManager.notify(resultId, notification);
        stopSelf(id);
    }

    private void postToast(final String message) {
        // Posting to the main looper makes the Toast get created on the UI thread, whatever thread
        // calls this.
        new Handler(Looper.getMainLooper()).post(() -> showToast(message));
    }

    /**
     * Rebuilds the ongoing notification at the given percent under id. The chain calls it with 0,
     * 20, 40, 60, 80 and 100, and with no local image it jumps from 0 straight to 100. Reaching
     * 100 also ends the upload.
     */
    private void updateProgress(int progress, int id) {
        notificationBuilder.setProgress(100, progress, false);
        notificationBuilder.setContentInfo(progress + "%");
        notificationBuilder.setSmallIcon(R.drawable.ic_file_upload);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText("Uploading...");
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        notification = notificationBuilder.build();
        notificationManager.notify(id, notification);
        if (progress == 100) showFinalNotification(true, id);
    }

    private void startUpload(String path, String uid, String caption, Uri imageUri,
                             Date postTime, int notificationId, boolean isEdit) {
        // Field names come from string resources. Only new posts carry the uid and the post time
        // in epoch milliseconds.
        Map<String, Object> post = new HashMap<>();
        post.put(getString(R.string.description), caption.trim());
        if (!isEdit) {
            post.put(getString(R.string.uid), uid);
            post.put(getString(R.string.time), postTime.getTime());
        }
        String postId = dateFormat.format(postTime);
        // A null URI, one starting with https, or one without a path skips Storage and writes the
        // document directly. Only a null URI clears the image and thumbnail fields; an https URI
        // leaves them out of the map, so an edit merge keeps the stored values.
        if (imageUri == null || imageUri.toString().startsWith("https") || imageUri.getPath() == null) {
            if (imageUri == null) {
                post.put(getString(R.string.image), null);
                post.put(getString(R.string.thumbnail), null);
            }
            savePost(path, postId, post, notificationId, isEdit);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 decodes at half width and half height, a quarter of the pixels.
            // These options are used later, when onImageUrlReady builds the thumbnail.
            options.inSampleSize = 2;
            // Both files of a post sit in Posts Image/uid/postId: the full image under postId and
            // the thumbnail under the thumbnail resource string.
            StorageReference storageRef = FirebaseStorage
                    .getInstance()
                    .getReference()
                    .child("Posts Image")
                    .child(uid)
                    .child(postId);
            com.google.firebase.storage.UploadTask storageTask = storageRef
                    .child(postId)
                    .putFile(imageUri);
            storageTask.addOnSuccessListener(snapshot -> onImageUploaded(notificationId, post, imageUri, options, storageRef, postId, path, isEdit, snapshot));
            storageTask.addOnFailureListener(e -> onImageUploadFailure(notificationId, e));
        }
    }

    /**
     * Sets notificationManager on every API level and, from Android O, registers the
     * high-importance channel. Registering an existing channel id again does not change the
     * importance the user chose.
     */
    private void createNotificationChannel() {
        // create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel =
                    new NotificationChannel(MY_NOTIFICATION_CHANNEL_ID, MY_NOTIFICATION_CHANNEL_ID, importance);
            notificationManager.createNotificationChannel(channel);
        } else {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
    }

    /**
     * From Android O this checks only the Upload channel, treating a missing channel or
     * IMPORTANCE_NONE as disabled. Older versions use the app-wide setting.
     */
    private boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = (notificationManager != null) ? notificationManager.getNotificationChannel(MY_NOTIFICATION_CHANNEL_ID) : null;
            int importance = (channel != null) ? channel.getImportance() : NotificationManager.IMPORTANCE_NONE;
            return importance != NotificationManager.IMPORTANCE_NONE;
        } else {
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
        }
    }

    private void onPostFailure(int id, Exception e) {
        showFinalNotification(false, id);
        postToast("Error : " + e.getMessage());
    }

    private void onUpdateSaved(int id, Void unused) {
        updateProgress(100, id);
    }

    private void onUpdateFailure(int id, Exception e) {
        showFinalNotification(false, id);
        postToast("Error : " + e.getMessage());
    }

    private void onPostSaved(int id, Void unused) {
        updateProgress(100, id);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void onThumbnailUrlReady(Map<String, Object> post, int id, String path, String postId, boolean isEdit, Uri thumbnailDownloadUri) {
        post.put(getString(R.string.thumbnail), thumbnailDownloadUri.toString());
        updateProgress(80, id);
        savePost(path, postId, post, id, isEdit);
    }

    private void onThumbnailUrlFailure(int id, Exception e) {
        showFinalNotification(false, id);
        postToast("Error : " + e.getMessage());
    }

    private void onThumbnailUploaded(int id, Map<String, Object> post, String path, String postId, boolean isEdit, TaskSnapshot snapshot) {
        updateProgress(60, id);
        // requireNonNull makes a missing metadata or reference throw a NullPointerException
        // instead of continuing the chain.
        Objects.requireNonNull(Objects.requireNonNull(snapshot.getMetadata()).getReference())
                .getDownloadUrl()
                .addOnSuccessListener(thumbnailDownloadUri -> onThumbnailUrlReady(post, id, path, postId, isEdit, thumbnailDownloadUri))
                .addOnFailureListener(e -> onThumbnailUrlFailure(id, e));
    }

    private void onThumbnailUploadFailure(int id, Exception e) {
        showFinalNotification(false, id);
        postToast("Error : " + e.getMessage());
    }

    private void onImageUrlReady(Map<String, Object> post, int id, Uri imageUri, BitmapFactory.Options options, StorageReference storageReference, String postId, String path, boolean isEdit, Uri imageDownloadUri) {
        // The image URL is stored in the map now, so the final write carries both URLs.
        post.put(getString(R.string.image), imageDownloadUri.toString());
        updateProgress(40, id);
        // The local file is decoded again with the half-size options, compressed to JPEG at
        // quality 50 and uploaded from memory with putBytes.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(imageUri.getPath()).getAbsolutePath(), options);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] data = baos.toByteArray();
        com.google.firebase.storage.UploadTask storageTask = storageReference
                .child(getResources().getString(R.string.thumbnail))
                .child(postId)
                .putBytes(data);
        storageTask.addOnSuccessListener(snapshot -> onThumbnailUploaded(id, post, path, postId, isEdit, snapshot));
        storageTask.addOnFailureListener(e -> onThumbnailUploadFailure(id, e));
    }

    private void onImageUrlFailure(int id, Exception e) {
        showFinalNotification(false, id);
        postToast("Error : " + e.getMessage());
    }

    private void onImageUploaded(int id, Map<String, Object> post, Uri imageUri, BitmapFactory.Options options, StorageReference storageReference, String postId, String path, boolean isEdit, TaskSnapshot snapshot) {
        updateProgress(20, id);
        // Without metadata or a reference there is no download URL to request, so the chain stops
        // here after showing 20 percent.
        if (snapshot.getMetadata() == null || snapshot.getMetadata().getReference() == null) return;
        snapshot.getMetadata()
                .getReference()
                .getDownloadUrl()
                .addOnSuccessListener(imageDownloadUri -> onImageUrlReady(post, id, imageUri, options, storageReference, postId, path, isEdit, imageDownloadUri))
                .addOnFailureListener(e -> onImageUrlFailure(id, e));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service that clients cannot bind to.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so notificationManager is set by the time
        // updateProgress first uses it.
        createNotificationChannel();
        if (!areNotificationsEnabled()) {
            postToast("Please turn on the notification in the app settings.");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Building the 0 percent notification fills the notification field that startForeground
        // needs. The start id doubles as the notification id and as the id later passed to
        // stopSelf.
        updateProgress(0, startId);
        startForeground(startId, notification);
        String path = intent.getStringExtra("path");
        String uid = intent.getStringExtra("user_id");
        // The description and time_posted extras are required, and requireNonNull throws when
        // either is absent.
        String caption = Objects.requireNonNull(intent.getStringExtra("description"));
        Uri imageUri = intent.getParcelableExtra("attachment");
        Date postTime = (Date) Objects.requireNonNull(intent.getSerializableExtra("time_posted"));
        boolean isEdit = intent.getBooleanExtra("is_update", false);
        startUpload(path, uid, caption, imageUri, postTime, startId, isEdit);
        // START_NOT_STICKY keeps the system from recreating the service if the process is killed
        // mid-upload.
        return START_NOT_STICKY;
    }
}
