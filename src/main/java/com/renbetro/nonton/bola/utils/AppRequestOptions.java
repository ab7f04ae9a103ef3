package com.renbetro.nonton.bola.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.o.j_2;
import com.bumptech.glide.load.q.d.l;
import com.bumptech.glide.r.a_2;
import com.bumptech.glide.r.h_2;

/**
 * Request options whose chained calls return this type, so they can be used as
 * AppRequestBuilder's options.
 */
public final class AppRequestOptions extends h_2
        implements Cloneable {

    /**
     * Every override calls the parent and casts the result, so chained calls keep the
     * AppRequestOptions type without changing behaviour. The casts assume the parent returns an
     * object of this type.
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions V(int size) {
        return (AppRequestOptions) super.V(size);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions W(@NonNull g_2 priority) {
        return (AppRequestOptions) super.W(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public <Y> AppRequestOptions c0(@NonNull com.bumptech.glide.load.h_2<Y> option, @NonNull
            Y value) {
        return (AppRequestOptions) super.c0(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions d0(@NonNull com.bumptech.glide.load.g_2 key) {
        return (AppRequestOptions) super.d0(key);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions e0(float sizeMultiplier) {
        return (AppRequestOptions) super.e0(sizeMultiplier);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions f0(boolean skipMemoryCache) {
        return (AppRequestOptions) super.f0(skipMemoryCache);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions g0(@NonNull m<Bitmap> transformation) {
        return (AppRequestOptions) super.g0(transformation);
    }

    @Override
    @NonNull
    public AppRequestOptions k0(final boolean isLenient) {
        return (AppRequestOptions) super.k0(isLenient);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions a(@NonNull a_2<?> other) {
        // Accepts options of any base type, but the merged result is still cast to this class.
        return (AppRequestOptions) super.a(other);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions b() {
        return (AppRequestOptions) super.b();
    }

    @Override
    @SuppressLint("CheckResult")
    @NonNull
    @CheckResult
    public AppRequestOptions clone() {
        // The clone must also be an AppRequestOptions, or the cast fails.
        return (AppRequestOptions) super.clone();
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions d(@NonNull Class<?> resourceClass) {
        return (AppRequestOptions) super.d(resourceClass);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions e(@NonNull j_2 diskCacheStrategy) {
        return (AppRequestOptions) super.e(diskCacheStrategy);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions g(@NonNull l downsampleStrategy) {
        return (AppRequestOptions) super.g(downsampleStrategy);
    }

    @Override
    @NonNull
    public AppRequestOptions N() {
        // Returns this instead of the parent's result, so the chain stays on this same instance.
        super.N();
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions O() {
        return (AppRequestOptions) super.O();
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions P() {
        return (AppRequestOptions) super.P();
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions R() {
        return (AppRequestOptions) super.R();
    }

    @NonNull
    @Override
    public AppRequestOptions U(int overrideWidth, int overrideHeight) {
        return (AppRequestOptions) super.U(overrideWidth, overrideHeight);
    }
}
