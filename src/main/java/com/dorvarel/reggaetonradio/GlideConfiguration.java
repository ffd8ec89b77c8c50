package com.dorvarel.reggaetonradio;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Only g is set here; every other builder setting is left as it was.
 */
public class GlideConfiguration implements a 
{
    @Override
    public final void a(f_2 builder)
    {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
