/*
 * Stand-in for the MAX rewarded ad (AppLovin MAX ads SDK, not rebuilt): displayed and its video
 * started on show. Closed after its 15-second video, the video completes and the user is rewarded;
 * then, or when closed earlier, it is hidden.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends MaxFullscreenAd {
    private MaxRewardedAd(Activity activity) {
        super(activity);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(activity);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void displayed(MaxAd ad) {
        super.displayed(ad);
        ((MaxRewardedAdListener) listener).onRewardedVideoStarted(ad);
    }

    @Override
    void closed(MaxAd ad) {
        if (ad.percentViewed() == 100) {
            ((MaxRewardedAdListener) listener).onRewardedVideoCompleted(ad);
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward());
        }
        super.closed(ad);
    }
}
