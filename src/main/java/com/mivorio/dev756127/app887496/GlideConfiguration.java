/*
 * Sets Glide's app-wide options, asking it to decode images as ARGB_8888 and registering no extra
 * components.
 */
package com.mivorio.dev756127.app887496;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration
	implements GlideModule
{
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// ARGB_8888 takes four bytes per pixel, so a 100x100 image takes 40,000 bytes.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide)
	{
	}
}
