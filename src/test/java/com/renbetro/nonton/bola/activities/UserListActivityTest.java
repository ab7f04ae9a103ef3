/*
 * Exercises UserListActivity against Firestore documents written by like, which stores a user
 * profile and a like time under Channels/Alpha/likes. Each test builds the activity with that
 * collection path as the itemId extra, then polls the RecyclerView through TestHost.waitUntil and
 * reads row names with name. The checks cover order by like time, page loading, live adds and
 * deletes, closing without itemId, and a row rebound while its user read is pending.
 */
package com.renbetro.nonton.bola.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The users who liked a channel: newest first, five a page, live. */
@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    private void like(String uid, String name, long time) {
        // Every user except u1 is stored as a regular user, so u1 is the only row whose badge
        // should show.
        db.document("users/" + uid).set(Map.of("fname", name, "lname", "Fan", "isRegularUser", !uid.equals("u1")));
        db.document("Channels/Alpha/likes/" + uid).set(Map.of("time", time));
    }

    private String name(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Gives null while the position has no bound holder, for example when it is off screen or
        // not laid out, so waitUntil keeps polling instead of failing.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.teamName)).getText().toString();
    }

    @Test
    public void likersShowNewestFirstPagedAndLive() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("fan@example.com", "secret");
        // Like times run 1000 to 7000 ms, so u7 is newest and must be first.
        for (int i = 1; i <= 7; i++) like("u" + i, "User" + i, i * 1000L);
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), UserListActivity.class).putExtra("itemId", "Channels/Alpha/likes"))
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.genericRecycler);

        assertTrue(TestHost.waitUntil(() -> "User7 Fan".equals(name(list, 0))));
        assertEquals("User6 Fan", name(list, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.noContent).getVisibility());
        // The first page holds five; scrolling to its end loads the rest.
        assertEquals(5, list.getAdapter().getItemCount());
        // Scrolling far past five rows reaches the end of the first page.
        list.scrollBy(0, 2000);
        assertTrue(TestHost.waitUntil(() -> list.getAdapter().getItemCount() == 7));

        // A like at 8000 ms is newer than all others, so it must appear live at the top; deleting
        // it must bring back seven rows with User7 first.
        like("u8", "User8", 8000L);
        assertTrue(TestHost.waitUntil(() -> list.getAdapter().getItemCount() == 8));
        list.scrollToPosition(0);
        assertTrue(TestHost.waitUntil(() -> "User8 Fan".equals(name(list, 0))));
        db.document("Channels/Alpha/likes/u8").delete();
        assertTrue(TestHost.waitUntil(() -> list.getAdapter().getItemCount() == 7 && "User7 Fan".equals(name(list, 0))));

        // The non-regular user's badge shows; a tap on the picture opens that user's posts.
        list.scrollToPosition(6);
        // u1 has the oldest time, so it is the last row, position 6.
        assertTrue(TestHost.waitUntil(() -> "User1 Fan".equals(name(list, 6))));
        View row = list.findViewHolderForAdapterPosition(6).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.userBadge).getVisibility());
        row.findViewById(R.id.ivUserProfile).performClick();
        // The opened profile is found as a fragment tagged Profile.
        assertTrue(TestHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Profile") != null));
    }

    @Test
    public void severalScrollsAtTheEndLoadTheNextPageOnce() {
        for (int i = 1; i <= 7; i++) like("u" + i, "User" + i, i * 1000L);
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), UserListActivity.class).putExtra("itemId", "Channels/Alpha/likes"))
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.genericRecycler);
        assertTrue(TestHost.waitUntil(() -> list.getAdapter().getItemCount() == 5));
        // Three scrolls at the end, with a one-pixel step back between, must load the next page
        // once; a repeated load would show more than seven rows.
        list.scrollBy(0, 2000);
        list.scrollBy(0, -1);
        list.scrollBy(0, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void withoutItemIdTheScreenCloses() {
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class).setup().get();
        // Without the itemId extra the activity finishes during setup.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reboundRowBeforeItsUserLoadsKeepsItsLiker() {
        for (int i = 1; i <= 3; i++) like("u" + i, "User" + i, i * 1000L);
        db.document("users/u1").set(Map.of("fname", "User1", "lname", "Fan")); // profile not complete yet
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), UserListActivity.class).putExtra("itemId", "Channels/Alpha/likes"))
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.genericRecycler);
        // Only three likers, so User3 comes first.
        assertTrue(TestHost.waitUntil(() -> "User3 Fan".equals(name(list, 0))));
        // Writing u1 again restores the full profile before the rebinding.
        like("u1", "User1", 1000L);
        // As scrolling does: the first row is recycled for the last liker, not loaded yet, then
        // for the second one before that liker's user read returns.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        list.getAdapter().bindViewHolder(row, 2);
        list.getAdapter().bindViewHolder(row, 1);
        // Idling lets both pending user reads finish; the row must still show position 1's liker,
        // User2, so the late result for position 2 must not be applied to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("User2 Fan", ((TextView) row.itemView.findViewById(R.id.teamName)).getText().toString());
    }
}
