/*
 * Stand-in for the MAX interstitial ad (AppLovin MAX ads SDK, not rebuilt): displayed on show,
 * hidden on close.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxFullscreenAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(activity);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }
}
