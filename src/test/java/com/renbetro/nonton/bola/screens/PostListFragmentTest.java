/*
 * Starts the full MainActivity, switches the bottom navigation to cell 3, and checks the community
 * feed's RecyclerView. Row 0 is a header for creating posts, and the rows after it are documents
 * from the posts collection, newest first. Before each test a signed-in user is given a profile,
 * because likes, the header and the own-post menu depend on the current uid. Posts are seeded
 * before openCommunity, which waits only by idling the main looper. The row helpers scroll a
 * position into view before reading it, and the ad flags kept in CampaignModel are cleared after
 * each test.
 */
package com.renbetro.nonton.bola.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.TestHost;
import com.renbetro.nonton.bola.activities.CommentsActivity;
import com.renbetro.nonton.bola.activities.CreatePostActivity;
import com.renbetro.nonton.bola.activities.FullPostViewActivity;
import com.renbetro.nonton.bola.activities.MainActivity;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.utils.DownloadTask;
import com.renbetro.nonton.bola.utils.UploadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** The Community tab: the feed of posts, its header, and what a post row opens. */
@RunWith(RobolectricTestRunner.class)
public class PostListFragmentTest {

    /**
     * Tests seed users and posts through this instance and read back likes and deletions.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * The uid signed in by signIn; posts written with it are the current user's own, which brings
     * up the edit, delete and download menu.
     */
    private String uid;
    private MainActivity main;
    /**
     * Reassigned when a test moves into a profile's recycler; the row helpers read whichever list
     * is current.
     */
    private RecyclerView list;

