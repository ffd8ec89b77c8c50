package com.dorvarel.reggaetonradio;

/**
 * Styleable attribute arrays of the custom views (res/values/attrs.xml).
 */
public final class AttrIds {
    public static final class StyleableAttrs {
        /** Index 0: duration */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** Index 0: tint (colour or colour state list) */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
