/*
 * Shows a live score web page in a WebView inside a swipe-to-refresh layout. onCreateView loads
 * the address from CampaignModel.getLiveScore() with the spinner on. The page client turns the
 * spinner off when a load starts, and shows the error text when the main page fails. Swiping is
 * enabled only while the page is scrolled to its top, and links are kept to that one address. Once
 * onResume gives the view focus, back goes to the activity.
 */
package com.renbetro.nonton.bola.screens;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.models.CampaignModel;

public class LiveScoreFragment extends Fragment {

    /**
     * Set in onCreateView and used afterwards by the page client callbacks and the scroll
     * listener.
     */
    private SwipeRefreshLayout swipeRefresh;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Pull-to-refresh handler: it turns the spinner on and reloads the live score address, and
     * onPageStarted turns the spinner off again.
     */
    private void refreshScores(WebView webView) {
        swipeRefresh.setRefreshing(true);
        webView.loadUrl(CampaignModel.getLiveScore());
    }

    /**
     * A scroll offset of 0 means the page is at its top. Any other offset disables the pull
     * gesture, so dragging down scrolls the page back up instead of reloading it.
     */
    private void updateSwipeEnabled(WebView webView) {
        swipeRefresh.setEnabled(webView.getScrollY() == 0);
    }

    /**
     * Only the key release is acted on, so one back press calls onBackPressed once, and returning
     * true consumes it. Without an activity the key is left unhandled.
     */
    private boolean handleBackKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
                && getActivity() != null) {
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_live_score, container, false);
        WebView webView = root.findViewById(R.id.webView);
        swipeRefresh = root.findViewById(R.id.swiper);
        AppCompatTextView logText = root.findViewById(R.id.logTxt);

        swipeRefresh.setOnRefreshListener(() -> refreshScores(webView));

        webView.getSettings().setJavaScriptEnabled(true);
        // The initial scale is in percent, so the page opens at twice its size.
        webView.setInitialScale(200);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // After each finished page load the CampaignModel script runs in the page, and its
                // result is ignored.
                view.evaluateJavascript(CampaignModel.getJSCRIPT(), value -> {});
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner goes off as soon as a load begins, and a new load hides an earlier
                // error message.
                swipeRefresh.setRefreshing(false);
                logText.setVisibility(View.GONE);
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // An image, ad or script that fails leaves the loaded page as it is.
                if (!request.isForMainFrame())
                    return;
                swipeRefresh.setRefreshing(false);
                logText.setVisibility(View.VISIBLE);
            }

            // Returning true stops the WebView from following any link itself. Only the exact live
            // score address is loaded again, by hand, and every other link is dropped; for
            // example, the same address with an added query string is not equal and goes nowhere.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equals(CampaignModel.getLiveScore()))
                    view.loadUrl(url);

                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request.getUrl().toString().equals(CampaignModel.getLiveScore()))
                    view.loadUrl(request.getUrl().toString());

                return true;
            }

            // This callback carries no request, so it shows the error text for every failure it
            // reports.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                swipeRefresh.setRefreshing(false);
                logText.setVisibility(View.VISIBLE);
            }
        });

        // The first load starts with the spinner on.
        swipeRefresh.setRefreshing(true);
        webView.loadUrl(CampaignModel.getLiveScore());
        // The listener is kept in a field so onDestroyView can remove the same instance from this
        // observer, while the view is still attached to the window.
        swipeRefresh.getViewTreeObserver().addOnScrollChangedListener(scrollListener = () -> updateSwipeEnabled(webView));

        return root;
    }

    @Override
    public void onDestroyView() {
        if (scrollListener != null) {
            swipeRefresh.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // The key listener on the root view gets keys only while the view holds focus, so the view
        // is first made focusable in touch mode and asked for focus.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> handleBackKey(v, keyCode, event));
    }

}
