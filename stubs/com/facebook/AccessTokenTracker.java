/*
 * Stand-in for the Facebook SDK's token tracker (sign-in service, not rebuilt): tracks from its
 * creation until stopTracking.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> trackers = new ArrayList<>();

    public AccessTokenTracker() {
        trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken);

    public void stopTracking() {
        trackers.remove(this);
    }

    static void currentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
        for (AccessTokenTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, newAccessToken);
        }
    }
}
