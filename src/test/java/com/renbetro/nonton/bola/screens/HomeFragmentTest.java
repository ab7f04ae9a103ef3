/*
 * Drives MainActivity's home screen under Robolectric. A local host serves a channel list, a news
 * list and an image, and Firestore holds the users and posts for the admin's post strip. Each test
 * first fills the served bodies, the CampaignModel settings and Firestore, then calls open(). The
 * activity loads off the main thread, so assertions poll with TestHost.waitUntil. The tests cover
 * channel filtering and the header/list split, news dates and skipped items, paging and live
 * updates of the post strip, card rebinding races, error texts that retry on tap, the ad banner,
 * and a view that is detached and reattached.
 */
package com.renbetro.nonton.bola.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.firestore.FirebaseFirestore;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.TestHost;
import com.renbetro.nonton.bola.activities.BlogView;
import com.renbetro.nonton.bola.activities.FullPostViewActivity;
import com.renbetro.nonton.bola.activities.FullScreenPlayer;
import com.renbetro.nonton.bola.activities.MainActivity;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.models.Channel;
import com.renbetro.nonton.bola.models.NewsFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Home's rules: which channels show where, the news items, the admin's post strip, errors and the banner. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Image bytes served at /img.png and used as channel cover, banner image and post image.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    /**
     * Mutable builders, not strings, so a test can change a response after the host has started,
     * as the retry test does through set(); both start as an empty JSON array.
     */
    private final StringBuilder channels = new StringBuilder("[]"), news = new StringBuilder("[]");
    private String base;

    @Before
    public void serve() throws Exception {
        // Maps each served path to its body; the channel and news settings in open() point at the
        // first two.
        base = TestHost.serve(Map.of("/live.json", channels, "/posts.json", news, "/img.png", PNG));
    }

    /**
     * Sets every CampaignModel value before the activity is built. UID "admin1" matches the uid of
     * the posts that belong on the strip. target and ads select the country and ad branches. The
     * final idle runs work the setup posted to the main thread.
     */
    private MainActivity open(boolean target, boolean ads) {
        CampaignModel.setUID("admin1");
        CampaignModel.setTARGET(target);
        CampaignModel.setFetchAds(ads);
        CampaignModel.setCHANNELS(base + "/live.json");
        CampaignModel.setNEWS(base + "/posts.json");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Rewrites the builder in place, keeping the same object the host serves from.
     */
    private static void set(StringBuilder body, String text) {
        body.setLength(0);
        body.append(text);
    }

    /**
     * A plain channel: key "othersource" and fullscreen 1.
     */
    private String channel(String title) {
        return channel(title, "othersource", 1);
    }

    /**
     * Builds one channel's JSON. Spaces in the title become underscores in the stream URL, so "Ch
     * 1" gives base + "/Ch_1.m3u8". The cover always points at the served image.
     */
    private String channel(String title, String key, int fullscreen) {
        return "{\"stream_key\":\"" + key + "\",\"is_fullscreen\":" + fullscreen + ",\"title\":\"" + title
                + "\",\"stream_url\":\"" + base + "/" + title.replace(' ', '_') + ".m3u8\",\"cover\":\"" + base + "/img.png\"}";
    }

    /**
     * Builds one news entry with rendered title and content. withLink false leaves out "link",
     * which the news test expects to make the entry skipped.
     */
    private static String item(String title, String date, boolean withLink) {
        return "{\"title\":{\"rendered\":\"" + title + "\"},\"content\":{\"rendered\":\"<p>About " + title + "</p>\"},"
                + "\"jetpack_featured_media_url\":\"http://127.0.0.1:9/" + title + ".png\","
                + (withLink ? "\"link\":\"https://news.example/" + title + "\"," : "") + "\"date\":\"" + date + "\"}";
    }

    /**
     * set() replaces the whole document, so calling this again with an existing id edits that
     * post, and the image field is present only when image is non-null.
     */
    private static void post(String id, String uid, long time, String text, String image) {
        Map<String, Object> post = new HashMap<>();
        post.put("uid", uid);
        post.put("description", text);
        post.put("time", time);
        if (image != null) post.put("image", image);
        FirebaseFirestore.getInstance().collection("posts").document(id).set(post);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list holds these items (comma-separated), and every card on screen shows the one at its place. */
    private static boolean shows(RecyclerView list, int id, String shown) {
        // Returns false when the counts differ or nothing is laid out yet, so waitUntil keeps
        // polling. Example: "Ch 6,Ch 7,Ch 8" needs exactly 3 items, and each visible card must
        // show the entry at its adapter position.
        String[] items = shown.split(",");
        if (list.getAdapter().getItemCount() != items.length || list.getChildCount() == 0) return false;
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            int at = list.getChildAdapterPosition(card);
            // A position below 0 means the card is not bound to a current item, which counts as a
            // mismatch.
            if (at < 0 || !items[at].equals(text(card, id))) return false;
        }
        return true;
    }

    /**
     * Joins the titles of the channel list passed to the player with bare commas, to match the
     * literal expected strings.
     */
    private static String titles(Intent player) {
        StringBuilder titles = new StringBuilder();
        for (Channel channel : (List<Channel>) player.getSerializableExtra("exo_item_list")) {
            titles.append(titles.length() > 0 ? "," : "").append(channel.getTitle());
        }
        return titles.toString();
    }

    @Test
    public void channelsAreFilteredThenSplitIntoHeaderAndList() throws Exception {
        set(channels, "[" + channel("Ch 1") + "," + channel("Tube", "youtube", 1) + "," + channel("Ch 2") + ","
                + channel("7Bet Cup") + "," + channel("Ch 3") + "," + channel("Small", "othersource", 0) + ","
                + channel("Ch 4") + "," + channel("Ch 5") + "," + channel("Ch 6") + "," + channel("Ch 7") + ","
                + channel("Ch 8") + "]");
        // Target country on, ads off.
        MainActivity main = open(true, false);
        RecyclerView list = main.findViewById(R.id.channelRecycler);
        ViewPager header = main.findViewById(R.id.headerPager);
        ViewGroup dots = main.findViewById(R.id.linear_dot);

        // The first five qualifying channels fill the header; the list takes the ones after them.
        assertTrue(TestHost.waitUntil(() -> shows(list, R.id.channelName, "Ch 6,Ch 7,Ch 8")));
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(5, header.getAdapter().getCount());
        // One dot per header page.
        assertEquals(5, dots.getChildCount());
        // The header moves on by itself, and its dot turns white.
        assertTrue(TestHost.waitUntil(() -> header.getCurrentItem() == 1));
        assertEquals(Color.WHITE, ((TextView) dots.getChildAt(1)).getCurrentTextColor());

        // Child 0 is the first page view the pager holds, which auto-advance can change, so the
        // check ties the sent itemId to that page's own title: itemId 2 must sit with "Ch 3".
        View page = header.getChildAt(0);
        page.findViewById(R.id.watchBtn).performClick();
        Intent fromHeader = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenPlayer.class.getName(), fromHeader.getComponent().getClassName());
        // The header hands the player only its own five channels.
        assertEquals("Ch 1,Ch 2,Ch 3,Ch 4,Ch 5", titles(fromHeader));
        assertEquals("Ch " + (fromHeader.getIntExtra("itemId", -1) + 1), text(page, R.id.titleHead));

        list.getChildAt(1).performClick();
        Intent fromList = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenPlayer.class.getName(), fromList.getComponent().getClassName());
        assertEquals("Ch 6,Ch 7,Ch 8", titles(fromList));
        // The list sends its own three channels, and itemId is the tapped card's position within
        // them, not within the whole feed.
        assertEquals(1, fromList.getIntExtra("itemId", -1));
    }

    @Test
    public void newsDatesAreRepatternedAndAnIncompleteItemIsSkipped() throws Exception {
        set(news, "[" + item("Derby", "2021-03-04T10:11:12", true) + "," + item("Broken", "2021-03-03T09:00:00", false)
                + "," + item("Final", "2020-12-25T20:45:00", true) + "]");
        MainActivity main = open(false, false);
        RecyclerView feed = main.findViewById(R.id.feedRecycler);

        // "Broken" has no link and is dropped, so two of the three entries remain, in the served
        // order.
        assertTrue(TestHost.waitUntil(() -> feed.getAdapter().getItemCount() == 2 && feed.getChildCount() == 2));
        assertEquals("Derby", text(feed.getChildAt(0), R.id.postTitle));
        // "2021-03-04T10:11:12" is shown as "Date:  Mar 04, 2021", with two spaces after the
        // colon; the "date" extra carries only the formatted date.
        assertEquals("Date:  Mar 04, 2021", text(feed.getChildAt(0), R.id.postTime));
        assertEquals("Date:  Dec 25, 2020", text(feed.getChildAt(1), R.id.postTime));

        feed.getChildAt(1).performClick();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(BlogView.class.getName(), article.getComponent().getClassName());
        assertEquals("Dec 25, 2020", article.getStringExtra("date"));
        assertEquals("https://news.example/Final", article.getStringExtra("Read more"));
        assertEquals(1, article.getIntExtra("i", -1));
        // "Trending" carries the whole shown list, so the article screen receives both entries.
        assertEquals(2, ((List<NewsFeed>) article.getSerializableExtra("Trending")).size());
    }

    @Test
    public void failedLoadsShowTextThatRetriesOnTap() throws Exception {
        set(channels, "<html>busy</html>");
        set(news, "<html>busy</html>");
        MainActivity main = open(true, false);
        TextView noChannel = main.findViewById(R.id.noChannel), noNews = main.findViewById(R.id.noNews);
        String error = main.getString(R.string.error);
        assertTrue(TestHost.waitUntil(() -> noChannel.getVisibility() == View.VISIBLE && noNews.getVisibility() == View.VISIBLE));
        assertEquals(error, noChannel.getText().toString());
        assertEquals(error, noNews.getText().toString());

        set(channels, "[" + channel("Ch 1") + "]");
        set(news, "[" + item("Derby", "2021-03-04T10:11:12", true) + "]");
        noChannel.performClick();
        noNews.performClick();
        // The tap hides the error text and shows the progress bar at once, before the retried
        // response arrives.
        assertEquals(View.GONE, noChannel.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.channelProgress).getVisibility());
        RecyclerView feed = main.findViewById(R.id.feedRecycler);
        // The news retry reads the rewritten body, so one entry shows and its error text hides.
        assertTrue(TestHost.waitUntil(() -> feed.getAdapter().getItemCount() == 1));
        assertEquals(View.GONE, noNews.getVisibility());
    }

    @Test
    public void adminPostsComeFiveAtATimeAndFollowLiveChanges() throws Exception {
        FirebaseFirestore.getInstance().collection("users").document("admin1").set(Map.of("fname", "Ada", "lname", "Min"));
        for (int i = 1; i <= 7; i++) post("p" + i, "admin1", i * 1000L, "post " + i, null);
        // A newer post from a different uid, which must never reach the strip even though it would
        // sort first by time.
        post("fan", "fan1", 9000L, "not the admin", null);
        MainActivity main = open(false, false);
        RecyclerView strip = main.findViewById(R.id.postRecycler);

        // Newest first, five to a page; the next page comes when the strip is scrolled to its end.
        assertTrue(TestHost.waitUntil(() -> shows(strip, R.id.descriptionTxt, "post 7,post 6,post 5,post 4,post 3")));
        assertEquals(View.GONE, main.findViewById(R.id.postProgress).getVisibility());
        assertEquals("Ada Min", text(strip.getChildAt(0), R.id.userName));
        // Reaching the fifth card, the last of the first page, loads the next page: 5 + 2 = 7
        // items.
        strip.scrollToPosition(4);
        assertTrue(TestHost.waitUntil(() -> strip.getAdapter().getItemCount() == 7));
        strip.scrollToPosition(6);
        assertTrue(TestHost.waitUntil(() -> shows(strip, R.id.descriptionTxt, "post 7,post 6,post 5,post 4,post 3,post 2,post 1")));
        // Back to the top, so the first cards are the ones checked after each change.
        strip.scrollToPosition(0);

        // Every card on screen shows the post at its place after each live change.
        post("p8", "admin1", 8000L, "post 8", null);
        assertTrue(TestHost.waitUntil(() -> shows(strip, R.id.descriptionTxt, "post 8,post 7,post 6,post 5,post 4,post 3,post 2,post 1")));
        // Same id and time, new text: the post keeps its place and only its text changes.
        post("p6", "admin1", 6000L, "post 6 edited", null);
        assertTrue(TestHost.waitUntil(() -> shows(strip, R.id.descriptionTxt, "post 8,post 7,post 6 edited,post 5,post 4,post 3,post 2,post 1")));
        // Deleting p7 removes it, and every later card moves up by one.
        FirebaseFirestore.getInstance().collection("posts").document("p7").delete();
        assertTrue(TestHost.waitUntil(() -> shows(strip, R.id.descriptionTxt, "post 8,post 6 edited,post 5,post 4,post 3,post 2,post 1")));
        strip.scrollToPosition(0);
        // Waits until the first child is position 0, so the click below lands on p8.
        assertTrue(TestHost.waitUntil(() -> strip.getChildAdapterPosition(strip.getChildAt(0)) == 0));

        // Only a post with an image opens in full.
        strip.getChildAt(0).performClick();
        // p8 has no image yet, so the tap starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Rewriting p8 with an image must show the image on the same card.
        post("p8", "admin1", 8000L, "post 8", base + "/img.png");
        assertTrue(TestHost.waitUntil(() -> strip.getChildAt(0).findViewById(R.id.postImage).getVisibility() == View.VISIBLE));
        strip.getChildAt(0).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullPostViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("p8", full.getStringExtra("itemId"));
        assertEquals(base + "/img.png", full.getStringExtra("image"));
        // The author's name travels under a key read from the sample_name string.
        assertEquals("Ada Min", full.getStringExtra(main.getString(R.string.sample_name)));
    }

    @Test
    public void bannerShowsWhenAdsAreOnInTheTargetCountry() throws Exception {
        // Target and ads are both on; the banner entry's redirect becomes the data of the
        // ACTION_VIEW intent.
        CampaignModel.setVastLinks("[{\"url\":\"" + base + "/vast.xml\"}]");
        CampaignModel.setBANNERS("[{\"url\":\"" + base + "/img.png\",\"redirect\":\"https://shop.example/promo\"}]");
        MainActivity main = open(true, true);
        View banner = main.findViewById(R.id.bannerMain);
        assertTrue(TestHost.waitUntil(() -> banner.getVisibility() == View.VISIBLE));
        banner.performClick();
        Intent promo = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, promo.getAction());
        assertEquals("https://shop.example/promo", promo.getDataString());
    }

    @Test
    public void emptyAdLinkListOpensChannelsWithoutAnAdTag() throws Exception {
        // No ad links and no banners at all.
        CampaignModel.setVastLinks("[]");
        CampaignModel.setBANNERS("[]");
        set(channels, "[" + channel("Ch 1") + "," + channel("Ch 2") + "," + channel("Ch 3") + "," + channel("Ch 4") + ","
                + channel("Ch 5") + "," + channel("Ch 6") + "]");
        MainActivity main = open(true, true);
        RecyclerView list = main.findViewById(R.id.channelRecycler);
        ViewPager header = main.findViewById(R.id.headerPager);
        // Six channels: five fill the header and the list shows only Ch 6.
        assertTrue(TestHost.waitUntil(() -> shows(list, R.id.channelName, "Ch 6")));
        header.getChildAt(0).findViewById(R.id.watchBtn).performClick();
        // Both paths still put project_id, as an empty string; getStringExtra would return null if
        // it were left out.
        assertEquals("", shadowOf(main).getNextStartedActivity().getStringExtra("project_id"));
        list.getChildAt(0).performClick();
        assertEquals("", shadowOf(main).getNextStartedActivity().getStringExtra("project_id"));
    }

    @Test
    public void stripCardReboundBeforeItsAuthorLoadsKeepsItsPost() throws Exception {
        FirebaseFirestore.getInstance().collection("users").document("admin1").set(Map.of("fname", "Ada", "lname", "Min"));
        for (int i = 1; i <= 5; i++) post("p" + i, "admin1", i * 1000L, "post " + i, null);
        MainActivity main = open(false, false);
        RecyclerView strip = main.findViewById(R.id.postRecycler);
        assertTrue(TestHost.waitUntil(() -> strip.getChildCount() > 0 && "Ada Min".equals(text(strip.getChildAt(0), R.id.userName))));
        // As scrolling does: the first card is recycled for the last post, not shown yet, then for
        // the second one before that post's author read returns.
        RecyclerView.ViewHolder card = strip.findViewHolderForAdapterPosition(0);
        // Position 4 is post 1 and position 1 is post 4, since the strip runs newest first; the
        // second bind comes before the first bind's author read returns.
        strip.getAdapter().bindViewHolder(card, 4);
        strip.getAdapter().bindViewHolder(card, 1);
        // Lets both pending author reads deliver; the card must still show the post from its last
        // bind.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("post 4", text(card.itemView, R.id.descriptionTxt));
    }

    @Test
    public void cardWhoseAuthorIsGoneDropsItsOwnPostAfterAnotherWent() throws Exception {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users").document("admin1").set(Map.of("fname", "Ada", "lname", "Min"));
        for (int i = 1; i <= 5; i++) post("p" + i, "admin1", i * 1000L, "post " + i, null);
        MainActivity main = open(false, false);
        RecyclerView strip = main.findViewById(R.id.postRecycler);
        assertTrue(TestHost.waitUntil(() -> strip.getChildCount() > 0 && "Ada Min".equals(text(strip.getChildAt(0), R.id.userName))));
        // The author and the newest post go; a card is bound to the oldest post, not shown yet,
        // before the list drops the newest one.
        db.collection("users").document("admin1").delete();
        db.collection("posts").document("p5").delete();
        // Position 4 is post 1, the oldest; the list still holds five items when this bind
        // happens.
        strip.getAdapter().bindViewHolder(strip.findViewHolderForAdapterPosition(0), 4);
        shadowOf(Looper.getMainLooper()).idle();
        // Each post whose author read now finds nothing is dropped; the card already shown stays.
        assertTrue(TestHost.waitUntil(() -> shows(strip, R.id.descriptionTxt, "post 4")));
    }

    @Test
    public void stripScrolledAtItsEndAppendsTheNextPageOnce() {
        FirebaseFirestore.getInstance().collection("users").document("admin1").set(Map.of("fname", "Ada", "lname", "Min"));
        for (int i = 1; i <= 7; i++) post("p" + i, "admin1", i * 1000L, "post " + i, null);
        MainActivity main = open(false, false);
        RecyclerView strip = main.findViewById(R.id.postRecycler);
        assertTrue(TestHost.waitUntil(() -> shows(strip, R.id.descriptionTxt, "post 7,post 6,post 5,post 4,post 3")));

        // Scroll callbacks at the end come again before the next page is in.
        strip.scrollBy(100_000, 0);
        strip.scrollBy(-1, 0);
        strip.scrollBy(1, 0);
        assertTrue(TestHost.waitUntil(() -> strip.getAdapter().getItemCount() >= 7));
        strip.scrollToPosition(6);
        // If the next page were appended twice there would be nine items, and shows would fail on
        // the count.
        assertTrue(TestHost.waitUntil(() -> shows(strip, R.id.descriptionTxt, "post 7,post 6,post 5,post 4,post 3,post 2,post 1")));
    }

    /**
     * Counts live threads named "Timer-…", the default name java.util.Timer gives its threads.
     */
    private static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("Timer-")) count++;
        }
        return count;
    }

    @Test
    public void recreatedViewShowsEverythingOnceAndLeavesNoTimerBehind() throws Exception {
        set(channels, "[" + channel("Ch 1") + "," + channel("Ch 2") + "," + channel("Ch 3") + "," + channel("Ch 4") + ","
                + channel("Ch 5") + "," + channel("Ch 6") + "," + channel("Ch 7") + "]");
        set(news, "[" + item("Derby", "2021-03-04T10:11:12", true) + "]");
        CampaignModel.setVastLinks("[{\"url\":\"" + base + "/vast.xml\"}]");
        CampaignModel.setBANNERS("[{\"url\":\"" + base + "/img.png\",\"redirect\":\"https://shop.example/promo\"}]");
        FirebaseFirestore.getInstance().collection("users").document("admin1").set(Map.of("fname", "Ada", "lname", "Min"));
        post("p1", "admin1", 1000L, "post 1", null);
        post("p2", "admin1", 2000L, "post 2", null);
        MainActivity main = open(true, true);
        // Waits for the channels, the strip and the news to finish loading before the baseline is
        // taken, so the first view's timers are counted.
        assertTrue(TestHost.waitUntil(() -> shows(main.findViewById(R.id.channelRecycler), R.id.channelName, "Ch 6,Ch 7")
                && shows(main.findViewById(R.id.postRecycler), R.id.descriptionTxt, "post 2,post 1")
                && ((RecyclerView) main.findViewById(R.id.feedRecycler)).getAdapter().getItemCount() == 1));
        int timers = timerThreads();

        // The view goes and comes back while the fragment stays, as on a back stack.
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content);
        // commitNow runs each transaction at once. The detach destroys the fragment's view and the
        // attach builds a new one on the same fragment instance.
        main.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        View view = home.getView();
        RecyclerView list = view.findViewById(R.id.channelRecycler), strip = view.findViewById(R.id.postRecycler);
        ViewPager header = view.findViewById(R.id.headerPager);
        // Equal counts in shows mean nothing was added twice to the new view's lists.
        assertTrue(TestHost.waitUntil(() -> shows(list, R.id.channelName, "Ch 6,Ch 7")
                && shows(strip, R.id.descriptionTxt, "post 2,post 1") && header.getAdapter() != null));
        // The header still has five pages, not ten.
        assertEquals(5, header.getAdapter().getCount());
        assertEquals(1, ((RecyclerView) view.findViewById(R.id.feedRecycler)).getAdapter().getItemCount());
        // A live change must still reach the new view's strip.
        post("p3", "admin1", 3000L, "post 3", null);
        assertTrue(TestHost.waitUntil(() -> shows(strip, R.id.descriptionTxt, "post 3,post 2,post 1")));
        // Polls until the timer count is back at the baseline, meaning the first view's header
        // timer ended and only the new one runs.
        assertTrue(TestHost.waitUntil(() -> timerThreads() == timers));
    }
}
