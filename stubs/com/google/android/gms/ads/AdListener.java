/*
 * Stand-in for the Google Mobile Ads listener (no ad service can be reached from here).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
