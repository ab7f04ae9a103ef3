/*
 * Tests CreatePostActivity together with the UploadTask service it starts. The test registers
 * itself on the default EventBus to collect each UpdateMainActivityView status in order. publish
 * plays the whole path: it types the text, presses publish, starts the recorded service intent as
 * a service, idles the main looper and returns the text of the single notification that results.
 */
package com.renbetro.nonton.bola.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.models.UpdateMainActivityView;
import com.renbetro.nonton.bola.utils.UploadTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Editing a post, and a publication that fails, through UploadTask. */
@RunWith(RobolectricTestRunner.class)
public class CreatePostActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Statuses in arrival order; both tests expect 0 first, then 1 on success or 2 on failure.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private String uid;

    @Subscribe
    public void onStatus(UpdateMainActivityView event) {
        statuses.add(event.status);
    }

    @Before
    public void signIn() {
        // Registered before anything is published so no status is missed, and unregistered after
        // each test because the default bus is shared by the whole process.
        EventBus.getDefault().register(this);
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@example.com", "secret");
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /** Types the text, publishes, runs the UploadTask the screen started and gives its result notification. */
    private String publish(Activity editor, String text) {
        ((TextView) editor.findViewById(R.id.createPostText)).setText(text);
        editor.findViewById(R.id.createPostButton).performClick();
        // The editor closes as soon as publishing starts; the work is left to the service.
        assertTrue(editor.isFinishing());
        // startCommand takes flags 0 and start id 1, as for a first start.
        Robolectric.buildService(UploadTask.class, shadowOf(editor).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification, the result, is expected.
        assertEquals(1, shown.size());
        return shown.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void editingChangesOnlyItsText() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // A 40x30 image is uploaded under the post's storage path, so the edited post has a real
        // picture to keep.
        FirebaseStorage.getInstance().getReference().child("Posts Image/" + uid + "/p1/p1").putBytes(png.toByteArray());
        shadowOf(Looper.getMainLooper()).idle();
        // The image URL is the stored file's own file URI.
        String image = Uri.fromFile(new File(app.getFilesDir(), "firebase-storage/Posts Image/" + uid + "/p1/p1")).toString();
        // The post has exactly five fields, so the count checked later shows that no field was
        // added.
        db.document("posts/p1").set(Map.of("uid", uid, "time", 1234L, "description", "before", "image", image, "thumbnail", image));

        Activity editor = Robolectric.buildActivity(CreatePostActivity.class, new Intent(app, CreatePostActivity.class)
                .setAction("update_p").putExtra("desc", "before").putExtra("itemId", "p1").putExtra("user_id", uid)
                .putExtra("uri", image)).setup().get();
        assertEquals("Publishing success!", publish(editor, "after"));

        Map<String, Object> edited = db.document("posts/p1").get().getResult().getData();
        assertEquals("after", edited.get("description"));
        // The edit keeps the author and the time; only the description differs.
        assertEquals(uid, edited.get("uid"));
        assertEquals(1234L, edited.get("time"));
        assertEquals(5, edited.size());
        // The stand-in's download URLs are files, so the picture is stored again, unchanged.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(Paths.get(URI.create((String) edited.get("image")))));
        assertEquals(List.of(0, 1), statuses);
    }

    @Test
    public void publishingFailureReportsStatus2() {
        Activity editor = Robolectric.buildActivity(CreatePostActivity.class, new Intent(app, CreatePostActivity.class)
                .setAction("post").putExtra("user_id", uid)).setup().get();
        editor.findViewById(R.id.createPostPickImage).performClick();
        // The pick-image result points at a file that was never created, so the upload must fail.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(editor.getCacheDir(), "gone.png"))));

        assertEquals("Publishing Failed!", publish(editor, "never stored"));
        assertEquals(List.of(0, 2), statuses);
        // The query only completes once the main looper idles.
        Task<QuerySnapshot> posts = db.collection("posts").get();
        shadowOf(Looper.getMainLooper()).idle();
        // A failed publication leaves no post document.
        assertTrue(posts.getResult().isEmpty());
    }
}
