/*
 * Glide module that, while Glide is being built, asks for 32-bit ARGB bitmap decoding in place of
 * Glide's default format.
 */
package com.welbera.terbaru;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    // decode bitmaps in the 32-bit ARGB_8888 format
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
    /**
     * Left empty, so no loaders or decoders are added to Glide's registry.
     */
    @Override public void registerComponents(Context context, Glide glide) {}
}
