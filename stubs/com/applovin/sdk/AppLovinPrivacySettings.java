/*
 * Stand-in for the AppLovin SDK's privacy settings (ads SDK, not rebuilt): keeps what it is given.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    static boolean hasUserConsent = false;
    static boolean isAgeRestrictedUser = false;
    static boolean doNotSell = false;

    public static void setHasUserConsent(boolean value, Context context) {
        hasUserConsent = value;
    }

    public static void setIsAgeRestrictedUser(boolean value, Context context) {
        isAgeRestrictedUser = value;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }
}
