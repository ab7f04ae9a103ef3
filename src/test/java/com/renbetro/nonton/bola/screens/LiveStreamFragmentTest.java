/*
 * Runs LiveStreamFragment inside a bare AppCompatActivity under Robolectric. It works against a
 * local server from TestHost, which serves the channel list, an HLS playlist and an HTML page, and
 * against the Firestore and FirebaseAuth instances that the tests seed and read back directly.
 * setUp serves the fixtures and publishes the list URL through remote config into CampaignModel,
 * so open must come after it. adsOff clears the ad flags that CampaignModel keeps between tests.
 * The tests tap a channel row and then check the drag panel, the player or web view, the count
 * labels, the chat list, and the intents the screen starts.
 */
package com.renbetro.nonton.bola.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.TestHost;
import com.renbetro.nonton.bola.activities.FullScreenPlayer;
import com.renbetro.nonton.bola.activities.UserListActivity;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.models.LastSelectedChannel;
import com.renbetro.nonton.bola.utils.YoutubeLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The Channel tab: channels from the config URL, the drag panel's player, counts, likes, comments, sharing. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamFragmentTest {

    /**
     * Tests seed Channels/<title> documents, with their likes and comments subcollections, through
     * this instance, and read back what the fragment wrote.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Root address returned by TestHost.serve; every stream, cover and banner URL is built on it,
     * so it must be set before channel() runs.
     */
    private String base;
    /**
     * Set by open; every view lookup below goes through it and fails with a NullPointerException
     * if open has not run.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        StringBuilder channels = new StringBuilder(); // filled once the address is known
        base = TestHost.serve(Map.of("/channels", channels, "/empty", "[]",
                "/live/alpha.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n",
                "/page.html", "<html><body>page</body></html>"));
        // The list has four entries: Alpha, a second titled channel, one with stream_key youtube,
        // and Bravo. openAndTap expects exactly two rows, Alpha at 0 and Bravo at 1, so the middle
        // two never reach the list. Alpha's URL is the playlist and Bravo's is the HTML page.
        channels.append("[").append(channel("Alpha", "/live/alpha.m3u8")).append(",").append(channel("7Bet Cup", "/x.m3u8"))
                .append(",{\"stream_key\":\"youtube\",\"title\":\"Other\",\"stream_url\":\"u\",\"cover\":\"c\",\"is_fullscreen\":1},")
                .append(channel("Bravo", "/page.html")).append("]");
        // Tests that need a different list call channelsAt again before open, or before tapping
        // the retry text.
        channelsAt("/channels");
    }

    @After
    public void adsOff() {
        // CampaignModel keeps these values in static state that outlives a test, so the flags are
        // reset here. Banners, VAST links and the channel URL set by a test are not reset, though
        // setUp overwrites the channel URL each time.
        CampaignModel.setTARGET(false);
        CampaignModel.setFetchAds(false);
    }

    /** As Splash does: the fetched config's liveChannels URL goes to CampaignModel, where the fragment reads it. */
    private void channelsAt(String path) throws Exception {
        // Seeds the config value, then fetches and activates it and copies the activated string,
        // so CampaignModel holds what the config returned.
        TestHost.remoteConfig(Map.of("liveChannels", base + path));
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The boolean from waitUntil is ignored here, unlike in the tests, which assert on it.
        TestHost.waitUntil(config.fetchAndActivate()::isComplete);
        CampaignModel.setCHANNELS(config.getString("liveChannels"));
    }

    /**
     * Builds one channel JSON entry with stream_key othersource and is_fullscreen 1. For example,
     * channel("Alpha", "/live/alpha.m3u8") gives stream_url base + "/live/alpha.m3u8" and cover
     * base + "/cover.png". The title is inserted unescaped, so it must not contain a quote.
     */
    private String channel(String title, String path) {
        return "{\"stream_key\":\"othersource\",\"title\":\"" + title + "\",\"stream_url\":\"" + base + path
                + "\",\"cover\":\"" + base + "/cover.png\",\"is_fullscreen\":1}";
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A text in row position of the list, or null while that row is not laid out. */
    private String rowText(int listId, int position, int id) {
        // findViewHolderForAdapterPosition is null for positions not laid out, which lets callers
        // poll on it through waitUntil.
        RecyclerView.ViewHolder row = list(listId).findViewHolderForAdapterPosition(position);
        return row == null ? null : ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    private void open() { // hosted as MainActivity's Channel tab is
        // setup() brings the activity to resumed, and commitNow adds the fragment synchronously
        // under the tag Channel, so its views exist on return. The channel fetch it starts answers
        // later, which is why callers wait.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LiveStreamFragment(), "Channel").commitNow();
    }

    /** Opens the tab, waits for the two accepted channels and taps one. */
    private void openAndTap(int position) {
        open();
        // Row 1 being laid out means the fetch has answered; the count check then confirms that
        // only two of the four entries were accepted.
        assertTrue(TestHost.waitUntil(() -> list(R.id.channelRecycler).findViewHolderForAdapterPosition(1) != null));
        assertEquals(2, list(R.id.channelRecycler).getAdapter().getItemCount());
        // Idling the main looper runs whatever the click queued, so the panel and player are set
        // up before the caller asserts.
        list(R.id.channelRecycler).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // Asynchronous Firestore answers may still arrive after this idle, which is why tests that
        // depend on them wait with waitUntil.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void comment(String text) {
        ((TextView) activity.findViewById(R.id.commentEditTxt)).setText(text);
        // The comment box is filled first, because the send handler reads it when clicked.
        click(R.id.sendBtn);
    }

    /** Runs frames (the host draws none by itself) until the condition holds. */
    private boolean settle(BooleanSupplier condition) {
        // Uses the decor view, so the whole window, panel included, is drawn each frame.
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the window's width and height; createBitmap throws if either is zero,
        // so this needs a laid-out window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Each pass advances the looper clock by one 16 ms frame and draws the screen, for at most
        // 200 frames, about 3.2 s of simulated time.
        for (int frame = 0; frame < 200 && !condition.getAsBoolean(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
        // Checks again after the loop, so false means the condition still failed after the last
        // frame.
        return condition.getAsBoolean();
    }

    @Test
    public void tappedChannelPlaysAndCountsFollowFirestore() {
        openAndTap(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dragLayout).getVisibility());
        assertEquals("Alpha", text(R.id.channelName));
        PlayerView playerView = activity.findViewById(R.id.playerView);
        assertEquals(View.VISIBLE, playerView.getVisibility());
        // Alpha's playlist goes to the player, and the web view is hidden as INVISIBLE rather than
        // GONE; the event test shows the opposite for a page URL.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.webView).getVisibility());
        // StreamPlayer built the player in the PlayerView and prepared the stream.
        assertTrue(playerView.getPlayer().getPlaybackState() != Player.STATE_IDLE);
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        // From playing, playBack clears play-when-ready, which pauses the stream.
        click(R.id.playBack);
        assertFalse(playerView.getPlayer().getPlayWhenReady());

        // The tap counted a view, shown in the panel and the row.
        assertTrue(TestHost.waitUntil(() -> text(R.id.viewCount).equals(" 1 View")));
        assertEquals(" 1 View", rowText(R.id.channelRecycler, 0, R.id.viewsTxt));
        // No likes or comments were seeded, so both labels start at zero.
        assertEquals(" 0 Like", text(R.id.likeCount));
        assertEquals(" 0 Komentar", text(R.id.commentCount));
    }

    @Test
    public void signedInUserCommentsAndTogglesLike() {
        // Signing in gives a current user whose uid names the like document below.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("fan@example.com", "secret");
        openAndTap(0);
        // The surrounding spaces must be trimmed before posting, and the input box must be emptied
        // after sending.
        comment("  Great match  ");
        assertTrue(TestHost.waitUntil(() -> "Great match".equals(rowText(R.id.liveChatRecycler, 0, R.id.descriptionTxt))));
        assertEquals("", text(R.id.commentEditTxt));
        assertTrue(TestHost.waitUntil(() -> text(R.id.commentCount).equals(" 1 Komentar")));

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A plain click toggles Channels/Alpha/likes/<uid>; this first click creates it.
        click(R.id.likeCount);
        assertTrue(TestHost.waitUntil(() -> text(R.id.likeCount).equals(" 1 Like")));
        assertTrue(db.document("Channels/Alpha/likes/" + uid).get().getResult().exists());

        // A long press lists who liked the channel; lifting the finger leaves the like as it was.
        View likes = activity.findViewById(R.id.likeCount);
        // DOWN at time 0 and UP at 1000 ms, with the looper advanced one second in between,
        // outlast the long-press delay. The long-press handler therefore runs, and the like stays
        // unchanged, as asserted below.
        likes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        likes.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns the next start not yet read; the itemId extra carries the
        // likes collection path, not a document id.
        Intent users = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), users.getComponent().getClassName());
        assertEquals("Channels/Alpha/likes", users.getStringExtra("itemId"));
        assertEquals(" 1 Like", text(R.id.likeCount));
        assertTrue(db.document("Channels/Alpha/likes/" + uid).get().getResult().exists());

        // A second plain click deletes the like document, and the count falls back to 0.
        click(R.id.likeCount);
        assertTrue(TestHost.waitUntil(() -> text(R.id.likeCount).equals(" 0 Like")));
    }

    @Test
    public void commentsComeTenNewestFirstThenOlderPagesAndLiveOnes() {
        db.document("users/u2").set(Map.of("fname", "Ana", "lname", "Silva", "isRegularUser", true));
        // Twelve comments, with times 1000 to 12000. Newest first puts c12 at row 0, and the first
        // page of ten ends at c3.
        for (int i = 1; i <= 12; i++) {
            db.document("Channels/Alpha/comments/c" + i).set(Map.of("time", i * 1000L, "description", "old " + i, "uid", "u2"));
        }
        openAndTap(0);
        RecyclerView chat = list(R.id.liveChatRecycler);
        // Waits on the author's name rather than the row count, because the name comes from a
        // separate users read that answers after the comments.
        assertTrue(TestHost.waitUntil(() -> "Ana Silva".equals(rowText(R.id.liveChatRecycler, 0, R.id.userName))));
        assertEquals(10, chat.getAdapter().getItemCount());
        assertEquals("old 12", rowText(R.id.liveChatRecycler, 0, R.id.descriptionTxt));

        chat.scrollToPosition(9); // the oldest shown: the next page loads
        // The older page holds the remaining two, c2 and c1, making 12 rows.
        assertTrue(TestHost.waitUntil(() -> chat.getAdapter().getItemCount() == 12));
        // A comment written after both pages have loaded arrives through the live listener, making
        // 13 rows and a label of 13.
        db.document("Channels/Alpha/comments/c13").set(Map.of("time", 13000L, "description", "new one", "uid", "u2"));
        assertTrue(TestHost.waitUntil(() -> chat.getAdapter().getItemCount() == 13));
        assertTrue(TestHost.waitUntil(() -> text(R.id.commentCount).equals(" 13 Komentar")));
    }

    @Test
    public void otherUrlsLoadInTheWebViewAndEventsSwitchChannel() {
        openAndTap(0);
        // Posting LastSelectedChannel(1) on the default EventBus switches the panel to index 1,
        // Bravo, as a tap would; the idle drains whatever the subscriber queued.
        EventBus.getDefault().post(new LastSelectedChannel(1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Bravo", text(R.id.channelName));
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The page URL loads in the WebView, and the shadow records the last URL loaded.
        assertEquals(base + "/page.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.playerView).getVisibility());
        assertNull(((PlayerView) activity.findViewById(R.id.playerView)).getPlayer()); // released
    }

    @Test
    public void panelShrinksAndComesBackByDropDownTapAndBackKey() {
        openAndTap(0);
        YoutubeLayout panel = activity.findViewById(R.id.dragLayout);
        // Shrinking is animated: settle draws frames until the bottom view has faded to alpha 0,
        // by which point the header is at half scale.
        click(R.id.dropDown);
        assertTrue(settle(() -> panel.getBottomView().getAlpha() == 0f));
        assertEquals(0.5f, panel.getHeaderView().getScaleX(), 0.001f);

        View header = panel.getHeaderView();
        // A DOWN and UP 5 px inside the header's layout right and bottom edges, which scaling does
        // not move, form a tap that reopens the panel.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, header.getRight() - 5, header.getBottom() - 5, 0));
        }
        assertTrue(settle(() -> panel.getBottomView().getAlpha() == 1f));

        // Back shrinks the open panel instead of leaving.
        activity.getSupportFragmentManager().findFragmentByTag("Channel").getView()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(settle(() -> panel.getBottomView().getAlpha() == 0f));
        assertFalse(activity.isFinishing());

        // A sideways fling on the shrunken panel dismisses it; a tap on a channel opens it again.
        int[][] fling = {{MotionEvent.ACTION_DOWN, 0, 10}, {MotionEvent.ACTION_MOVE, 10, 100}, {MotionEvent.ACTION_UP, 20, 200}};
        for (int[] e : fling) {
            panel.dispatchTouchEvent(MotionEvent.obtain(0, e[1], e[0], header.getRight() - e[2], header.getBottom() - 20, 0));
        }
        // Dismissal hides the panel as INVISIBLE.
        assertTrue(settle(() -> panel.getVisibility() == View.INVISIBLE));
        list(R.id.channelRecycler).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Checked right after the click, with no idle, so a tap makes the panel visible
        // synchronously, and playback resumes.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(((PlayerView) activity.findViewById(R.id.playerView)).getPlayer().getPlayWhenReady());
    }

    @Test
    public void countLabelsUseShortFormAndSingularOrPlural() {
        // 1233 views read as " 1.23k Views": the count divided by 1000 with two decimals and a k,
        // in the plural because it is not 1.
        db.document("Channels/Alpha").set(Map.of("views", 1233L));
        // The like label counts documents in the likes subcollection: one seeded here, and a
        // second added later turns it into " 2 Likes".
        db.document("Channels/Alpha/likes/a").set(Map.of("time", 1L));
        openAndTap(0);
        assertTrue(TestHost.waitUntil(() -> text(R.id.viewCount).equals(" 1.23k Views")));
        assertEquals(" 1.23k Views", rowText(R.id.channelRecycler, 0, R.id.viewsTxt));
        assertEquals(" 1 Like", text(R.id.likeCount));
        db.document("Channels/Alpha/likes/b").set(Map.of("time", 2L));
        assertTrue(TestHost.waitUntil(() -> text(R.id.likeCount).equals(" 2 Likes")));
    }

    @Test
    public void withoutSignInNothingIsPostedOrLiked() {
        openAndTap(0);
        // Blank input is dropped before the sign-in check, so no toast appears. Non-blank text
        // without a user shows the sign-in toast and stays in the box.
        comment("   ");
        assertEquals(0, ShadowToast.shownToastCount());
        comment("hello");
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        assertEquals("hello", text(R.id.commentEditTxt));
        // A like without a user shows a second toast, bringing the count to two.
        click(R.id.likeCount);
        assertEquals(2, ShadowToast.shownToastCount());
        // Nothing was written: the counts stay at zero.
        assertEquals(" 0 Komentar", text(R.id.commentCount));
        assertEquals(" 0 Like", text(R.id.likeCount));
    }

    @Test
    public void failedOrEmptyFetchShowsItsText() throws Exception {
        // A path the server does not serve makes the fetch fail, and noContent shows a retry text.
        channelsAt("/missing");
        open();
        assertTrue(TestHost.waitUntil(() -> text(R.id.noContent).equals("Something went wrong. Tap to try again.")));
        // The config must change before the retry tap, because the fetch reads the URL from
        // CampaignModel. The empty array then succeeds with no channels, which shows the empty
        // text.
        channelsAt("/empty");
        click(R.id.noContent);
        assertTrue(TestHost.waitUntil(() -> text(R.id.noContent).equals("No channel available for now...")));
    }

    @Test
    public void withAdsOnEveryThirdRowHasABannerAndFullScreenGetsTheAdTag() {
        // Ads show only with both TARGET and FetchAds on. Banners then go on rows 0, 3 and so on,
        // so row 0 has one and row 1 does not.
        CampaignModel.setBANNERS("[{\"url\":\"" + base + "/banner.png\",\"redirect\":\"https://example.com/promo\"}]");
        CampaignModel.setVastLinks("[{\"url\":\"" + base + "/vast.xml\"}]");
        CampaignModel.setTARGET(true);
        CampaignModel.setFetchAds(true);
        openAndTap(1);
        RecyclerView rows = list(R.id.channelRecycler);
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.banner_image).getVisibility());
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.banner_image).getVisibility());

        // minimizeBtn starts FullScreenPlayer with the tapped index, the list of both accepted
        // channels, and the first VAST URL as project_id.
        click(R.id.minimizeBtn);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("itemId", -1));
        assertEquals(2, ((List<?>) intent.getSerializableExtra("exo_item_list")).size());
        assertEquals(base + "/vast.xml", intent.getStringExtra("project_id"));
    }

    @Test
    public void withAdsOnAndNoVastLinksTheScreenOpensAndFullScreenGetsNoAdTag() {
        CampaignModel.setVastLinks("[]"); // as Splash sets it from the default vast config
        CampaignModel.setFetchAds(true);
        openAndTap(0);
        click(R.id.minimizeBtn);
        // With no VAST links, project_id is an empty string rather than missing.
        assertEquals("", shadowOf(activity).getNextStartedActivity().getStringExtra("project_id"));
    }

    @Test
    public void shareSavesTheBannerForAWebChannelOnceStorageIsAllowed() {
        openAndTap(1);
        // Without storage permission, sharing shows a toast and requests WRITE_EXTERNAL_STORAGE.
        click(R.id.shareTxtView);
        assertEquals("Permission Required!", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Discards the activity start recorded by that first attempt, so the next read finds the
        // share.
        shadowOf(activity).getNextStartedActivity();

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The host's media store gives the new picture's record this address.
        Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Routes writes to that URI into png, so the saved image's bytes can be counted.
        shadowOf(activity.getContentResolver()).registerOutputStream(saved, png);
        click(R.id.shareTxtView);
        // The started intent is a chooser; its EXTRA_INTENT carries the real share, which has the
        // channel title first, the saved picture as its stream, and type image/png.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bravo\n"));
        assertEquals(saved, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/png", share.getType());
        assertTrue(png.size() > 0);
    }

    @Test
    public void chatRowReboundBeforeItsAuthorLoadsKeepsItsMessage() {
        db.document("users/u2").set(Map.of("fname", "Ana", "lname", "Silva", "isRegularUser", true));
        db.document("users/u3").set(Map.of("fname", "Bob", "lname", "Ray")); // profile not complete yet
        db.document("Channels/Alpha/comments/c1").set(Map.of("time", 1000L, "description", "from bob", "uid", "u3"));
        // c2 to c10 are by u2, ten comments in all, exactly the first page, with u3's c1 last at
        // position 9.
        for (int i = 2; i <= 10; i++) {
            db.document("Channels/Alpha/comments/c" + i).set(Map.of("time", i * 1000L, "description", "old " + i, "uid", "u2"));
        }
        openAndTap(0);
        RecyclerView chat = list(R.id.liveChatRecycler);
        assertTrue(TestHost.waitUntil(() -> "Ana Silva".equals(rowText(R.id.liveChatRecycler, 0, R.id.userName))));
        // As scrolling does: the first row is recycled for the oldest message, not loaded yet, and
        // back before that message's author read returns.
        db.document("users/u3").set(Map.of("fname", "Bob", "lname", "Ray", "isRegularUser", true));
        RecyclerView.ViewHolder row = chat.findViewHolderForAdapterPosition(0);
        chat.getAdapter().bindViewHolder(row, 9);
        chat.getAdapter().bindViewHolder(row, 0);
        // The idle delivers the u3 read started by binding position 9. The row, now bound to
        // position 0, must not take that answer's name or message.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana Silva", ((TextView) row.itemView.findViewById(R.id.userName)).getText().toString());
        assertEquals("old 10", ((TextView) row.itemView.findViewById(R.id.descriptionTxt)).getText().toString());
    }

    @Test
    public void channelRowsKeepTheirOwnBannerLinkAndCounts() throws Exception {
        // A second server holds four plain channels, and its address replaces the list URL from
        // setUp. Streams, covers and banners still point at base.
        CampaignModel.setCHANNELS(TestHost.serve(Map.of("/four", "[" + channel("Alpha", "/a") + "," + channel("Bravo", "/b")
                + "," + channel("Charlie", "/c") + "," + channel("Delta", "/d") + "]")) + "/four");
        // Two banners, taken in turn by the banner rows 0 and 3, so row 3 shows the second.
        CampaignModel.setBANNERS("[{\"url\":\"" + base + "/b1.png\",\"redirect\":\"https://example.com/one\"},"
                + "{\"url\":\"" + base + "/b2.png\",\"redirect\":\"https://example.com/two\"}]");
        CampaignModel.setVastLinks("[{\"url\":\"" + base + "/vast.xml\"}]");
        CampaignModel.setTARGET(true);
        CampaignModel.setFetchAds(true);
        open();
        RecyclerView rows = list(R.id.channelRecycler);
        assertTrue(TestHost.waitUntil(() -> rows.findViewHolderForAdapterPosition(0) != null));
        // Row 0's holder is kept before scrolling, so its banner can be clicked after row 3's
        // banner has been bound.
        RecyclerView.ViewHolder first = rows.findViewHolderForAdapterPosition(0);
        rows.scrollToPosition(3);
        assertTrue(TestHost.waitUntil(() -> rows.findViewHolderForAdapterPosition(3) != null));
        // Each banner click must start a view of the redirect of the banner that row shows.
        rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.banner_image).performClick();
        assertEquals("https://example.com/two", shadowOf(activity).getNextStartedActivity().getDataString());
        first.itemView.findViewById(R.id.banner_image).performClick();
        assertEquals("https://example.com/one", shadowOf(activity).getNextStartedActivity().getDataString());

        // As scrolling does: the first row is recycled for the second channel, and then the first
        // channel gets a view.
        rows.getAdapter().bindViewHolder(first, 1);
        // Alpha's views change while first is bound to Bravo at position 1, which has no banner.
        // The row keeps Bravo's 0 views, so Alpha's count listener no longer writes into it.
        db.document("Channels/Alpha").set(Map.of("views", 5L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, first.itemView.findViewById(R.id.banner_image).getVisibility());
        assertEquals(" 0 View", ((TextView) first.itemView.findViewById(R.id.viewsTxt)).getText().toString());
    }

    @Test
    public void theOpenChannelKeepsItsOwnCountsAndCommentsAfterASwitch() {
        db.document("users/u2").set(Map.of("fname", "Ana", "lname", "Silva", "isRegularUser", true));
        db.document("Channels/Alpha/comments/c1").set(Map.of("time", 1000L, "description", "alpha", "uid", "u2"));
        open();
        assertTrue(TestHost.waitUntil(() -> list(R.id.channelRecycler).findViewHolderForAdapterPosition(1) != null));
        // Bravo is tapped before Alpha's first page of comments has answered.
        list(R.id.channelRecycler).findViewHolderForAdapterPosition(0).itemView.performClick();
        list(R.id.channelRecycler).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(TestHost.waitUntil(() -> text(R.id.viewCount).equals(" 1 View")));
        // These writes to Alpha come after the switch; none may reach the panel or chat, which now
        // belong to Bravo.
        db.document("Channels/Alpha").set(Map.of("views", 40L));
        db.document("Channels/Alpha/likes/a").set(Map.of("time", 1L));
        db.document("Channels/Alpha/comments/c2").set(Map.of("time", 2000L, "description", "alpha 2", "uid", "u2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bravo", text(R.id.channelName));
        assertEquals(" 1 View", text(R.id.viewCount));
        assertEquals(" 0 Like", text(R.id.likeCount));
        assertEquals(" 0 Komentar", text(R.id.commentCount));
        // Bravo has no comments, and Alpha's late first page was not added.
        assertEquals(0, list(R.id.liveChatRecycler).getAdapter().getItemCount());
    }

    @Test
    public void afterSwitchingChannelsTheChatTopLoadsOlderCommentsOnce() {
        db.document("users/u2").set(Map.of("fname", "Ana", "lname", "Silva", "isRegularUser", true));
        for (int i = 1; i <= 12; i++) {
            db.document("Channels/Alpha/comments/c" + i).set(Map.of("time", i * 1000L, "description", "old " + i, "uid", "u2"));
        }
        openAndTap(0);
        // Switching to Bravo and back to Alpha reloads Alpha's first page of ten.
        for (int index : new int[]{1, 0}) {
            EventBus.getDefault().post(new LastSelectedChannel(index));
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView chat = list(R.id.liveChatRecycler);
        assertTrue(TestHost.waitUntil(() -> chat.getAdapter().getItemCount() == 10));
        chat.scrollToPosition(9);
        // Waits for at least 12 rows and then idles again, so a second older-page load would show
        // up as more than 12.
        assertTrue(TestHost.waitUntil(() -> chat.getAdapter().getItemCount() >= 12));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, chat.getAdapter().getItemCount());
    }

    @Test
    public void viewsThatAreMissingOrNotWholeStillShowACount() {
        // Gamma is not in the served list and has no views field; Alpha's document also has none.
        db.document("Channels/Gamma").set(Map.of("title", "Gamma"));
        db.document("Channels/Alpha").set(Map.of("title", "Alpha"));
        open();
        assertTrue(TestHost.waitUntil(() -> list(R.id.channelRecycler).findViewHolderForAdapterPosition(0) != null));
        // A missing views field shows as 0.
        assertEquals(" 0 View", ((TextView) list(R.id.channelRecycler).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.viewsTxt)).getText().toString());
        ((LiveStreamFragment) activity.getSupportFragmentManager().findFragmentByTag("Channel"))
                .onChannelSelected("Gamma", base + "/page.html", "0", "0", 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" 0 View", text(R.id.viewCount));
        // A fractional 2.5 shows as 2, in the plural.
        db.document("Channels/Gamma").set(Map.of("views", 2.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" 2 Views", text(R.id.viewCount));
    }
}
