package com.syratix.khalildidi;

import com.bumptech.glide.f_2;

/**
 * Applies to the builder it is handed.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 keeps alpha and full colour.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
