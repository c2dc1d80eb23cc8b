/*
 * Forwards analytics events to the AppsFlyer SDK. onCreate initializes and starts the SDK and sets
 * USD as the currency before any event is logged. Each track method builds a new map of AppsFlyer
 * parameters and passes it with an event name to logEvent; trackEvent sends no parameters.
 */
package com.evvelio.realvegas;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyer {
  private static Log log = new Log("AppsFlyer");

  static void onCreate() {
    log.method();

    AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, AppActivity.instance);

    AppsFlyerLib.getInstance().start(AppActivity.instance);

    AppsFlyerLib.getInstance().setCurrencyCode("USD");
  }

  static void trackEvent(String name) {
    log.method();

    log.d("name: " + name);

    AppsFlyerLib.getInstance().logEvent(AppActivity.instance, name, null);
  }

  static void trackLevelUp(int level) {
    log.method();

    log.d("level: " + level);

    Map<String, Object> eventValue = new HashMap<String, Object>();

    eventValue.put("af_level", level);
    // af_param_1 carries the value of Facebook.getLoggedIn() at the time of the level-up.
    eventValue.put("af_param_1", Facebook.getLoggedIn());

    AppsFlyerLib.getInstance().logEvent(AppActivity.instance, "af_level_achieved", eventValue);
  }

  static void trackInterstitialAppeared(String provider) {
    log.method();

    log.d("provider: " + provider);

    Map<String, Object> eventValue = new HashMap<String, Object>();

    // The appeared and clicked events both put the provider name under af_param_2, so either event
    // can be split by ad network.
    eventValue.put("af_param_2", provider);

    AppsFlyerLib.getInstance().logEvent(AppActivity.instance, "interstitial_appeared", eventValue);
  }

  static void trackInterstitialClicked(String provider) {
    log.method();

    log.d("provider: " + provider);

    Map<String, Object> eventValue = new HashMap<String, Object>();

    eventValue.put("af_param_2", provider);

    AppsFlyerLib.getInstance().logEvent(AppActivity.instance, "interstitial_clicked", eventValue);
  }

  static void trackPurchase(String productId, int price) {
    log.method();

    log.d("productId: " + productId);
    log.d("price: " + price);

    Map<String, Object> eventValue = new HashMap<String, Object>();

    eventValue.put("af_content_id", productId);
    // The price is sent as an int under af_revenue, alongside the USD currency code set in
    // onCreate.
    eventValue.put("af_revenue", price);

    AppsFlyerLib.getInstance().logEvent(AppActivity.instance, "af_purchase", eventValue);
  }
}
