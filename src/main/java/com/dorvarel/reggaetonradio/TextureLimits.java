package com.dorvarel.reggaetonradio;

/**
 * Largest bitmap a hardware canvas takes, copied by MaxTextureSizeLinearLayout on its first draw;
 * 0 until then.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
