/*
 * Forwards each of Glide's module hooks to one GlideSystem instance. It also supplies a request
 * manager factory, so every RequestManager Glide makes is an AppRequestManager. Options,
 * components and the manifest-parsing choice pass through unchanged, so GlideSystem alone decides
 * them. The factory is what lets GlideApp and GlideRequestHelper cast the result of Glide.with.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.renbetro.nonton.bola.utils.AppRequestManager;
import com.renbetro.nonton.bola.utils.GlideSystem;

import java.util.Collections;
import java.util.Set;

/**
 * Registers the app's AppGlideModule, GlideSystem. Glide looks this class up by name and builds it
 * with the application context; it is written here by hand in place of the class Glide's
 * annotation processor generates. Options and components come from GlideSystem, and every
 * request manager is built as an AppRequestManager, which GlideRequestHelper and GlideApp rely on.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final GlideSystem appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        // One GlideSystem is made per instance, and every hook below delegates to that same
        // object.
        appGlideModule = new GlideSystem();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Whatever GlideSystem answers decides whether Glide also looks for modules declared in
        // the manifest.
        return appGlideModule.isManifestParsingEnabled();
    }

    /**
     * No library modules are left out.
     */
    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // A constructor reference that matches the factory's build signature, so each
        // RequestManager Glide creates is an AppRequestManager.
        return AppRequestManager::new;
    }
}
