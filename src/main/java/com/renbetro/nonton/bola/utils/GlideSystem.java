package com.renbetro.nonton.bola.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The annotation processor generates GlideApp from this, and CloudMessaging uses it.
 */
@GlideModule
public class GlideSystem extends AppGlideModule {

}
