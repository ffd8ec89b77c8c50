package com.dorvarel.reggaetonradio;

public final class ObjectUtilities {
    private ObjectUtilities() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean areEqual(final Object a, final Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
