/*
 * Wraps the AppLovin SDK in one static instance so script code can wait for, check and show
 * interstitial and rewarded video ads by integer callback id. init must run first, because every
 * static entry point calls through instance. SDK work is posted to the UI thread, and results go
 * back to script through Utils.jsCallback on the GL thread. Each pending request keeps its
 * callback id in a field, where zero means nothing is pending, so each id gets at most one answer.
 * Interstitials reload after each one is hidden, and rewarded videos preload again after each one
 * is closed.
 */
package com.evvelio.realvegas;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Map;

public class AppLovin {
  private static Log log = new Log("AppLovin");

  /**
   * Set by init, and every static method calls through it, so calling any of them before init
   * throws a NullPointerException.
   */
  private static AppLovin instance = null;

  /**
   * Holds the last interstitial delivered to loadInterstitial's listener; showInterstitial2 passes
   * it to showAndRender, and the next load replaces it.
   */
  private AppLovinAd interstitial = null;
  private AppLovinIncentivizedInterstitial rewardedVideo = null;

  /**
   * Callback ids awaiting an answer. Zero marks no pending request; each callback checks for zero
   * before answering and resets the id afterwards, so repeated triggers reply only once.
   */
  private int firstInterstitialCallbackId = 0;
  private int showInterstitialCallbackId = 0;
  private int showRewardedCallbackId = 0;

  /**
   * Stored so a later waitForFirstInterstitial call can answer at once with the recorded outcome
   * instead of waiting.
   */
  private boolean firstInterstitialLoadingFinished = false;
  private boolean firstInterstitialIsLoaded = false;

  /**
   * True from the moment an interstitial is received until one is shown; checkInterstitial reports
   * it.
   */
  private boolean interstitialIsAvailable = false;

  /**
   * Both flags must be set during the same rewarded show for the script to be told the reward was
   * granted; showRewardedVideo2 clears them before each show.
   */
  private boolean rewardEarned = false;
  private boolean rewardVerified = false;

  /**
   * Replaces any earlier instance, so state from a previous init, including pending callback ids,
   * is dropped.
   */
  static void init(boolean shouldLoadInterstitial) {
    instance = new AppLovin();
    instance.init2(shouldLoadInterstitial);
  }

