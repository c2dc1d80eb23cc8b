/*
 * Stand-in for the AppLovin SDK's click listener (ads SDK, not rebuilt).
 */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
