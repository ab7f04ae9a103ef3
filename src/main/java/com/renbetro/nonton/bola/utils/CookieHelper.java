/*
 * Clears the WebView cookie store on newer devices and keeps one java.net cookie manager that
 * accepts all cookies. On request, that manager is installed as the process-wide default handler.
 */
package com.renbetro.nonton.bola.utils;

import android.os.Build;
import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class CookieHelper {

    @SuppressWarnings("NewApi")
	public static void clearWebViewCookies() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("CookeUtil", "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            // Passing null means no completion callback; flush then writes the cleared state to
            // persistent storage.
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
		}
	}

    @SuppressWarnings("NewApi")
    private static final CookieManager cookieManager = new CookieManager();

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    /**
     * Installs the shared cookie manager as the default CookieHandler if it isn't already.
     */
    public static void syncDefaultCookieHandler() {
        // The identity check makes repeat calls harmless.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
    }
}
