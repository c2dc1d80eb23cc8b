/*
 * Drives AppLovin MAX interstitial and rewarded ads for script code, using a static instance and
 * callback ids: init creates the instance, and the check and show calls pass through it. Setup
 * runs on the UI thread, sets privacy flags, and creates both ad objects only inside the
 * SDK-initialized listener; check and show take one not yet created as not ready. Each ad type
 * reloads after being hidden or after failing to display, and after a load failure it retries
 * with a growing delay. Script answers go through Utils.jsCallback on the GL thread, guarded by a
 * nonzero id.
 */
package com.evvelio.realvegas;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AdSettings;

import java.util.concurrent.TimeUnit;

public class AppLovinMAX {
  private static Log log = new Log("AppLovin");

  private static AppLovinMAX instance = null;

  /**
   * Assigned inside the SDK initialization listener; null until that listener runs.
   */
  private MaxInterstitialAd interstitialAd;
  private MaxRewardedAd rewardedAd;
  /**
   * Counts consecutive load failures for each ad type. Each count sets its backoff delay and
   * resets to zero on a successful load.
   */
  private int retryAttempt;
  private int retryAttemptRewarded;

  /**
   * Pending script callback ids. Zero means none, and each id is cleared after its single answer.
   */
  private int showInterstitialCallbackId = 0;
  private int showRewardedCallbackId = 0;

  static void init(String adUnitId) {
    instance = new AppLovinMAX();
    instance.init2(false);
  }

  static boolean checkInterstitial() {
    return instance.checkInterstitial2();
  }

  static void showInterstitial(int cbId) {
    instance.showInterstitial2(cbId);
  }

  static boolean checkRewardedVideo() {
    return instance.checkRewardedVideo2();
  }

  static void showRewardedVideo(int cbId) {
    instance.showRewardedVideo2(cbId);
  }

  private void init2(boolean shouldLoadInterstitial) {
    log.method();

    log.d("shouldLoadInterstitial: " + shouldLoadInterstitial);

    AppActivity.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AdSettings.setDataProcessingOptions(new String[] {});

        AppLovinSdk.getInstance(AppActivity.instance).setMediationProvider("max");

        // These privacy values are set before initializeSdk, so they are in place when the SDK
        // starts.
        AppLovinPrivacySettings.setHasUserConsent(true, AppActivity.instance);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, AppActivity.instance);
        AppLovinPrivacySettings.setDoNotSell(false, AppActivity.instance);

        AppLovinSdk.initializeSdk(AppActivity.instance, new AppLovinSdk.SdkInitializationListener() {
          @Override
          public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
            // The ad objects are created only here, after initialization has completed.
            interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", AppActivity.instance);

            interstitialAd.setListener(new MaxAdListener() {
              @Override
              public void onAdLoaded(final MaxAd ad) {
                // A successful load resets the backoff, so the next failure waits 2 seconds again.
                retryAttempt = 0;
              }

              @Override
              public void onAdDisplayed(final MaxAd ad) {
                log.method();

                AppActivity.instance.runOnGLThread(new Runnable() {
                  @Override
                  public void run() {
                    Utils.jsCall("gg.ads.onInterstitialAppeared('applovin')");
                  }
                });
              }

              @Override
              public void onAdHidden(final MaxAd ad) {
                log.method();

                // The show request is answered once the ad is closed. Then the script's dismiss
                // handler runs and a new interstitial is requested.
                showInterstitialCallback();

                AppActivity.instance.runOnGLThread(new Runnable() {
                  @Override
                  public void run() {
                    Utils.jsCall("gg.ads.onInterstitialDismissed('applovin')");
                  }
                });

                // Requested right after close, so isReady becomes true again once the new ad
                // loads.
                interstitialAd.loadAd();
              }

              @Override
              public void onAdClicked(final MaxAd ad) {
                log.method();

                AppActivity.instance.runOnGLThread(new Runnable() {
                  public void run() {
                    Utils.jsCall("gg.ads.onInterstitialClicked('applovin')");
                  }
                });
              }

              @Override
              public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                retryAttempt++;

                // retry with exponential backoff, capped at 64 seconds
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

                // For example, the first failure waits 2^1 = 2 seconds and the third waits 8
                // seconds. From the sixth failure on, Math.min holds the exponent at 6, so the
                // wait stays at 64 seconds.
                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    interstitialAd.loadAd();
                  }
                }, delayMillis);
              }

              @Override
              public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                showInterstitialCallback();

