/*
 * Narrows Glide's request builder so every chained option call returns AppRequestBuilder instead
 * of the parent type, which lets callers keep chaining without casts. Each override delegates to
 * the parent and then either returns this or casts the parent's result back. AppRequestManager.as
 * is where these builders are created, which is why the constructor can stay package-private. The
 * casts hold because the parent hands back either this builder or a clone of it, and Java cloning
 * keeps the runtime class.
 */
package com.renbetro.nonton.bola.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * A com.bumptech.glide.RequestBuilder whose chained calls return this type.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType>
        implements Cloneable {

    /**
     * Default constructor
     * @param glide glide
     * @param requestManager requestmanager
     * @param transcodeClass transcodeclass
     * @param context context
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager,
                               Class<TranscodeType> transcodeClass, Context context) {        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Adds a listener alongside any already set, unlike listener, which replaces them; it returns
     * this directly rather than casting the parent's result.
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> addListener(
            @Nullable RequestListener<TranscodeType> requestListener) {
        super.addListener(requestListener);
        return this;
    }

    /**
     * Merges the given options into this builder's own options and casts whatever builder the
     * parent returns back to this type.
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> apply(@NonNull BaseRequestOptions<?> requestOptions) {
        return (AppRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    /**
     * Returns a separate builder, so options set on the copy later don't change this one; the copy
     * is an AppRequestBuilder because cloning keeps the runtime class.
     */
    @Override
    @SuppressLint("CheckResult")
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * Restricts decoding to the given resource class, with the result cast back like every other
     * option setter here.
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> decode(
            @NonNull Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    /**
     * Replaces any listeners set earlier with this one, or clears them all when null is passed.
     */
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> listener(
            @Nullable RequestListener<TranscodeType> requestListener) {
        // No @Override here, yet listener overrides the parent method of the same name and
        // delegates to it.
        return (AppRequestBuilder<TranscodeType>) super
                .listener(requestListener);
    }

    /**
     * Loads the image for an Android resource ID, cast back from the parent's result.
     */
    @Override
    @NonNull
    public AppRequestBuilder<TranscodeType> load(@Nullable Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    /**
     * Sets a model of any type Glide can resolve; unlike the resource-ID overload, it ignores the
     * parent's return value and hands back this builder.
     */
    @Override
    @NonNull
    public AppRequestBuilder<TranscodeType> load(@Nullable Object model) {
        super.load(model);
        return this;
    }

    /**
     * Same as the Object overload, for a string model such as a URL or file path.
     */
    @Override
    @NonNull
    public AppRequestBuilder<TranscodeType> load(@Nullable String string) {
        super.load(string);
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> optionalFitCenter() {
        return (AppRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    /**
     * Fixes the target size in pixels instead of waiting for the view's measured size.
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> override(int overrideWidth, int overrideHeight) {
        return (AppRequestBuilder<TranscodeType>) super
                .override(overrideWidth, overrideHeight);
    }

    /**
     * Sets the drawable resource shown while the load is running.
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> placeholder(int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.placeholder(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> priority(@NonNull com.bumptech.glide.Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.priority(priority);
    }

    /**
     * Y ties the value's type to the option's type, so a mismatched value fails at compile time.
     */
    @Override
    @NonNull
    @CheckResult
    public <Y> AppRequestBuilder<TranscodeType> set(
            @NonNull Option<Y> option, @NonNull Y value) {
        return (AppRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> signature(@NonNull com.bumptech.glide.load.Key signature) {
        return (AppRequestBuilder<TranscodeType>) super.signature(signature);
    }

    /**
     * Scales the loaded size by the factor, so 0.5 gives half the width and half the height.
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * Passing true makes this request bypass the in-memory cache.
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    /**
     * Sets a request that runs in parallel and is shown until the main load finishes; it returns
     * this rather than a cast of the parent's result.
     */
    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> thumbnail(
            @Nullable RequestBuilder<TranscodeType> thumbnailRequest) {
        super.thumbnail(thumbnailRequest);
        return this;    }

    /**
     * Applies a bitmap transformation to the decoded image.
     */
    @Override
    @NonNull
    public AppRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    @NonNull
    public AppRequestBuilder<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(useAnimationPool);
    }
}
