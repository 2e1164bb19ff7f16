/*
 * Configures Glide to prefer decoding images as 32-bit ARGB_8888 bitmaps, and registers no extra
 * components.
 */
package com.mivorio.dev798675.app1001144;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		DecodeFormat decodeFormat = DecodeFormat.PREFER_ARGB_8888;

		builder.setDecodeFormat(decodeFormat);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
