package com.mivorio.dev756127.app887496;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration
	implements a
{
	@Override
	public final void a(f_2 builder)
	{
		// Images are decoded with the ARGB_8888 format preferred, rather than the library default.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
