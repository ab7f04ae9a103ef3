// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService
// (com.google.firebase.messaging): the service base class that receives pushes. A push is
// delivered by calling onMessageReceived with a RemoteMessage (RemoteMessage.Builder builds one).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
