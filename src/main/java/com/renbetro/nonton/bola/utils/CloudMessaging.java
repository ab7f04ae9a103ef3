/*
 * Turns incoming Firebase data messages into notifications. Each message first ensures the
 * "Notification" channel and the manager field exist, then warns by toast if notifications are
 * off. Messages whose environment is not release are dropped. Glide loads the bigImage Bitmap, and
 * the listener posts the notification after success or failure alike. A tap opens Splash when the
 * link equals the app's own package name; otherwise it broadcasts link, title and id to
 * NotificationActions.
 */
package com.renbetro.nonton.bola.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.activities.Splash;

import java.util.Map;

/**
 * Turns data messages tagged environment "release" into a notification that carries a big image
 * when it loads.
 */
public class CloudMessaging extends FirebaseMessagingService {


    /**
     * Filled by createNotificationChannel and later read inside the Glide listener, so that method
     * must run before any load is submitted.
     */
    private NotificationManager notificationManager;

    /**
     * On Android O and later, builds the maximum-importance channel on every call; re-creating an
     * existing channel id keeps the importance the user chose. Earlier versions have no channels
     * and only need the manager.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null){
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }

            NotificationChannel channel = new NotificationChannel(
                    "Notification",
                    "Notification",
                    NotificationManager.IMPORTANCE_MAX
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                channel.setAllowBubbles(true);
            }
            channel.enableLights(true);
            channel.setShowBadge(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }else {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
    }

    private boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mgr != null) {
                NotificationChannel notificationChannel = mgr.getNotificationChannel("Notification");

                // A missing channel leaves importance at IMPORTANCE_NONE, so it counts as disabled.
                int importance = NotificationManager.IMPORTANCE_NONE;
                if (notificationChannel != null)
                    importance = notificationChannel.getImportance();

                return importance != NotificationManager.IMPORTANCE_NONE;
            }
            return false;
        }
        else
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    private void showPermissionToast(){
        Toast.makeText(this, "Please turn on the notification in the app settings.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {


        super.onMessageReceived(message);

        // Runs before the check below so that, on O and later, the channel being tested already
        // exists.
        createNotificationChannel();
        if (!areNotificationsEnabled()){
            // onMessageReceived runs off the main thread and a Toast needs a Looper, so the toast
            // is posted to the main looper. The message is still processed either way.
            new Handler(Looper.getMainLooper()).post(this::showPermissionToast);
        }


        Map<String, String> data = message.getData();


        // Matching ignores case, so "Release" passes. A missing key gives null, which
        // equalsIgnoreCase rejects, so such messages are dropped.
        if (!"release".equalsIgnoreCase(data.get("environment"))){
            return;
        }

        // GlideApp is generated from the GlideSystem module. A missing bigImage gives a null
        // model, which Glide reports as a failed load, so the notification still goes out through
        // onLoadFailed.
        GlideApp.with(this).asBitmap()
                .load(data.get("bigImage"))
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        // Without its image the message is still shown, with no picture.
                        onResourceReady(null, model, target, null, isFirstResource);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // The cast keeps only the low 32 bits of the millisecond clock, so the id
                        // can be negative; 4294967301 ms becomes 5. The value serves as both
                        // notification id and request code.
                        int id = (int) System.currentTimeMillis();
                        PendingIntent pendingIntent;
                        // equals is false for a missing link, so such messages take the broadcast
                        // branch.
                        if (getPackageName().equals(data.get("link"))) {
                            Intent launchIntent = new Intent(CloudMessaging.this, Splash.class);
                            // The tap opens Splash the way the launcher does, with ACTION_MAIN and
                            // CATEGORY_LAUNCHER. NEW_TASK is needed to start an activity from a
                            // service, and FLAG_ONE_SHOT lets the intent be used once.
                            launchIntent.setClass(CloudMessaging.this, Splash.class).setAction(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            pendingIntent = PendingIntent.getActivity(CloudMessaging.this, id, launchIntent,
                                    PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);

                        } else {
                            // The action comes from the notif_broadcast string, and the explicit
                            // class routes the broadcast to NotificationActions with link, title
                            // and notification id.
                            Intent broadcastIntent = new Intent(getResources().getString(R.string.notif_broadcast));
                            broadcastIntent.setClass(CloudMessaging.this, NotificationActions.class)
                                    .putExtra("link", data.get("link"))
                                    .putExtra("title", data.get("title"))
                                    .putExtra("id", id);
                            // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same
                            // request code, so the extras always belong to this message.
                            pendingIntent = PendingIntent.getBroadcast(CloudMessaging.this, id, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        }

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(CloudMessaging.this, "Notification");
                        builder.setSmallIcon(R.drawable.ic_rss_feed);
                        builder.setContentTitle(data.get("title"));
                        builder.setContentText(data.get("description"));
                        // A null resource, after a failed load, leaves the notification without a
                        // large icon or big picture.
                        builder.setLargeIcon(resource);
                        builder.setAutoCancel(true);
                        builder.setContentIntent(pendingIntent);
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                        builder.setLights(Color.BLUE, 1000, 1000);

                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                        style.bigPicture(resource);
                        style.setBigContentTitle(data.get("title"));
                        style.setSummaryText(data.get("description"));
                        // Clearing the large icon in the expanded view keeps the picture from
                        // showing twice.
                        style.bigLargeIcon(null);
                        builder.setStyle(style);

                        Notification notification = builder.build();

                        // The notification is posted only here, once the Bitmap has arrived or
                        // failed to load (then resource is null).
                        notificationManager.notify(id, notification);

                        return false;
                    }
                }).submit();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
