/*
 * Drives the single-post screen through Robolectric against the app's Firebase instances. One test
 * checks that the screen will not run without a post id. The other seeds a comment, signs in,
 * toggles the like twice and follows the comment frame. Firestore and Auth calls complete
 * asynchronously, so every step that needs listener results idles the main looper before
 * asserting.
 */
package com.renbetro.nonton.bola.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.renbetro.nonton.bola.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** One post in full: its counters, the like toggle and what opens from it. */
@RunWith(RobolectricTestRunner.class)
public class FullPostViewActivityTest {

    /**
     * Builds the launch intent both tests share; only the itemId extra varies, and passing null
     * drives the early-finish path.
     */
    private static Intent post(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), FullPostViewActivity.class)
                .putExtra("itemId", id).putExtra("Sample Name", "Ana Lee").putExtra("description", "hello");
    }

    @Test
    public void missingItemIdFinishes() {
        // setup() runs create through resume, so isFinishing being true means the activity called
        // finish somewhere in that lifecycle.
        assertTrue(Robolectric.buildActivity(FullPostViewActivity.class, post(null)).setup().get().isFinishing());
    }

    @Test
    public void likeTogglesAndCountersFollow() {
        // A signed-in user is needed for the like click, and the seeded comment under
        // posts/p1/comments is what makes the comment counter read one.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@example.com", "secret");
        FirebaseFirestore.getInstance().document("posts/p1/comments/c1").set(Collections.singletonMap("time", 1L));
        FullPostViewActivity activity = Robolectric.buildActivity(FullPostViewActivity.class, post("p1")).setup().get();
        // Idling lets the snapshot listeners registered during setup deliver before the counters
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView likes = activity.findViewById(R.id.likeCounter);
        assertEquals(" 1 Komentar", ((TextView) activity.findViewById(R.id.commentCounter)).getText().toString());
        // With zero likes tsLikesCounter stays GONE; it turns VISIBLE once the count is positive,
        // as the next block shows.
        assertEquals(View.GONE, activity.findViewById(R.id.tsLikesCounter).getVisibility());

        // The same frame is a toggle: the first click takes this user's like from 0 to 1, the
        // second takes it back to 0.
        activity.findViewById(R.id.likeFrame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" 1 Like", likes.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tsLikesCounter).getVisibility());

        activity.findViewById(R.id.likeFrame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" 0 Like", likes.getText().toString());

        // startActivity records the intent at once, so no idle is needed before reading it; the
        // post id travels on as itemId.
        activity.findViewById(R.id.commentFrame).performClick();
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("p1", comments.getStringExtra("itemId"));
    }
}
