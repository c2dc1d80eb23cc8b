/*
 * Stand-in for a MAX ad (AppLovin MAX ads SDK, not rebuilt): the same placeholder as an AppLovin ad.
 */
package com.applovin.mediation;

import com.applovin.sdk.AppLovinAd;

public class MaxAd extends AppLovinAd {
}
