package com.ixlevan.makasarradios;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Bitmaps are decoded preferring 32-bit ARGB_8888 over smaller pixel formats.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
