package com.renbetro.nonton.bola.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.k;
import com.bumptech.glide.o.h_2;
import com.bumptech.glide.o.m;

/**
 * Same as com.bumptech.glide.k, but creates AppRequestBuilder requests and uses AppRequestOptions.
 */
public class AppRequestManager extends k {

    /**
     * Default constructor
     * @param glide glide
     * @param lifecycle lifecycle
     * @param treeNode treenode
     * @param context context
     */
    public AppRequestManager(com.bumptech.glide.c_2 glide, h_2 lifecycle, m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @CheckResult
    @Override
    @NonNull
    public <ResourceType> AppRequestBuilder<ResourceType> f(
            @NonNull Class<ResourceType> resourceClass) {
        // All builders from this manager are created here as AppRequestBuilder. The casts in i, n,
        // t and u hold only if the parent creates those requests through this method.
        return new AppRequestBuilder<ResourceType>(b, this, resourceClass, c);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Bitmap> i() {
        return (AppRequestBuilder<Bitmap>) super.i();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> n() {
        return (AppRequestBuilder<Drawable>) super.n();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> t(@Nullable Integer integer) {
        return (AppRequestBuilder<Drawable>) super.t(integer);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> u(@Nullable String string) {
        return (AppRequestBuilder<Drawable>) super.u(string);
    }

    @Override
    protected void z(@NonNull com.bumptech.glide.r.h_2 defaultOptions) {
        // Default options are always stored as AppRequestOptions. Any other type is merged into a
        // new AppRequestOptions first, so later chained calls keep the subclass type.
        if (defaultOptions instanceof AppRequestOptions) {
            super.z(defaultOptions);
        } else {
            super.z(new AppRequestOptions().a(defaultOptions));
        }
    }
}
