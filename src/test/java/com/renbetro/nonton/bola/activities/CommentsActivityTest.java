/*
 * Tests CommentsActivity for post p1 against the Firebase Auth and Firestore instances the test
 * run provides. Setup signs in as Bob and writes user documents for Bob and for ana. Each test
 * writes comment documents under posts/p1/comments, opens the screen, idles the main looper so the
 * reads finish, and then reads the rows of the comments RecyclerView.
 */
package com.renbetro.nonton.bola.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.renbetro.nonton.bola.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** A post's comments, as the feed row's comment button opens them. */
@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private String uid;
    private CommentsActivity activity;
    private RecyclerView list;

    @Before
    public void signIn() {
        // The signed-in user's uid serves both as Bob's user id and as a comment author.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@example.com", "secret");
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        user(uid, "Bob", "Ray");
        user("ana", "Ana", "Lee");
    }

    private void user(String id, String first, String last) {
        // Names are shown as first and last joined, so these give "Bob Ray" and "Ana Lee".
        db.document("users/" + id).set(Map.of("fname", first, "lname", last, "isRegularUser", true));
    }

    private void comment(String id, String author, long time, String text) {
        // time orders the list, newest first.
        db.document("posts/p1/comments/" + id).set(Map.of("uid", author, "time", time, "description", text));
    }

    private void menuItem(int item) {
        // Works on row 0 only: its more button opens a list dialog, and item picks an entry by
        // index.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnMore).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    private void open() {
        // itemId selects the post whose comments are listed.
        activity = Robolectric.buildActivity(CommentsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CommentsActivity.class).putExtra("itemId", "p1").putExtra("Sample Name", "Ana Lee")).setup().get();
        list = activity.findViewById(R.id.commentsRecycler);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void commentAddedAppearsAtTheTop() {
        comment("c1", "ana", 1000, "first!");
        open();
        assertEquals("first!", text(0, R.id.descriptionTxt));

        ((TextView) activity.findViewById(R.id.commentsInput)).setText("Great goal");
        activity.findViewById(R.id.commentsSend).performClick();
        idle();

        // The new comment is added to the list without reopening the screen.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Great goal", text(0, R.id.descriptionTxt));
        assertEquals("Bob Ray", text(0, R.id.userName));
        assertEquals("Ana Lee", text(1, R.id.userName));
        assertEquals(View.GONE, activity.findViewById(R.id.commentsEmpty).getVisibility());
    }

    @Test
    public void commentsComeTenAPageNewestFirst() {
        // Times from 1000 to 12000 make comment 12 the newest.
        for (int i = 1; i <= 12; i++) comment("c" + i, "ana", 1000L * i, "comment " + i);
        open();
        // Only the first page of 10 is loaded when the screen opens.
        assertEquals(10, list.getAdapter().getItemCount());

        // Scrolling past the end loads the remaining 2.
        list.scrollBy(0, 100_000);
        idle();
        assertEquals(12, list.getAdapter().getItemCount());
        // Scrolling first makes the view holder at that position exist before its text is read.
        list.scrollToPosition(0);
        idle();
        assertEquals("comment 12", text(0, R.id.descriptionTxt));
        list.scrollToPosition(11);
        idle();
        assertEquals("comment 1", text(11, R.id.descriptionTxt));
    }

    @Test
    public void commentOfAnAuthorWhoNoLongerExistsIsRemoved() {
        comment("c1", "ana", 1000, "kept");
        comment("c2", "gone", 2000, "orphan");
        open();
        // A comment whose author has no user document is deleted from Firestore, not just hidden.
        assertFalse(db.document("posts/p1/comments/c2").get().getResult().exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("kept", text(0, R.id.descriptionTxt));
    }

    @Test
    public void ownCommentMenuEditsAndDeletes() {
        comment("c1", uid, 1000, "mine");
        open();

        // On the user's own comment, menu entry 0 edits and entry 1 deletes.
        menuItem(0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("update_c", edit.getAction());
        assertEquals("p1", edit.getStringExtra("itemId"));
        assertEquals("c1", edit.getStringExtra("commentId"));
        assertEquals("mine", edit.getStringExtra("desc"));

        menuItem(1);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.commentsEmpty).getVisibility());
    }

    @Test
    public void reboundRowShowsOnlyItsOwnCommentAndLikes() {
        for (int i = 1; i <= 10; i++) comment("c" + i, "ana", 1000L * i, "comment " + i);
        open();
        // As scrolling does: the first row is recycled for the last comment, not shown yet, then
        // for the second one before that comment's author read returns.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        list.getAdapter().bindViewHolder(row, 9);
        list.getAdapter().bindViewHolder(row, 1);
        // This like goes to c10, which the row showed when first bound at position 0; the row now
        // shows c9 from position 1 and must keep c9's count of 0.
        db.document("posts/p1/comments/c10/likes/" + uid).set(Map.of("time", 1L));
        idle();
        assertEquals("comment 9", ((TextView) row.itemView.findViewById(R.id.descriptionTxt)).getText().toString());
        assertEquals(" 0 Like", ((TextView) row.itemView.findViewById(R.id.likeCounter)).getText().toString());
    }
}
