// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase.messaging):
// topic subscription. No messaging server is reached; the subscribed topics are kept here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
        // Completes at once, whereas the real task finishes only after the messaging server
        // answers.
        return Tasks.forResult(null);
    }
}