                interstitialAd.loadAd();
              }
            });

            // The first load of each ad type starts here; every later load comes from the listener
            // callbacks.
            interstitialAd.loadAd();

            rewardedAd = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", AppActivity.instance);

            rewardedAd.setListener(new MaxRewardedAdListener() {
              @Override
              public void onRewardedVideoStarted(final MaxAd ad) {
              }

              @Override
              public void onRewardedVideoCompleted(final MaxAd ad) {
                log.method();

                Firebase.trackEvent("lobby_video_watched");
                Facebook.trackEvent("lobby_video_watched");
              }

              @Override
              public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
                // The show request is answered when the SDK reports the reward.
                showRewardedCallback(true);
              }

              @Override
              public void onAdLoaded(final MaxAd ad) {
                retryAttemptRewarded = 0;
              }

              @Override
              public void onAdDisplayed(final MaxAd ad) {
              }

              @Override
              public void onAdHidden(final MaxAd ad) {
                // A show that ends with no reward reported is answered false here.
                showRewardedCallback(false);

                // Hiding the rewarded ad starts the next load, so isReady can turn true again
                // before the next show.
                rewardedAd.loadAd();
              }

              @Override
              public void onAdClicked(final MaxAd ad) {
                log.method();

                Firebase.trackEvent("lobby_video_clicked");
                Facebook.trackEvent("lobby_video_clicked");

                // Uses the same preference key as AppLovin, so clicks from both classes add to one
                // count. For example, a stored 49 becomes 50 and sends the _50 events.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppActivity.instance);

                int lobbyVideoClicksCount = sharedPref.getInt("lobbyVideoClicksCount", 0);

                lobbyVideoClicksCount++;

                if (lobbyVideoClicksCount == 10) {
                  Firebase.trackEvent("lobby_video_clicked_10");
                  Facebook.trackEvent("lobby_video_clicked_10");
                } else if (lobbyVideoClicksCount == 50) {
                  Firebase.trackEvent("lobby_video_clicked_50");
                  Facebook.trackEvent("lobby_video_clicked_50");
                }

                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

                sharedPrefEditor.putInt("lobbyVideoClicksCount", lobbyVideoClicksCount);

                sharedPrefEditor.commit();
              }

              @Override
              public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                retryAttemptRewarded++;

                // Same backoff as the interstitial, using its own counter: a second consecutive
                // failure waits 4 seconds.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttemptRewarded)));

                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    rewardedAd.loadAd();
                  }
                }, delayMillis);
              }

              @Override
              public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                showRewardedCallback(false);

                rewardedAd.loadAd();
              }
            });

            rewardedAd.loadAd();
          }
        });
      }
    });
  }

  private boolean checkInterstitial2() {
    log.method();

    return interstitialAd != null && interstitialAd.isReady();
  }

  private void showInterstitial2(int cbId) {
    log.method();

    // The id is stored before the readiness check so the not-ready path also answers it.
    showInterstitialCallbackId = cbId;

    if (interstitialAd == null || !interstitialAd.isReady()) {
      log.e("interstitial not available");

      // With no ad ready, the script is answered at once with no result value.
      showInterstitialCallback();

      return;
    }

    if (interstitialAd.isReady()) {
      // showAd runs on the calling thread here, while the rewarded show is posted to the UI
      // thread.
      interstitialAd.showAd();
    }
  }

  private void showInterstitialCallback() {
    log.method();

    AppActivity.instance.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        if (showInterstitialCallbackId == 0) return;

        Utils.jsCallback(showInterstitialCallbackId);

        showInterstitialCallbackId = 0;
      }
    });
  }

  private boolean checkRewardedVideo2() {
    log.method();

    return rewardedAd != null && rewardedAd.isReady();
  }

  private void showRewardedVideo2(int cbId) {
    log.method();

    showRewardedCallbackId = cbId;

    if (rewardedAd == null || !rewardedAd.isReady()) {
      // When no rewarded ad is ready, the script is answered at once with no reward.
      showRewardedCallback(false);

      return;
    }

    AppActivity.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        rewardedAd.showAd();
      }
    });
  }

  private void showRewardedCallback(final boolean rewarded) {
    log.method();

    AppActivity.instance.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        // The id is cleared after the answer, so a repeated trigger sends nothing more.
        if (showRewardedCallbackId == 0) return;

        Utils.jsCallback(showRewardedCallbackId, rewarded);

        showRewardedCallbackId = 0;
      }
    });
  }
}
