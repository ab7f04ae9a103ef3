package com.renbetro.nonton.bola.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Registered through GeneratedAppGlideModuleImpl, which GlideApp and CloudMessaging rely on.
 */
@GlideModule
public class GlideSystem extends AppGlideModule {

}
