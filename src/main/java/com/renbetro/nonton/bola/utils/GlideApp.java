/*
 * Static helper that returns Glide's request manager for a context, already typed as
 * AppRequestManager, so callers reach its methods without a cast of their own.
 */
package com.renbetro.nonton.bola.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point to Glide that hands out the app's AppRequestManager, as set up through GlideSystem.
 */
public final class GlideApp {

    /**
     * Private, so the class is used only through its static method.
     */
    private GlideApp() {
    }

    /**
     * The cast holds because the registered GlideSystem module has Glide build every request
     * manager as an AppRequestManager.
     */
    @NonNull
    public static AppRequestManager with(@NonNull Context context) {
        return (AppRequestManager) Glide.with(context);
    }
}
