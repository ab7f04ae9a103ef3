package com.renbetro.nonton.bola.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.c_2;
import com.bumptech.glide.j_2;
import com.bumptech.glide.k;
import com.bumptech.glide.load.h_2;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.q.d.l;
import com.bumptech.glide.r.a_2;
import com.bumptech.glide.r.g_2;

/**
 * A com.bumptech.glide.j_2 whose chained calls return this type.
 */
public class AppRequestBuilder<TranscodeType> extends j_2<TranscodeType>
        implements Cloneable {

    /**
     * Default constructor
     * @param glide glide
     * @param requestManager requestmanager
     * @param transcodeClass transcodeclass
     * @param context context
     */
    AppRequestBuilder(c_2 glide, k requestManager,
                               Class<TranscodeType> transcodeClass, Context context) {        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Returns this after the parent call, so the listener is applied to this builder and the chain
     * keeps the subclass type.
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> m0(
            @Nullable g_2<TranscodeType> requestListener) {
        super.m0(requestListener);
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> a(@NonNull a_2<?> requestOptions) {
        // Accepts options of any base type. Like the other overrides, the cast assumes the parent
        // returns a builder of this class.
        return (AppRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    @Override
    @SuppressLint("CheckResult")
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> clone() {
        // The clone must also be an AppRequestBuilder, or the cast fails.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> d(
            @NonNull Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.d(resourceClass);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> e(@NonNull com.bumptech.glide.load.o.j_2 diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.e(diskCacheStrategy);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> g(@NonNull l downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.g(downsampleStrategy);
    }

    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> O0(
            @Nullable g_2<TranscodeType> requestListener) {
        // No @Override here, so O0 adds a method that delegates to z0 rather than replacing a
        // parent method of the same name.
        return (AppRequestBuilder<TranscodeType>) super
                .z0(requestListener);
    }

    @Override
    @NonNull
    public AppRequestBuilder<TranscodeType> A0(@Nullable Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.A0(resourceId);
    }

    @Override
    @NonNull
    public AppRequestBuilder<TranscodeType> B0(@Nullable Object model) {
        // The model is set on this builder and this builder is returned, so the caller's reference
        // and the return value are the same object.
        super.B0(model);
        return this;
    }

    @Override
    @NonNull
    public AppRequestBuilder<TranscodeType> C0(@Nullable String string) {
        // Same as above: the string is set on this builder and this builder is returned.
        super.C0(string);
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> O() {
        return (AppRequestBuilder<TranscodeType>) super.O();
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> P() {
        return (AppRequestBuilder<TranscodeType>) super.P();
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> R() {
        return (AppRequestBuilder<TranscodeType>) super.R();
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> U(int overrideWidth, int overrideHeight) {
        return (AppRequestBuilder<TranscodeType>) super
                .U(overrideWidth, overrideHeight);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> V(int size) {
        return (AppRequestBuilder<TranscodeType>) super.V(size);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> W(@NonNull com.bumptech.glide.g_2 priority) {
        return (AppRequestBuilder<TranscodeType>) super.W(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public <Y> AppRequestBuilder<TranscodeType> c0(
            @NonNull h_2<Y> option, @NonNull Y value) {
        return (AppRequestBuilder<TranscodeType>) super.c0(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> d0(@NonNull com.bumptech.glide.load.g_2 signature) {
        return (AppRequestBuilder<TranscodeType>) super.d0(signature);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> e0(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.e0(sizeMultiplier);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> f0(boolean skipMemoryCache) {
        return (AppRequestBuilder<TranscodeType>) super.f0(skipMemoryCache);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> H0(
            @Nullable j_2<TranscodeType> thumbnailRequest) {
        // Returns this builder, not the parent's result, so the thumbnail request is attached to
        // the instance being chained.
        super.H0(thumbnailRequest);
        return this;    }

    @Override
    @NonNull
    public AppRequestBuilder<TranscodeType> g0(@NonNull m<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.g0(transformation);
    }

    @Override
    @NonNull
    public AppRequestBuilder<TranscodeType> k0(boolean isLenient) {
        return (AppRequestBuilder<TranscodeType>) super.k0(isLenient);
    }
}
