/*
 * Adds no behaviour to WebView; its only constructor is the one a layout inflater calls with the
 * XML attributes, so it cannot be built from a Context alone.
 */
package com.renbetro.nonton.bola.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the full-screen player layout. A page's full-screen video leaves it through the
 * FullscreenChromeClient set on it, which moves the video into the layout's video container and
 * back.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
