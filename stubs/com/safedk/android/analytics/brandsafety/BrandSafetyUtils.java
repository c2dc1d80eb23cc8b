/*
 * Stand-in for SafeDK's brand-safety checks (ad-safety SDK, not rebuilt): an intent that may come
 * from an ad click is only logged under the tag SafeDK.
 */
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d("SafeDK", "detectAdClick " + sdkPackage + ": " + intent);
    }
}
