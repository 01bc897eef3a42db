package com.albelor.general;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Lets Glide's annotation processor generate GlideApp in this package. It registers nothing.
 */
@GlideModule
public final class TakedownLiveGlideModule extends AppGlideModule {
}
