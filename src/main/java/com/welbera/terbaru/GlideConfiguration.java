package com.welbera.terbaru;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    // decode bitmaps in the 32-bit ARGB_8888 format
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Only the decode format is changed; other builder settings stay as they were.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
    @Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {}
}
