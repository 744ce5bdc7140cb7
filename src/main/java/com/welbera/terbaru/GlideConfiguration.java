package com.welbera.terbaru;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    // decode bitmaps in the 32-bit ARGB_8888 format
    @Override
    public final void a(f_2 builder) {
        // Only the decode format is changed; other builder settings stay as they were.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
