/*
 * Stand-in for the AppLovin SDK's interstitial dialog (ads SDK, not rebuilt): shows the placeholder
 * ad, displayed on show, clicked on a tap of its area, hidden on close.
 */
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
    private final Context context;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;

    AppLovinInterstitialAdDialog(Context context) {
        this.context = context;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void showAndRender(final AppLovinAd ad) {
        ad.show(context, () -> clickListener.adClicked(ad), () -> displayListener.adHidden(ad));
        new Handler(Looper.getMainLooper()).post(() -> displayListener.adDisplayed(ad));
    }
}
