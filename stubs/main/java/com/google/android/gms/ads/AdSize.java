/*
 * Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK, which no registry
 * here serves. Only the size the app names: SMART_BANNER (full width, automatic height).
 */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Carries no width or height.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
