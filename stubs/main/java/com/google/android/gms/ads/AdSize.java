/*
 * Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK, which no registry
 * here serves. Only the size the app names: SMART_BANNER (full width, automatic height).
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
