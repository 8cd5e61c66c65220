/*
 * Stand-in for the Google Mobile Ads interstitial. No ad service can be reached from here: a load
 * yields a plain placeholder ad on the main thread, and show() opens and closes it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    final Handler handler = new Handler(Looper.getMainLooper());
    String adUnitId;
    AdListener listener;
    boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            // onAdClosed follows at once, with nothing shown, while Google's SDK calls it only
            // when the user dismisses the shown ad.
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
