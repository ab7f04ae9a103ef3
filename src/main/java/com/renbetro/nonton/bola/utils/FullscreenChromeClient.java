/*
 * Carries a WebView's full-screen video in and out of a separate container. onShowCustomView takes
 * the page's video view and callback, hides the regular layout and shows the video layout.
 * onHideCustomView reverses this and tells the page. videoView doubles as the state flag, so shows
 * and hides must alternate. The optional listener hears each switch after the layouts have
 * changed.
 */
package com.renbetro.nonton.bola.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Moves a page's full-screen video into videoLayout and hides nonVideoLayout while it shows, then
 * puts both back when the page leaves full screen. The listener hears each switch.
 */
public class FullscreenChromeClient extends WebChromeClient {

    /**
     * Called with true when a video enters full screen and with false when it leaves.
     */
    public interface OnToggledFullscreen {
        void onToggledFullscreen(boolean enabled);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    /**
     * Optional; each switch checks it for null before calling it.
     */
    private OnToggledFullscreen onToggledFullscreen;

    /**
     * The page's video view while it is in full screen, null otherwise.
     */
    private View videoView;
    /**
     * Kept so the page can be told its video view was hidden; null outside full screen, like
     * videoView.
     */
    private CustomViewCallback videoViewCallback;

    /**
     * webView is the view this client is set on. It sits inside nonVideoLayout, so it is hidden
     * and shown together with that layout.
     */
    public FullscreenChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(OnToggledFullscreen onToggledFullscreen) {
        this.onToggledFullscreen = onToggledFullscreen;
    }

    /**
     * A second request while a video is already in full screen is refused by hiding the new view
     * at once.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (videoView != null) {
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;

        // INVISIBLE rather than GONE, so the regular layout keeps its place while the video covers
        // the screen.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        // The video view fills videoLayout.
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);

        if (onToggledFullscreen != null) {
            onToggledFullscreen.onToggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Ignored unless a video is in full screen, so a hide without a show does nothing.
        if (videoView == null) {
            return;
        }
        videoLayout.setVisibility(View.INVISIBLE);
        // The video view leaves videoLayout and the regular layout returns before the page is
        // told.
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);

        // Tells the page its video has left full screen.
        videoViewCallback.onCustomViewHidden();
        // Both are cleared so the next onShowCustomView is accepted rather than refused.
        videoView = null;
        videoViewCallback = null;

        if (onToggledFullscreen != null) {
            onToggledFullscreen.onToggledFullscreen(false);
        }
    }

    /**
     * Shown by the web view while a video is loading.
     */
    @Override
    public View getVideoLoadingProgressView() {
        // The view given to the constructor, the same one for every video.
        return loadingView;
    }
}