  static void waitForFirstInterstitial(int cbId) {
    instance.waitForFirstInterstitial2(cbId);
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

    // SDK setup and ad creation are posted to the UI thread, so this call returns before any ad
    // has loaded.
    AppActivity.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AppLovinSdk.getInstance(AppActivity.instance).setMediationProvider("max");
        AppLovinSdk.initializeSdk(AppActivity.instance);

        // The rewarded ad object must exist before loadRewardedVideo runs, because that method
        // calls preload on it.
        rewardedVideo = AppLovinIncentivizedInterstitial.create(AppActivity.instance);

        loadRewardedVideo();

        // When shouldLoadInterstitial is false, no interstitial is requested, so a
        // waitForFirstInterstitial call can only end through its 10-second timeout.
        if (shouldLoadInterstitial) {
          loadInterstitial();
        }
      }
    });
  }

  private void waitForFirstInterstitial2(int cbId) {
    log.method();

    // Overwrites any earlier waiting id, so only the latest waiter is answered.
    firstInterstitialCallbackId = cbId;

    // firstInterstitialLoadingFinished is set inside firstInterstitialCallback, with or without a
    // waiter, so a load that finished earlier is answered here at once.
    if (firstInterstitialLoadingFinished) {
      firstInterstitialCallback(firstInterstitialIsLoaded);
    } else {
      // The Handler is created inside the UI-thread runnable so that it binds to the main looper.
      AppActivity.instance.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // give up waiting for the first interstitial after 10 seconds
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              // A load result that arrived first has already reset the id to zero, so no second
              // answer is sent.
              if (firstInterstitialCallbackId == 0) return;

              log.d("forcing callback after delay");

              firstInterstitialCallback(false);
            }
          }, 10000);
        }
      });
    }
  }

  /**
   * Hops to the GL thread so the id check, the state update and the script callback all happen
   * there. A call made with no waiter still records the outcome for a later waiter.
   */
  private void firstInterstitialCallback(final boolean isLoaded) {
    log.method();

    log.d("isLoaded: " + isLoaded);

    AppActivity.instance.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        firstInterstitialLoadingFinished = true;
        firstInterstitialIsLoaded = isLoaded;

        if (firstInterstitialCallbackId == 0) return;

        Utils.jsCallback(firstInterstitialCallbackId, isLoaded);

        // Clearing the id turns a later timeout or load result into a no-op.
        firstInterstitialCallbackId = 0;
      }
    });
  }

  /**
   * Requests one interstitial from the ad service. The result arrives in one of the listener
   * methods, and either method answers a first-interstitial waiter if one is still open.
   */
  private void loadInterstitial() {
    log.method();

    AppLovinAdService adService = AppLovinSdk.getInstance(AppActivity.instance).getAdService();

    adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
      @Override
      public void adReceived(AppLovinAd ad) {
        log.method();

        interstitial = ad;

        interstitialIsAvailable = true;

        // Only a load that ends before any outcome is recorded reaches the waiter; reloads after
        // later shows skip this branch.
        if (!firstInterstitialLoadingFinished) {
          firstInterstitialCallback(true);
        }
      }
      @Override
      public void failedToReceiveAd(int errorCode) {
        log.method();

        log.e("errorCode: " + errorCode);

        // On failure interstitialIsAvailable keeps its value, and an open waiter is answered with
        // false.
        if (!firstInterstitialLoadingFinished) {
          firstInterstitialCallback(false);
        }
      }
    });
  }

  private boolean checkInterstitial2() {
    log.method();

    return interstitialIsAvailable;
  }

  private void showInterstitial2(int cbId) {
    log.method();

    // The id is stored before the availability check so the early-return path also answers it.
    showInterstitialCallbackId = cbId;

    if (!interstitialIsAvailable) {
      log.e("interstitial not available");

      // With no ad ready, the script is answered right away with no result value, the same reply
      // it gets after a shown ad is hidden.
      showInterstitialCallback();

      return;
    }

    AppActivity.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A new dialog is built for each show, so its listeners belong to this show only.
        final AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(AppActivity.instance), AppActivity.instance);

        dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
          @Override
          public void adDisplayed(AppLovinAd ad) {
            log.method();

            AppActivity.instance.runOnGLThread(new Runnable() {
              @Override
              public void run() {
                Utils.jsCall("gg.ads.onInterstitialAppeared('applovin')");
              }
            });
          }

          @Override
          public void adHidden(AppLovinAd ad) {
            log.method();

            // The show request is answered only once the ad is closed. Then the script's gg.ads
            // dismiss handler runs and the next interstitial is requested.
            showInterstitialCallback();

            AppActivity.instance.runOnGLThread(new Runnable() {
              @Override
              public void run() {
                Utils.jsCall("gg.ads.onInterstitialDismissed('applovin')");
              }
            });

            AppActivity.instance.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                loadInterstitial();
              }
            });
          }
        });

        dialog.setAdClickListener(new AppLovinAdClickListener() {
          @Override
          public void adClicked(AppLovinAd ad) {
            log.method();

            AppActivity.instance.runOnGLThread(new Runnable() {
              public void run() {
                Utils.jsCall("gg.ads.onInterstitialClicked('applovin')");
              }
            });
          }
        });

        // Cleared before rendering, so checkInterstitial reports false while this ad is on screen
        // and until adReceived sets the flag again.
        interstitialIsAvailable = false;

        dialog.showAndRender(interstitial);
      }
    });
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
  
  private void loadRewardedVideo() {
    log.method();

    // preload reports to adLoadListener, which only logs. Readiness is read later through
    // isAdReadyToDisplay.
    rewardedVideo.preload(adLoadListener);
  }

  /**
   * Field initializers run in the constructor, so these listeners exist before init2 posts its
   * work.
   */
  private AppLovinAdLoadListener adLoadListener = new AppLovinAdLoadListener() {
    @Override
    public void adReceived(AppLovinAd ad) {
      log.d("rewarded video was successfully received");
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
      log.e("rewarded video failed to load: " + errorCode);
    }
  };

  private boolean checkRewardedVideo2() {
    log.method();

    return rewardedVideo.isAdReadyToDisplay();
  }

  private void showRewardedVideo2(int cbId) {
    log.method();

    showRewardedCallbackId = cbId;

    // Reset for every show, so flags left over from an earlier video cannot grant a reward for
    // this one.
    rewardEarned = false;
    rewardVerified = false;

    // When no video is ready, the script is answered at once; both flags were just cleared, so the
    // result is false.
    if (!rewardedVideo.isAdReadyToDisplay()) {
      showRewardedCallback();

      return;
    }

    AppActivity.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Reward, playback, display and click events arrive through the listener fields below.
        rewardedVideo.show(AppActivity.instance, adRewardListener, adVideoPlaybackListener, adDisplayListener, adClickListener);
      }
    });
  }

  private void showRewardedCallback() {
    log.method();

    // The reward result is computed when the GL runnable executes, from the flag values at that
    // moment. For example, a fully watched video whose server validation failed sets only
    // rewardEarned, so the script gets false.
    AppActivity.instance.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        if (showRewardedCallbackId == 0) return;

        // the reward counts only when the video was watched and the server verified it
        boolean rewarded = rewardEarned && rewardVerified;

        Utils.jsCallback(showRewardedCallbackId, rewarded);

        showRewardedCallbackId = 0;
      }
    });
  }

  private AppLovinAdRewardListener adRewardListener = new AppLovinAdRewardListener() {
    @Override
    public void userRewardVerified(AppLovinAd ad, Map<String, String> response) {
      log.method();

      rewardVerified = true;
    }

    @Override
    public void userOverQuota(AppLovinAd ad, Map<String, String> response) {
      // Over-quota and rejected outcomes are only logged, which leaves rewardVerified false, so
      // the show reports no reward.
      log.e("userOverQuota: " + response);
    }

    @Override
    public void userRewardRejected(AppLovinAd ad, Map<String, String> response) {
      log.e("userRewardRejected: " + response);
    }

    @Override
    public void validationRequestFailed(AppLovinAd ad, int errorCode) {
      // Every branch here only logs, so any validation failure, with a known or unknown code,
      // leaves rewardVerified false.
      switch (errorCode) {
        case -600:
          log.e("validationRequestFailed: user closed video");
          break;

        case -500:
          log.e("validationRequestFailed: server timeout");
          break;

        case -400:
          log.e("validationRequestFailed: unknown server error");
          break;

        case -300:
          log.e("validationRequestFailed: no ad preloaded");
          break;

        default:
          log.e("validationRequestFailed: unknown errorCode");
          break;
      }
    }
  };

  private AppLovinAdVideoPlaybackListener adVideoPlaybackListener = new AppLovinAdVideoPlaybackListener() {
    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
      log.method();
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
      log.method();

      // Only a fully watched video earns the reward.
      rewardEarned = fullyWatched;

      Firebase.trackEvent("lobby_video_watched");
      Facebook.trackEvent("lobby_video_watched");
    }
  };

  private AppLovinAdDisplayListener adDisplayListener = new AppLovinAdDisplayListener() {
    @Override
    public void adDisplayed(AppLovinAd ad) {
      log.method();
    }

    @Override
    public void adHidden(AppLovinAd ad) {
      log.method();

      // Closing the rewarded ad is where a displayed show is answered, and the next video is
      // preloaded for the following show.
      showRewardedCallback();

      rewardedVideo.preload(adLoadListener);
    }
  };

  private AppLovinAdClickListener adClickListener = new AppLovinAdClickListener() {
    @Override
    public void adClicked(AppLovinAd ad) {
      log.method();

      Firebase.trackEvent("lobby_video_clicked");
      Facebook.trackEvent("lobby_video_clicked");

      // The lifetime click count lives in default shared preferences, so the 10 and 50 milestones
      // fire once each across app runs. For example, a stored 9 becomes 10 and sends the _10
      // events.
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

      // commit writes synchronously and returns only after the count is stored.
      sharedPrefEditor.commit();
    }
  };
}
