package com.renbetro.nonton.bola.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Both methods cast the parent's request manager to AppRequestManager, which holds only if
 * managers are created as that type. Otherwise the cast throws ClassCastException.
 */
public final class GlideRequestHelper {

    /**
     * get custom AppRequestManager
     * @param context context
     * @return AppRequestManager
     */
    @NonNull
    public static AppRequestManager getRequestManager(@NonNull Context context) {
        return (AppRequestManager) Glide.with(context);
    }

    /**
     * get custom AppRequestManager
     * @param activity activity
     * @return AppRequestManager
     */
    @NonNull
    public static AppRequestManager getRequestManager(
            @NonNull FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }
}
