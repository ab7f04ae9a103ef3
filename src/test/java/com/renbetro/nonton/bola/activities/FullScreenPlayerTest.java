/*
 * Exercises the full-screen player activity as it is launched with a channel list, an index and a
 * project_id. A local TestHost server serves an HLS playlist, an HTML page and a PNG. Every test
 * opens the activity through open(), which idles the looper so the player or the WebView has been
 * chosen for the selected channel before anything is checked. Tests cover the stream and page
 * switch, the channel strip, Back handling, WebChromeClient custom views, comment paging and
 * sending, the ad dialog banner and the missing-extras error path. CampaignModel flags are static,
 * so adsOff resets them after every test to keep them out of the next one.
 */
package com.renbetro.nonton.bola.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.TestHost;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.models.Channel;
import com.renbetro.nonton.bola.models.LastSelectedChannel;
import com.renbetro.nonton.bola.utils.VideoEnabledWebView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

/** The full-screen player as the Channel tab opens it: stream or page, channel strip, comments, dialog banner. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenPlayerTest {

    /**
     * Base URL of the server started in setUp; every channel, page and ad URL is built on it.
     */
    private String base;
    private FullScreenPlayer activity;

    @Before
    public void setUp() throws Exception {
        // An 8x8 PNG is encoded in memory so the dialog banner has real image bytes to decode.
        ByteArrayOutputStream png = new ByteArrayOutputStream(); // the dialog banner
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The playlist is a minimal, finished HLS media playlist with one 10-second segment, which
        // is enough for ExoPlayer to prepare.
        base = TestHost.serve(Map.of(
                "/live/alpha.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n",
                "/page.html", "<html><body>page</body></html>",
                "/dialog.png", png.toByteArray()));
    }

    @After
    public void adsOff() {
        CampaignModel.setTARGET(false);
        CampaignModel.setFetchAds(false);
    }

    /**
     * Index 0 is the m3u8 channel, played in the PlayerView; index 1 is the .html channel, loaded
     * in the WebView. The project_id path is not among the served paths.
     */
    private void open(int index) {
        ArrayList<Channel> channels = new ArrayList<>();
        channels.add(new Channel(base + "/live/alpha.m3u8", "Alpha", "Live football stream", null, 1));
        channels.add(new Channel(base + "/page.html", "Bravo", "Live football stream", null, 1));
        activity = Robolectric.buildActivity(FullScreenPlayer.class, new Intent(RuntimeEnvironment.getApplication(), FullScreenPlayer.class)
                .putExtra("project_id", base + "/vast.xml").putExtra("exo_item_list", channels).putExtra("itemId", index))
                .setup().get();
        // Idling drains the work posted during setup so view visibility reflects the chosen
        // channel.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types into the comment box and taps send; idling lets the send handler and any toast run
     * before the caller asserts.
     */
    private void comment(String text) {
        ((TextView) activity.findViewById(R.id.commentEditTxt)).setText(text);
        activity.findViewById(R.id.sendBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamPlaysAndASignedInCommentAppears() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("fan@example.com", "secret");
        open(0);
        PlayerView playerView = activity.findViewById(R.id.playerView);
        assertEquals(View.VISIBLE, playerView.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.parentWebView).getVisibility());
        // STATE_IDLE is ExoPlayer's state before prepare, so any other state shows the player was
        // both built and prepared.
        assertTrue(playerView.getPlayer().getPlaybackState() != Player.STATE_IDLE); // built and prepared
        assertNull(activity.getSupportActionBar());

        activity.findViewById(R.id.showCommentsBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.commentLayout).getVisibility());
        comment("What a goal");
        RecyclerView chat = activity.findViewById(R.id.liveChatRecycler);
        // The chat list fills asynchronously from Firestore, so the test polls until position 0
        // holds the sent text instead of idling once.
        assertTrue(TestHost.waitUntil(() -> chat.findViewHolderForAdapterPosition(0) != null && "What a goal".equals(
                ((TextView) chat.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.descriptionTxt)).getText().toString())));
        // The field is cleared only on an accepted send; in withoutSignInACommentIsRefused the
        // typed text stays.
        assertEquals("", ((TextView) activity.findViewById(R.id.commentEditTxt)).getText().toString());
    }

    @Test
    public void stripSwitchesToAPageAndBackClosesPanelsFirst() {
        open(0);
        activity.findViewById(R.id.showChannelBtn).performClick();
        RecyclerView strip = activity.findViewById(R.id.channelRecycler);
        // The strip binds its rows after the click's layout pass, so the test waits for position 1
        // to have a view holder before tapping it.
        assertTrue(TestHost.waitUntil(() -> strip.findViewHolderForAdapterPosition(1) != null));
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        VideoEnabledWebView webView = activity.findViewById(R.id.webView);
        // Picking the .html channel loads it in the WebView, hides the player, closes the strip
        // and shows a toast about double-tapping for full screen.
        assertEquals(base + "/page.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.playerView).getVisibility());
        assertEquals("Double tap to go in fullscreen.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, strip.getVisibility());

        activity.findViewById(R.id.showCommentsBtn).performClick();
        // The first Back only closes the open comment panel; the second, with no panel open,
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.commentLayout).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageVideoGoesFullScreenAndBack() {
        open(1);
        // The client installed on the WebView is called directly, as a page video would call it
        // when entering and leaving full screen.
        WebChromeClient client = shadowOf(activity.<VideoEnabledWebView>findViewById(R.id.webView)).getWebChromeClient();
        View video = new View(activity);
        client.onShowCustomView(video, () -> { });
        ViewGroup videoLayout = activity.findViewById(R.id.videoLayout);
        // onShowCustomView puts the video view into videoLayout and hides nonVideoLayout;
        // onHideCustomView empties videoLayout and shows nonVideoLayout again.
        assertEquals(video, videoLayout.getChildAt(0));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());
        client.onHideCustomView();
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());
        // Masking the window flags with FLAG_FULLSCREEN gives zero only if hiding the custom view
        // cleared that bit.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void backToAStreamUnloadsThePageAndTheTopLoadsOneOlderPage() {
        // Twelve comments for the Alpha channel, with times 10 to 21, all by u1 so each row can
        // resolve a user name.
        FirebaseFirestore.getInstance().document("users/u1").set(Map.of("fname", "Ann", "lname", "Lee"));
        for (int i = 10; i < 22; i++) {
            FirebaseFirestore.getInstance().document("Channels/Alpha/comments/c" + i)
                    .set(Map.of("time", (long) i, "description", "Old " + i, "uid", "u1"));
        }
        open(0);
        // Selecting channel 1 and then 0 through EventBus moves to the page and back; going back
        // to a stream loads about:blank into the WebView.
        for (int index : new int[]{1, 0}) {
            EventBus.getDefault().post(new LastSelectedChannel(index));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("about:blank", shadowOf(activity.<VideoEnabledWebView>findViewById(R.id.webView)).getLastLoadedUrl());

        activity.findViewById(R.id.showCommentsBtn).performClick();
        RecyclerView chat = activity.findViewById(R.id.liveChatRecycler);
        // The first load shows ten of the twelve comments, leaving two for the next page.
        assertTrue(TestHost.waitUntil(() -> chat.getAdapter().getItemCount() == 10));
        // The up, down, up sequence makes a scroll event arrive while the list is at its top,
        // which is what loads the older page: 10 plus the 2 remaining comments gives 12.
        chat.scrollBy(0, -5000);
        chat.scrollBy(0, 1);
        chat.scrollBy(0, -5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, chat.getAdapter().getItemCount());
    }

    @Test
    public void withoutSignInACommentIsRefused() {
        open(0);
        comment("hello");
        // With no signed-in user the send is refused with a toast, the typed text stays and
        // nothing reaches the chat.
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        assertEquals("hello", ((TextView) activity.findViewById(R.id.commentEditTxt)).getText().toString());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.liveChatRecycler)).getAdapter().getItemCount());
    }

    @Test
    public void withAdsOnTheDialogBannerShowsAndCloses() {
        // Both settings are JSON arrays of objects with a url field; the dialog image points at
        // the served PNG.
        CampaignModel.setDIALOG("[{\"url\":\"" + base + "/dialog.png\",\"redirect\":\"https://example.com/promo\"}]");
        CampaignModel.setVastLinks("[{\"url\":\"" + base + "/vast.xml\"}]");
        CampaignModel.setTARGET(true);
        CampaignModel.setFetchAds(true);
        open(0);
        View dialog = activity.findViewById(R.id.parentDialog);
        // The banner becomes visible only after its image loads asynchronously, so the test polls;
        // the close button then sets it to GONE at once.
        assertTrue(TestHost.waitUntil(() -> dialog.getVisibility() == View.VISIBLE));
        activity.findViewById(R.id.closeBtn).performClick();
        assertEquals(View.GONE, dialog.getVisibility());
    }

    @Test
    public void withoutAChannelListItClosesWithTheErrorToast() {
        // Built with no extras, the activity has no channel list, so it toasts the error and
        // finishes during setup.
        activity = Robolectric.buildActivity(FullScreenPlayer.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("An unknown error occurred.", ShadowToast.getTextOfLatestToast());
    }
}
