/*
 * Stand-in part shared by the MAX interstitial and rewarded ads (AppLovin MAX ads SDK, not
 * rebuilt): a load gives a placeholder ad on the main looper; a show uses it up, displays it, and
 * its area's tap is a click and its close hides it. Over a finishing activity the display fails.
 * It is ready again only after a new load.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

abstract class MaxFullscreenAd {
    private final Activity activity;
    MaxAdListener listener;
    private MaxAd ad = null;

    MaxFullscreenAd(Activity activity) {
        this.activity = activity;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ad = new MaxAd();
            listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        final MaxAd shown = ad;
        ad = null;
        if (activity.isFinishing()) {
            listener.onAdDisplayFailed(shown, new MaxError());
            return;
        }
        shown.show(activity, () -> listener.onAdClicked(shown), () -> closed(shown));
        new Handler(Looper.getMainLooper()).post(() -> displayed(shown));
    }

    void displayed(MaxAd ad) {
        listener.onAdDisplayed(ad);
    }

    void closed(MaxAd ad) {
        listener.onAdHidden(ad);
    }
}
