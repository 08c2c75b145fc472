/*
 * Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK, which no registry
 * here serves. Only the callback the app overrides.
 */
package com.google.android.gms.ads;

/**
 * Lacks the other callbacks.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
