/*
 * Stand-in for the AppsFlyer SDK (ad attribution, not rebuilt): each call logs what it gets under
 * the tag AppsFlyer.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void init(String devKey, Object conversionListener, Context context) {
        Log.d("AppsFlyer", "init " + devKey);
    }

    public void start(Context context) {
        Log.d("AppsFlyer", "start");
    }

    public void setCurrencyCode(String currencyCode) {
        Log.d("AppsFlyer", "currency " + currencyCode);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d("AppsFlyer", "event " + eventName + " " + (eventValues == null ? null : new TreeMap<>(eventValues)));
    }
}
