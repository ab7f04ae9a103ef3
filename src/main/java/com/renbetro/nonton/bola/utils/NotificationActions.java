/*
 * Handles one broadcast in two steps: it first removes the shown notification the intent names,
 * then starts whatever activity handles viewing the given link.
 */
package com.renbetro.nonton.bola.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Receives the tap on a CloudMessaging notification whose link is not this app: clears that
 * notification (extra "id") and opens the link (extra "link") in a new task.
 */
public class NotificationActions extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without an "id" extra the lookup falls back to 0, so notification 0 is the one
        // cancelled.
        notificationManager.cancel(intent.getIntExtra("id", 0));

        // A receiver has no task of its own, so the link opens in a new one.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("link")))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
