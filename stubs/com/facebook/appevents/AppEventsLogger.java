/*
 * Stand-in for the Facebook app-events logger (app-events service, not rebuilt): each event is
 * logged under the tag Facebook.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static void activateApp(Application application) {
        Log.d("Facebook", "activateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.d("Facebook", "event " + eventName);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.d("Facebook", "purchase " + purchaseAmount + " " + currency);
    }
}
