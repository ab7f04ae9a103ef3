/*
 * Opens MainActivity's live score tab through the bottom-navigation cell with id 2, against a
 * locally served score page, and checks its WebView and SwipeRefreshLayout. The tests check that
 * the configured address loads and the configured script runs after each finished page. They also
 * check that pulling to refresh works only at the top, that load errors of the main page show a
 * text, that other links are refused, and that the back key returns to home. The WebViewClient
 * callbacks are called directly through the Robolectric shadow. Scrolls and refreshes are driven
 * by reflection on the view tree observer and on the swiper's listener.
 */
package com.renbetro.nonton.bola.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.TestHost;
import com.renbetro.nonton.bola.activities.MainActivity;
import com.renbetro.nonton.bola.models.CampaignModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;

/** The Live Score tab: the configured page in the WebView, with the configured script. */
@RunWith(RobolectricTestRunner.class)
public class LiveScoreFragmentTest {

    /**
     * Compared unchanged with the last JavaScript the WebView evaluated.
     */
    private static final String SCRIPT = "document.body.style.background='black';";

    private MainActivity activity;
    private String scoreUrl;
    private View root;
    private WebView webView;
    private ShadowWebView shadow;
    private SwipeRefreshLayout swiper;

    @Before
    public void openTab() throws Exception {
        scoreUrl = TestHost.serve(Collections.singletonMap("/score", "<html><body>1 - 0</body></html>")) + "/score";
        // Both values must be set before the activity is built, since setup opens the tab at once.
        CampaignModel.setLiveScore(scoreUrl);
        CampaignModel.setJSCRIPT(SCRIPT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((MeowBottomNavigation) activity.findViewById(R.id.bottomNav)).getCellById(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        root = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.live_score)).getView();
        webView = root.findViewById(R.id.webView);
        shadow = shadowOf(webView);
        swiper = root.findViewById(R.id.swiper);
    }

    /**
     * Scrolls the WebView, then calls the observer's hidden dispatch so scroll-changed listeners
     * run now; the tab is expected to enable pulling only at y 0.
     */
    private void scrollTo(int y) {
        webView.scrollTo(0, y);
        ReflectionHelpers.callInstanceMethod(swiper.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    @Test
    public void scorePageLoadsWithTheScriptAfterEachPage() {
        assertEquals(scoreUrl, shadow.getLastLoadedUrl());
        // The spinner is on from the initial load.
        assertTrue(swiper.isRefreshing());

        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(webView, scoreUrl, null);
        // The spinner ends when the page starts, not when it finishes.
        assertFalse(swiper.isRefreshing());
        client.onPageFinished(webView, scoreUrl);
        // Each finished page evaluates the current script.
        assertEquals(SCRIPT, shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void pullRefreshesOnlyAtTheTopAndTheReloadGetsTheScript() {
        scrollTo(300);
        assertFalse(swiper.isEnabled());
        scrollTo(0);
        assertTrue(swiper.isEnabled());

        // The script changes before the refresh, so the reload must read the current value.
        CampaignModel.setJSCRIPT("reloaded();");
        // Runs the started and finished callbacks, which clear the spinner left from the first
        // load, so the refresh below is what turns it on.
        shadow.performSuccessfulPageLoadClientCallbacks();
        // What a finished pull calls (its end runs in a view animation, which draws here never end).
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swiper, "mListener")).onRefresh();
        assertTrue(swiper.isRefreshing());
        // Runs the posted reload: the same address loads again, gets the new script, and the
        // spinner ends.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(scoreUrl, shadow.getLastLoadedUrl());
        assertEquals("reloaded();", shadow.getLastEvaluatedJavascript());
        assertFalse(swiper.isRefreshing());
    }

    @Test
    public void loadErrorShowsTheTextAndOtherLinksAreNotFollowed() {
        WebViewClient client = shadow.getWebViewClient();
        View logText = root.findViewById(R.id.logTxt);
        client.onReceivedError(webView, request(scoreUrl), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        });
        assertEquals(View.VISIBLE, logText.getVisibility());
        assertFalse(swiper.isRefreshing());

        // Both overloads claim the link and load nothing, so the last loaded address stays the
        // score page.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://127.0.0.1:9/ads")));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:9/ads"));
        assertEquals(scoreUrl, shadow.getLastLoadedUrl());

        // A new page start hides the error text again.
        client.onPageStarted(webView, scoreUrl, null);
        assertEquals(View.GONE, logText.getVisibility());
    }

    @Test
    public void backKeyGoesBackToHome() {
        // The root view gets an ACTION_UP back key, which must remove the tab and bring home back.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.live_score)));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.home)));
    }

    /**
     * A main-frame GET with a user gesture.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void linksAreJudgedByTheRequestedAddressAndOnlyMainPageErrorsShow() {
        WebViewClient client = shadow.getWebViewClient();
        View logText = root.findViewById(R.id.logTxt);
        // The requested address decides, not the one shown.
        webView.loadUrl("about:blank");
        // Only the client's own load can make the last address scoreUrl again after about:blank,
        // and it returns true so the WebView does not load it a second time.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(scoreUrl)));
        assertEquals(scoreUrl, shadow.getLastLoadedUrl());

        // A failed image or script leaves the loaded page as it is.
        client.onPageStarted(webView, scoreUrl, null);
        // A subresource request; an error from it must leave the error text hidden.
        client.onReceivedError(webView, request("http://127.0.0.1:9/ad.js", false), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        });
        assertEquals(View.GONE, logText.getVisibility());
    }

    @Test
    public void leavingTheTabStopsWatchingScrolls() {
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        webView.scrollTo(0, 300);
        // The dispatch goes to the window's observer, where a listener added while attached would
        // be. The swiper staying enabled at y 300 shows the listener was removed.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
        assertTrue(swiper.isEnabled());
    }

    /**
     * Like request(url), but the main-frame flag is chosen by the caller and there is no gesture.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