    @Before
    public void signIn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@example.com", "secret");
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Gives the signed-in user a profile, so their rows show an author name.
        user(uid, "Ana", "Lee");
    }

    @After
    public void adsOff() {
        CampaignModel.setTARGET(false);
        CampaignModel.setFetchAds(false);
    }

    private void user(String id, String first, String last) {
        // The rows show fname and lname joined as the author's name.
        db.document("users/" + id).set(Map.of("fname", first, "lname", last, "isRegularUser", true));
    }

    private void post(String id, String author, long time, String text, String image) {
        // Map.of rejects null values, so image is added only when given; time sets the feed's
        // newest-first order.
        Map<String, Object> post = new HashMap<>(Map.of("uid", author, "time", time, "description", text));
        if (image != null) post.put("image", image);
        db.document("posts/" + id).set(post);
    }

    private void openCommunity() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((MeowBottomNavigation) main.findViewById(R.id.bottomNav)).getCellById(3).performClick();
        idle();
        list = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.communication))
                .getView().findViewById(R.id.genericRecycler);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // Scrolls first because only laid-out positions have a holder; a position that cannot be
        // shown leaves a null holder and a NullPointerException.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String text(int position, int id) {
        return text(row(position), id);
    }

    /** Every post's text, top to bottom, as the rows show it. */
    private List<String> feed() {
        List<String> texts = new ArrayList<>();
        // Starts at 1 to skip row 0, which is the create header in the feed and the profile header
        // in a profile.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) texts.add(text(i, R.id.descriptionTxt));
        return texts;
    }

    private void menuItem(int position, int item) {
        // Opens the row's overflow dialog and clicks an item by index; for the user's own posts, 0
        // edits, 1 deletes and 2 downloads.
        row(position).findViewById(R.id.btnMore).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void postCreatedAndPublishedAppearsAtTopOfFeedWithItsImage() throws Exception {
        post("old", uid, 1000, "older post", null);
        openCommunity();

        // Tapping the header row starts CreatePostActivity with the action post.
        row(0).performClick();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals("post", create.getAction());
        Activity editor = Robolectric.buildActivity(CreatePostActivity.class, create).setup().get();
        ((TextView) editor.findViewById(R.id.createPostText)).setText("Match day!");
        editor.findViewById(R.id.createPostPickImage).performClick();
        File picture = new File(editor.getCacheDir(), "picked.png");
        // Writes a 40 by 30 PNG into the editor's cache and answers the picker's request with its
        // file URI, as a gallery result would.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Publishing finishes the editor and starts UploadTask; the feed shows the Publishing...
        // status until the service has run.
        editor.findViewById(R.id.createPostButton).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("Publishing...", text(main.getWindow().getDecorView(), R.id.progressStatus));

        // The recorded service intent is run by hand, since the test host does not start services
        // itself. The feed then has the header, the new post and the old one, 3 rows.
        Robolectric.buildService(UploadTask.class, shadowOf(editor).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(TestHost.waitUntil(() -> list.getAdapter().getItemCount() == 3));

        assertEquals("Publishing Success!", text(main.getWindow().getDecorView(), R.id.progressStatus));
        assertEquals("Match day!", text(1, R.id.descriptionTxt));
        assertEquals("Ana Lee", text(1, R.id.userName));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.feedImage).getVisibility());
        assertEquals("older post", text(2, R.id.descriptionTxt));
        // The stored image is the picture; the thumbnail a JPEG of half its size.
        Task<QuerySnapshot> stored = db.collection("posts").whereEqualTo("uid", uid).orderBy("time", Query.Direction.DESCENDING).get();
        idle();
        DocumentSnapshot post = stored.getResult().getDocuments().get(0);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(Paths.get(URI.create(post.getString("image")))));
        ImageReader jpeg = ImageIO.getImageReadersByFormatName("jpeg").next();
        jpeg.setInput(ImageIO.createImageInputStream(new File(URI.create(post.getString("thumbnail")))));
        assertEquals(20, jpeg.getWidth(0));
        assertEquals(15, jpeg.getHeight(0));
    }

    @Test
    public void headerNeedsSignedInUser() {
        // Signed out, the header's camera button only shows the sign-in toast and starts nothing.
        FirebaseAuth.getInstance().signOut();
        openCommunity();
        row(0).performClick();
        row(0).findViewById(R.id.cameraBtn).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeTogglesAndItsCountFollows() {
        post("p1", uid, 1000, "hello", null);
        openCommunity();
        // This label has no leading space and uses the singular for 0 and 1.
        assertEquals("0 Like", text(1, R.id.likeTxt));

        // Each click toggles posts/p1/likes/<uid>, and the idle lets the row rebind from the
        // write.
        row(1).findViewById(R.id.likeTxt).performClick();
        idle();
        assertEquals("1 Like", text(1, R.id.likeTxt));
        assertTrue(db.document("posts/p1/likes/" + uid).get().getResult().exists());

        row(1).findViewById(R.id.likeTxt).performClick();
        idle();
        assertEquals("0 Like", text(1, R.id.likeTxt));
        assertFalse(db.document("posts/p1/likes/" + uid).get().getResult().exists());
    }

    @Test
    public void pagesOfFiveContinueAfterTheLastDocumentOnScrollEnd() {
        // Seven posts with times 1000 to 7000; the first page holds five, so the header plus five
        // make 6 rows.
        for (int i = 1; i <= 7; i++) post("p" + i, uid, 1000L * i, "post " + i, null);
        openCommunity();
        assertEquals(6, list.getAdapter().getItemCount());

        // Scrolling far past the end loads the next page, starting after the last loaded document,
        // which adds posts 2 and 1.
        list.scrollBy(0, 100_000);
        idle();
        assertEquals(List.of("post 7", "post 6", "post 5", "post 4", "post 3", "post 2", "post 1"), feed());
        // A further scroll leaves 8 rows, one more than the header and the seven posts.
        list.scrollBy(0, 100_000);
        idle();
        assertEquals(8, list.getAdapter().getItemCount());
    }

    @Test
    public void liveChangesApplyOnceTheFirstPageHasLoaded() {
        post("p1", uid, 1000, "first", null);
        post("p2", uid, 2000, "second", null);
        openCommunity();
        // The listener's first report of the stored posts is not added again.
        assertEquals(List.of("second", "first"), feed());

        // A new post goes to the top, an edit replaces p1's text in place, and a delete drops p2;
        // each change is idled on its own.
        post("p3", uid, 3000, "third", null);
        idle();
        post("p1", uid, 1000, "first, edited", null);
        idle();
        db.document("posts/p2").delete();
        idle();
        assertEquals(List.of("third", "first, edited"), feed());
    }

    @Test
    public void rowOpensCommentsFullPostAndTheAuthorsPosts() {
        user("bob", "Bob", "Ray");
        post("p1", uid, 1000, "mine", null);
        // This post is newer, so it is row 1; its image is a file URL passed on as it stands.
        post("p2", "bob", 2000, "bob's", "file:///picture.png");
        openCommunity();

        row(1).findViewById(R.id.commentTxt).performClick();
        Intent comments = shadowOf(main).getNextStartedActivity();
        // The comment label opens CommentsActivity with the post id as itemId.
        assertEquals(CommentsActivity.class.getName() + " p2", comments.getComponent().getClassName() + " " + comments.getStringExtra("itemId"));
        row(1).findViewById(R.id.feedImage).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullPostViewActivity.class.getName() + " p2", full.getComponent().getClassName() + " " + full.getStringExtra("itemId"));
        // The image tap opens the full post with the post id as itemId and the image URL as the
        // image extra.
        assertEquals("file:///picture.png", full.getStringExtra("image"));

        // Sets the author's online flag in the Realtime Database; the profile header reads it for
        // its status line.
        FirebaseDatabase.getInstance().getReference().child("users").child("bob").child("online").setValue(true);
        // The avatar opens UserPostsFragment under the tag Profile, listing only that author's
        // posts, and the test switches list to its recycler.
        row(1).findViewById(R.id.ivUserProfile).performClick();
        idle();
        UserPostsFragment profile = (UserPostsFragment) main.getSupportFragmentManager().findFragmentByTag("Profile");
        list = profile.getView().findViewById(R.id.genericRecycler);
        idle();
        assertEquals(List.of("bob's"), feed());
        assertEquals("Bob Ray", text(0, R.id.userName));
        assertEquals("Status : Online", text(0, R.id.userStatus));
    }

    @Test
    public void bannerRowShowsWhenAdsAreOn() {
        // Ads show only with both flags on; here two banners go to post rows 1 and 6 in turn.
        CampaignModel.setTARGET(true);
        CampaignModel.setFetchAds(true);
        CampaignModel.setCHANNELS("[]");
        CampaignModel.setVastLinks("[{\"url\":\"https://example.com/vast.xml\"}]");
        CampaignModel.setBANNERS("[{\"url\":\"file:///b1.png\",\"redirect\":\"https://example.com/tiket\"},"
                + "{\"url\":\"file:///b2.png\",\"redirect\":\"https://example.com/jersey\"}]");
        for (int i = 1; i <= 6; i++) post("p" + i, uid, 1000L * i, "post " + i, null);
        openCommunity();
        // first is kept across the scroll, so its click must still open the first banner's link
        // after the second banner has been bound.
        View first = row(1).findViewById(R.id.banner_image);
        list.scrollBy(0, 100_000);
        idle();
        View sixth = row(6).findViewById(R.id.banner_image);

        // Each banner row opens the link of the banner it shows, not of the last one loaded.
        first.performClick();
        assertEquals("https://example.com/tiket", shadowOf(main).getNextStartedActivity().getDataString());
        sixth.performClick();
        assertEquals("https://example.com/jersey", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void ownPostMenuEditsDownloadsAndDeletes() {
        // Storage permission is granted beforehand, so the download item goes straight to the
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        post("p1", uid, 1000, "mine", "file:///picture.png");
        openCommunity();

        menuItem(1, 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        // Edit starts CreatePostActivity with the action update_p and the post's text, id and
        // image URI.
        assertEquals(CreatePostActivity.class.getName() + " update_p", edit.getComponent().getClassName() + " " + edit.getAction());
        assertEquals("mine p1 file:///picture.png", edit.getStringExtra("desc") + " " + edit.getStringExtra("itemId") + " " + edit.getStringExtra("uri"));
        menuItem(1, 2);
        Intent download = shadowOf(main).getNextStartedService();
        assertEquals(DownloadTask.class.getName(), download.getComponent().getClassName());
        assertEquals("file:///picture.png", download.getStringExtra("extra_download_path"));

        // Delete removes the document and its row, leaving only the header.
        menuItem(1, 1);
        assertFalse(db.document("posts/p1").get().getResult().exists());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void reboundRowShowsOnlyItsOwnPostAndLikes() {
        for (int i = 1; i <= 5; i++) post("p" + i, uid, 1000L * i, "post " + i, null);
        openCommunity();
        // As scrolling does: the first post's row is recycled for the last post, not shown yet,
        // then for the second one before that post's author read returns.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        list.getAdapter().bindViewHolder(row, 5);
        list.getAdapter().bindViewHolder(row, 2);
        // A like on p5 arrives after the row has been rebound to position 2, which is post 4; the
        // row must keep post 4's text and 0 likes.
        db.document("posts/p5/likes/" + uid).set(Map.of("time", 1L));
        idle();
        assertEquals("post 4", text(row.itemView, R.id.descriptionTxt));
        assertEquals("0 Like", text(row.itemView, R.id.likeTxt));
    }

    @Test
    public void closedProfileStopsFollowingPresence() {
        user("bob", "Bob", "Ray");
        post("p1", "bob", 1000, "bob's", null);
        FirebaseDatabase.getInstance().getReference().child("users").child("bob").child("online").setValue(true);
        openCommunity();
        row(1).findViewById(R.id.ivUserProfile).performClick();
        idle();
        UserPostsFragment profile = (UserPostsFragment) main.getSupportFragmentManager().findFragmentByTag("Profile");
        list = profile.getView().findViewById(R.id.genericRecycler);
        // The status view is kept from before the dismiss, so its text can be checked after the
        // profile is gone.
        TextView status = row(0).findViewById(R.id.userStatus);
        assertEquals("Status : Online", status.getText().toString());
        // Closing the profile lets go of its header's presence listener.
        profile.dismiss();
        idle();
        // The author goes offline after the dismiss, yet the kept view still shows Online.
        FirebaseDatabase.getInstance().getReference().child("users").child("bob").child("online").setValue(false);
        idle();
        assertEquals("Status : Online", status.getText().toString());
    }

    @Test
    public void recreatedFeedViewShowsEachPostOnceAndFollowsOneListener() {
        post("p1", uid, 1000, "first", null);
        post("p2", uid, 2000, "second", null);
        openCommunity();
        Fragment community = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.communication));
        // Detach and attach destroy and rebuild the fragment's view while the fragment stays, so
        // its loaded posts and feed listener must not be doubled.
        main.getSupportFragmentManager().beginTransaction().detach(community).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(community).commitNow();
        list = community.getView().findViewById(R.id.genericRecycler);
        idle();
        assertEquals(List.of("second", "first"), feed());

        // One new post appears once, at the top, which shows that only one listener follows the
        // collection.
        post("p3", uid, 3000, "third", null);
        idle();
        assertEquals(List.of("third", "second", "first"), feed());
    }

    @Test
    public void profileOpenedWithoutArgumentsClosesItself() {
        openCommunity();
        // Shown without arguments, the profile dismisses itself, so no fragment remains under the
        // tag after the idle.
        new UserPostsFragment().show(main.getSupportFragmentManager(), "Profile");
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Profile"));
    }
}
