/*
 * Drives MainActivity through Robolectric: the hand-off from Splash, bottom-navigation tabs, Back
 * and Up, the toolbar menu and the account context menu, EventBus status events and Realtime
 * Database presence. Static helpers share the main looper. Most steps idle it so Firebase
 * callbacks and fragment transactions finish before anything is asserted. value() reads a database
 * path by attaching a listener and idling. CampaignModel's TARGET flag is set before the activity
 * is built because it decides whether the Channel tab and the channel fetch exist; open() sets it
 * and turns ad fetching off.
 */
package com.renbetro.nonton.bola.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.TestHost;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.models.SessionUpdateStatus;
import com.renbetro.nonton.bola.models.TabMovePosition;
import com.renbetro.nonton.bola.models.UpdateMainActivityView;
import com.renbetro.nonton.bola.screens.ChatFragment;
import com.renbetro.nonton.bola.screens.HomeFragment;
import com.renbetro.nonton.bola.screens.LiveScoreFragment;
import com.renbetro.nonton.bola.screens.LiveStreamFragment;
import com.renbetro.nonton.bola.screens.PostListFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** The main screen as it opens after Splash: tabs, Back, the toolbar menus, presence and status events. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * An inline PNG that the server hands out wherever the app loads a cover or news image.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the empty string while the position has no laid-out view, so polling callers simply
     * try again on the next pass.
     */
    private static String text(RecyclerView list, int position, int id) {
        View card = list.getLayoutManager().findViewByPosition(position);
        return card == null ? "" : ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The Realtime Database value at path, as the app's listeners would hear it. */
    private static Object value(String path) {
        // Every callback appends, so after idling the last element is the current value; if the
        // listener has not fired by then, the get at the end throws.
        List<Object> heard = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference().child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                heard.add(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return heard.get(heard.size() - 1);
    }

    private static MainActivity open(boolean target) {
        CampaignModel.setTARGET(target);
        CampaignModel.setFetchAds(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Checks the fragment in R.id.content and the toolbar: Home shows titleImage and no Up arrow,
     * while every other screen shows titleBar with the given title and DISPLAY_HOME_AS_UP set;
     * title is ignored for Home.
     */
    private static void assertScreen(MainActivity main, Class<? extends Fragment> screen, String title) {
        idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals(screen, shown.getClass());
        TextView titleBar = main.findViewById(R.id.titleBar);
        boolean home = screen == HomeFragment.class;
        assertEquals(home ? View.GONE : View.VISIBLE, titleBar.getVisibility());
        assertEquals(home ? View.VISIBLE : View.GONE, main.findViewById(R.id.titleImage).getVisibility());
        if (!home) assertEquals(title, titleBar.getText().toString());
        assertEquals(!home, (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void opensAfterSplashWithServedChannelsNewsAndTheAdminsPost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The bodies are StringBuilders handed to the server before they are filled, because the
        // JSON they hold needs base, which is only known once serve returns.
        StringBuilder channels = new StringBuilder("["), news = new StringBuilder();
        String base = TestHost.serve(Map.of("/live.json", channels, "/wp-json/wp/v2/posts", news, "/img.png", PNG));
        for (int i = 1; i <= 7; i++) {
            // Seven channels, Ch 1 to Ch 7, all with the same stream and cover URLs.
            channels.append(i > 1 ? "," : "").append("{\"stream_key\":\"othersource\",\"is_fullscreen\":1,\"title\":\"Ch ")
                    .append(i).append("\",\"stream_url\":\"").append(base).append("/s.m3u8\",\"cover\":\"").append(base).append("/img.png\"}");
        }
        channels.append("]");
        news.append("[{\"title\":{\"rendered\":\"Big match\"},\"content\":{\"rendered\":\"<p>Report</p>\"},\"jetpack_featured_media_url\":\""
                + base + "/img.png\",\"link\":\"" + base + "/big-match\",\"date\":\"2021-03-04T10:11:12\"}]");
        // Remote config names the channel feed, the news feed and the admin uid; the community
        // list shows that admin's post with the name taken from the matching users document.
        TestHost.remoteConfig(Map.of("liveChannels", base + "/live.json", "blogs", base + "/wp-json/wp/v2/posts", "admin", "admin1"));
        FirebaseFirestore.getInstance().collection("users").document("admin1").set(Map.of("fname", "Ada", "lname", "Min"));
        FirebaseFirestore.getInstance().collection("posts").document("p1")
                .set(Map.of("uid", "admin1", "description", "Kick-off at eight", "time", 1000L));
        // A returning user: signed in, country checked, so Splash goes straight on.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("fan@example.com", "secret1");
        // 86400000 ms is one day, so the stored expiry lies in the future when Splash reads it.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putBoolean("doneOTP", true).putBoolean("target", true)
                .putLong("expiry", System.currentTimeMillis() + 86400000L).apply();

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        idle();
        // MainActivity is built from Splash's own next intent, so any extras Splash adds are
        // carried over.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();

        RecyclerView channelList = main.findViewById(R.id.channelRecycler);
        RecyclerView feed = main.findViewById(R.id.feedRecycler);
        RecyclerView posts = main.findViewById(R.id.postRecycler);
        // With seven channels served, the first channel card reads Ch 6; the poll waits until the
        // channel, news and community lists have all bound their first rows.
        assertTrue(TestHost.waitUntil(() -> text(channelList, 0, R.id.channelName).equals("Ch 6")
                && text(feed, 0, R.id.postTitle).equals("Big match")
                && text(posts, 0, R.id.userName).equals("Ada Min")));
        assertEquals("Kick-off at eight", text(posts, 0, R.id.descriptionTxt));
        assertEquals(View.VISIBLE, main.findViewById(R.id.headerPager).getVisibility());

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // While the activity lives, the user's presence node holds online true and a Long time.
        assertEquals(true, value("users/" + uid + "/online"));
        assertTrue(value("users/" + uid + "/time") instanceof Long);
        // Destroying through the controller runs teardown, after which the same node reads online
        // false.
        controller.destroy();
        assertEquals(false, value("users/" + uid + "/online"));
    }

    @Test
    public void tabsOpenTheirScreensAndBackReturnsHome() {
        MainActivity main = open(true);
        MeowBottomNavigation nav = main.findViewById(R.id.bottomNav);
        assertScreen(main, HomeFragment.class, null);

        // Cells are looked up by id: 2 is Live Score, 3 Community and 4 Live Chat, as the title
        // checks show; id 1 is the Channel tab.
        nav.getCellById(2).performClick();
        assertScreen(main, LiveScoreFragment.class, "Live Score");
        // The tab screen covers Home: a tap where Home's Channel header lies stays on Live Score.
        View header = main.findViewById(R.id.channelHeader);
        int[] at = new int[2];
        header.getLocationInWindow(at);
        // A DOWN and UP pair sent to the decor view at the header's centre goes through hit
        // testing, unlike performClick, so it shows whether Home's views still take touches under
        // the tab screen.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + header.getWidth() / 2f, at[1] + header.getHeight() / 2f, 0));
        }
        assertScreen(main, LiveScoreFragment.class, "Live Score");
        nav.getCellById(3).performClick();
        assertScreen(main, PostListFragment.class, "Community");
        // Opening a tab from Home pushes one back-stack entry, and switching tabs leaves the count
        // at one, so a single Back returns to Home.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        main.onBackPressed();
        assertScreen(main, HomeFragment.class, null);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        // Home's section headers move to the Channel and Community tabs.
        main.findViewById(R.id.channelHeader).performClick();
        assertScreen(main, LiveStreamFragment.class, "Channel");
        nav.getCellById(4).performClick();
        assertScreen(main, ChatFragment.class, "Live Chat");
        // The toolbar's Up arrow goes the same way as Back.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertScreen(main, HomeFragment.class, null);
        main.findViewById(R.id.announcementHeader).performClick();
        assertScreen(main, PostListFragment.class, "Community");
    }

    @Test
    public void aTabMoveWhileStoppedIsSkippedAndAClosedScreenWritesNoPresence() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("fan@example.com", "secret1");
        CampaignModel.setTARGET(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A TabMovePosition posted while the activity is stopped must not change the screen, so
        // Home is still shown after restart.
        controller.pause().stop();
        EventBus.getDefault().post(new TabMovePosition(2));
        idle();
        controller.restart().resume();
        assertScreen(controller.get(), HomeFragment.class, null);

        controller.pause().stop().destroy();
        // Signing in again after destroy would set online true if the closed screen still reacted
        // to auth changes; reading false shows that it does not.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("fan@example.com", "secret1");
        assertEquals(false, value("users/" + uid + "/online"));
    }

    @Test
    public void outsideTheTargetCountryThereIsNoChannelTab() {
        MainActivity main = open(false);
        MeowBottomNavigation nav = main.findViewById(R.id.bottomNav);
        // Without the Channel tab the bar has four cells and id 1 returns null; the Channel header
        // click also leaves Home in place.
        assertEquals(4, nav.getChildCount());
        assertNull(nav.getCellById(1));
        main.findViewById(R.id.channelHeader).performClick();
        assertScreen(main, HomeFragment.class, null);
        // Home fetches no channels there.
        TextView noChannel = main.findViewById(R.id.noChannel);
        assertEquals(main.getString(R.string.no_channel), noChannel.getText().toString());
        assertEquals(View.VISIBLE, noChannel.getVisibility());
    }

    @Test
    public void statusEventsShowPublishingAndMoveTheBottomBar() {
        MainActivity main = open(false);
        TextView status = main.findViewById(R.id.progressStatus);
        View nav = main.findViewById(R.id.bottomNav);

        // Status 0 shows Publishing..., 1 success and 2 failure. -1 is not a known status, so
        // those calls only move the clock 1100 ms, past the delay after which the message hides.
        send(0, 0);
        assertEquals("Publishing...", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        send(1, 0);
        assertEquals("Publishing Success!", status.getText().toString());
        send(-1, 1100);
        assertEquals(View.GONE, status.getVisibility());
        send(2, 0);
        assertEquals("Publishing Failed!", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        send(-1, 1100);
        assertEquals(View.GONE, status.getVisibility());

        // Status 3 slides the bottom bar down to translationY 500 and status 4 brings it back to
        // 0; 1000 ms lets each animation finish.
        send(3, 1000);
        assertEquals(500f, nav.getTranslationY(), 0f);
        send(4, 1000);
        assertEquals(0f, nav.getTranslationY(), 0f);
    }

    /** Posts a status (other values are ignored) and lets the given time pass. */
    private static void send(int status, long millis) {
        EventBus.getDefault().post(new UpdateMainActivityView(status));
        // idleFor moves the paused main looper's clock forward, running every delayed post that
        // falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static class SessionEvents {
        final List<Boolean> heard = new ArrayList<>();

        @Subscribe
        public void onEvent(SessionUpdateStatus status) {
            heard.add(status.userExist);
        }
    }

    private static ListView contextMenu(MainActivity main) {
        // The custom_action_home item opens an AlertDialog list of account actions, read back as
        // the latest dialog.
        shadowOf(main).clickMenuItem(R.id.custom_action_home);
        idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static String itemTitle(ListView menu, int position) {
        // The dialog's adapter holds MenuItem objects, so titles are read from them.
        return ((android.view.MenuItem) menu.getAdapter().getItem(position)).getTitle().toString();
    }

    @Test
    public void toolbarMenuOpensWhatsAppProfileAndTheAccountMenu() {
        CampaignModel.setWHATSAPP("https://wa.me/6281234");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("fan@example.com", "secret1");
        // Idling after sign-in lets the auth state settle before MainActivity is built.
        idle();
        MainActivity main = open(false);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        shadowOf(main).clickMenuItem(R.id.whatsApp);
        Intent whatsApp = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertEquals("https://wa.me/6281234", whatsApp.getDataString());
        shadowOf(main).clickMenuItem(R.id.user_icon);
        assertEquals(Profile.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Signed in, the menu lists Create post and then Sign out; Create post starts
        // CreatePostActivity with action post and the uid as user_id.
        ListView menu = contextMenu(main);
        assertEquals("Create post", itemTitle(menu, 0));
        assertEquals("Sign out", itemTitle(menu, 1));
        shadowOf(menu).performItemClick(0);
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(CreatePostActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("post", create.getAction());
        assertEquals(uid, create.getStringExtra("user_id"));

        SessionEvents events = new SessionEvents();
        EventBus.getDefault().register(events);
        // Sign out clears the Firebase user, writes online false, posts exactly one
        // SessionUpdateStatus(false) and shows a toast. The subscriber is unregistered right
        // after, so later menu clicks add nothing to it.
        shadowOf(contextMenu(main)).performItemClick(1);
        EventBus.getDefault().unregister(events);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(false, value("users/" + uid + "/online"));
        assertEquals(List.of(false), events.heard);
        assertEquals("Signed out!", ShadowToast.getTextOfLatestToast());

        // Signed out, the same menu offers Sign in, which opens Profile, and Create post is refused.
        menu = contextMenu(main);
        assertEquals("Sign in", itemTitle(menu, 1));
        shadowOf(menu).performItemClick(1);
        assertEquals(Profile.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(contextMenu(main)).performItemClick(0);
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        // While signed out, Create post only shows the toast and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
