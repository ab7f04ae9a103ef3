/*
 * Drives MainActivity under Robolectric to the chat tab and checks the embedded ChatWindowView.
 * The first test covers the address it loads for a signed-in visitor, and that the page's hide
 * call removes the chat fragment and returns to home. The second covers a file-chooser request
 * that goes out as an activity result and comes back to the page's callback. The @Before method
 * does the shared setup: it serves a local chat page, points the chat configuration and the live
 * chat id at it, signs in with a Google credential whose token carries name and email claims, and
 * taps the bottom-navigation cell with id 4. It then keeps the window and its WebView shadow for
 * both tests.
 */
package com.renbetro.nonton.bola.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.TestHost;
import com.renbetro.nonton.bola.activities.MainActivity;
import com.renbetro.nonton.bola.inappchat.ChatWindowConfiguration;
import com.renbetro.nonton.bola.inappchat.ChatWindowView;
import com.renbetro.nonton.bola.models.CampaignModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** The Live Chat tab: the embedded chat window for the signed-in visitor. */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    private MainActivity activity;
    private ChatWindowView window;
    /**
     * Robolectric shadow of the WebView inside the chat window; it exposes the last loaded URL,
     * the registered script objects and the chrome client.
     */
    private ShadowWebView shadow;
    /**
     * Address of the served chat page, already ending in "/chat"; the expected loaded path is
     * built from it.
     */
    private String base;

    @Before
    public void openTab() throws Exception {
        base = TestHost.serve(Collections.singletonMap("/chat", "<html><body>chat</body></html>")) + "/chat";
        ChatWindowConfiguration.setBaseUrl(base);
        // This id comes back as a path segment of the loaded address: base + "/12345/0".
        CampaignModel.setLiveChat("12345");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the middle, base64url part of the "h.<claims>.s" token carries data; URL_SAFE |
        // NO_WRAP keeps it on one line without '+' or '/'. The name and email asserted later come
        // from these claims.
        String claims = "{\"email\":\"ana@example.com\",\"name\":\"Ana Maria\"}";
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h."
                + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP) + ".s", null));
        // Runs queued main-thread work so sign-in has been delivered before the tab is tapped and
        // the chat window is built.
        shadowOf(Looper.getMainLooper()).idle();
        ((MeowBottomNavigation) activity.findViewById(R.id.bottomNav)).getCellById(4).performClick();
        // Lets the fragment transaction from the tap commit, so the fragment's view exists for the
        // lookups below.
        shadowOf(Looper.getMainLooper()).idle();
        window = fragment().getView().findViewById(R.id.embedded_chat_window);
        // The WebView is taken as the window's first child; the tests rely on that position.
        shadow = shadowOf((WebView) window.getChildAt(0));
    }

    /**
     * Looks the fragment up by its live_chat tag; it returns null once the chat has been closed,
     * which the first test asserts.
     */
    private ChatFragment fragment() {
        return (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.live_chat));
    }

    @Test
    public void chatPageLoadsForTheVisitorAndClosingGoesBack() {
        assertEquals(View.VISIBLE, window.getVisibility());
        Uri page = Uri.parse(shadow.getLastLoadedUrl());
        // clearQuery drops the query so only the path is compared; with base ".../chat" the
        // expected value is ".../chat/12345/0".
        assertEquals(base + "/12345/0", page.buildUpon().clearQuery().build().toString());
        assertEquals("Ana Maria", page.getQueryParameter("name"));
        assertEquals("ana@example.com", page.getQueryParameter("email"));
        // getQueryParameter decodes the value once, so the expected referrer is still
        // Uri.encode'd, which means it was encoded twice in the raw URL.
        assertEquals("referrer=" + Uri.encode(activity.getString(R.string.app_name) + " (Mobile App)"),
                page.getQueryParameter("params"));

        // The page's close button calls the script object off the main thread.
        ReflectionHelpers.callInstanceMethod(shadow.getJavascriptInterface("ChatWindow"), "hideChatWindow");
        // The hide call is expected to post its work to the main thread; idling runs it before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, window.getVisibility());
        assertNull(fragment());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.home)));
    }

    @Test
    public void filePickerStartsFromTheFragmentAndItsResultReachesThePage() {
        // A one-slot array lets the lambda record the delivered value, because a lambda can only
        // capture effectively final locals.
        Uri[][] answer = new Uri[1][];
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        shadow.getWebChromeClient().onShowFileChooser((WebView) window.getChildAt(0), value -> answer[0] = value,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    // Returning this exact intent lets the started intent be compared to it by
                    // equality.
                    @Override public Intent createIntent() { return picker; }
                });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(picker, started.intent);

        Uri picked = Uri.parse("content://media/external/images/7");
        // Delivers the picker's result to the activity; it must be passed on to the chooser
        // callback as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);
    }
}
