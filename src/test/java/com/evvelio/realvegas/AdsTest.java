/*
 * Jobs 20-22: AppLovin MAX as the launch starts it, AppLovin as the script starts it, and the
 * AppsFlyer events. The stand-in ads show as a dialog: its first view is the ad, its second the
 * Close button.
 */
package com.evvelio.realvegas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test calls the ad classes' static methods the way the game's script would, then reads what
 * reached the script through script() or lastScript(); both idle the main looper first, so answers
 * that were posted have arrived before anything is compared.
 */
public class AdsTest extends AppTestBase {
    /**
     * Takes the latest dialog's content frame, then the layout that is its first child, and clicks
     * that layout's child at the given index. idle() then runs whatever the click posted, so the
     * script lines it causes are logged before the caller asserts.
     */
    private static void tap(int child) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(child).performClick();
        idle();
    }

    /**
     * Seeds the stored count of lobby video clicks so that the next click lands on a known number:
     * nine stored plus one tap gives lobby_video_clicked_10. commit() writes synchronously, so the
     * value is in place before any show call reads it.
     */
    private void setClicks(int clicks) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("lobbyVideoClicksCount", clicks).commit();
    }

    /** The event reached both Firebase Analytics and Facebook's app events. */
    private void assertEventTracked(String event) {
        assertTrue(logs("FirebaseAnalytics").contains("event " + event + " {}"));
        assertTrue(logs("Facebook").contains("event " + event));
    }

    @Test
    public void maxInterstitialShowsClicksClosesAndReloads() {
        launch();
        // A shown interstitial is used up, so checkInterstitial stays false until the dismissed ad
        // has been reloaded.
        assertTrue(AppLovinMAX.checkInterstitial());
        AppLovinMAX.showInterstitial(7);
        assertEquals(Collections.singletonList("gg.ads.onInterstitialAppeared('applovin')"), script());
        assertFalse(AppLovinMAX.checkInterstitial());

        // While an interstitial is on screen, a second show opens no dialog and answers its
        // callback at once with the id alone.
        AppLovinMAX.showInterstitial(9);
        assertEquals("gg.native.callback(9)", lastScript());

        tap(0);
        tap(1);
        // The exact list fixes the order in which the script receives the events of one showing:
        // appeared, the second show's immediate answer, clicked, then dismissed.
        assertEquals(Arrays.asList("gg.ads.onInterstitialAppeared('applovin')", "gg.native.callback(9)",
                "gg.ads.onInterstitialClicked('applovin')", "gg.ads.onInterstitialDismissed('applovin')"), script());
        assertTrue(AppLovinMAX.checkInterstitial());

        AppLovinMAX.showInterstitial(7);
        tap(1);
        // Only membership is checked here, so the order of the dismissal event and this show's
        // answer is left open.
        assertTrue(script().containsAll(Arrays.asList("gg.native.callback(7)", "gg.ads.onInterstitialDismissed('applovin')")));
    }

    @Test
    public void maxRewardedVideoRewardsAndCountsClicks() {
        launch();
        assertTrue(AppLovinMAX.checkRewardedVideo());
        // Nine stored clicks plus the tap on the ad below give the tracked event name
        // lobby_video_clicked_10.
        setClicks(9);
        AppLovinMAX.showRewardedVideo(8);
        tap(0);
        assertEventTracked("lobby_video_clicked_10");
        // The looper's clock moves on 15 seconds before Close, and that is what makes the answer
        // true; the videos closed straight away further down are answered false.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        tap(1);
        assertEquals(Collections.singletonList("gg.native.callback(8, true)"), script());
        assertEventTracked("lobby_video_watched");
        assertTrue(AppLovinMAX.checkRewardedVideo());

        AppLovinMAX.showRewardedVideo(13);
        // Showing while the video for 13 is still open answers 12 false at once, without waiting
        // for any close.
        AppLovinMAX.showRewardedVideo(12);
        assertEquals("gg.native.callback(12, false)", lastScript());
        tap(1);
        AppLovinMAX.showRewardedVideo(14);
        tap(1);
        assertEquals("gg.native.callback(14, false)", lastScript());
    }

    @Test
    public void maxAnswersBeforeItsSdkStartsAndWhenDisplayFails() {
        AppActivity activity = launch();
        // Calling init again after the launch leaves neither ad ready, and each show then answers
        // at once: the interstitial with its id only, the rewarded video with false.
        AppLovinMAX.init("");
        assertFalse(AppLovinMAX.checkInterstitial());
        assertFalse(AppLovinMAX.checkRewardedVideo());
        AppLovinMAX.showInterstitial(5);
        AppLovinMAX.showRewardedVideo(6);
        assertEquals(Arrays.asList("gg.native.callback(5)", "gg.native.callback(6, false)"), script());

        // With the activity finished no dialog can be shown, yet both calls still answer the same
        // way, so the script is never left waiting.
        activity.finish();
        AppLovinMAX.showInterstitial(7);
        AppLovinMAX.showRewardedVideo(8);
        assertEquals(Arrays.asList("gg.native.callback(5)", "gg.native.callback(6, false)", "gg.native.callback(7)",
                "gg.native.callback(8, false)"), script());
    }

    @Test
    public void appLovinFirstInterstitialIsAnsweredOnce() {
        launch();
        AppLovin.init(true);
        // After init(true), each waitForFirstInterstitial call is answered true once; ten more
        // seconds on the clock add no second answer for 3 or for 4.
        AppLovin.waitForFirstInterstitial(3);
        idle();
        AppLovin.init(true);
        idle();
        AppLovin.waitForFirstInterstitial(4);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("gg.native.callback(3, true)", "gg.native.callback(4, true)"), script());

        AppLovin.init(false);
        AppLovin.waitForFirstInterstitial(5);
        // After init(false), no answer comes within nine seconds. It comes at the tenth, as false.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(2, script().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("gg.native.callback(5, false)", lastScript());
        assertFalse(AppLovin.checkInterstitial());
        // With no interstitial ready, show answers its id at once and opens nothing.
        AppLovin.showInterstitial(6);
        assertEquals("gg.native.callback(6)", lastScript());
    }

    @Test
    public void appLovinInterstitialShowsClicksClosesAndReloads() {
        launch();
        AppLovin.init(true);
        idle();
        assertTrue(AppLovin.checkInterstitial());
        AppLovin.showInterstitial(6);
        assertFalse(AppLovin.checkInterstitial());
        assertEquals(Collections.singletonList("gg.ads.onInterstitialAppeared('applovin')"), script());
        tap(0);
        tap(1);
        // Unlike MAX, the show callback arrives on close, after clicked and before dismissed.
        assertEquals(Arrays.asList("gg.ads.onInterstitialAppeared('applovin')", "gg.ads.onInterstitialClicked('applovin')",
                "gg.native.callback(6)", "gg.ads.onInterstitialDismissed('applovin')"), script());
        assertTrue(AppLovin.checkInterstitial());
    }

    @Test
    public void appLovinRewardedVideoIsTrueOnlyWhenWatched() {
        launch();
        AppLovin.init(false);
        idle();
        assertTrue(AppLovin.checkRewardedVideo());
        setClicks(49);
        AppLovin.showRewardedVideo(8);
        // A second show while 8 is open is answered false at once.
        AppLovin.showRewardedVideo(9);
        assertEquals(Collections.singletonList("gg.native.callback(9, false)"), script());

        tap(0);
        assertEventTracked("lobby_video_clicked_50");
        AppLovin.showRewardedVideo(10);
        tap(1);
        // Closing the video for 8 adds no line of its own to the script, and the show for 10, made
        // while it was still open, was answered false.
        assertEquals(Arrays.asList("gg.native.callback(9, false)", "gg.native.callback(10, false)"), script());

        AppLovin.showRewardedVideo(11);
        tap(1);
        assertEquals("gg.native.callback(11, false)", lastScript());
        AppLovin.showRewardedVideo(12);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        tap(1);
        assertEquals("gg.native.callback(12, true)", lastScript());
        // Only the single tap on the ad raised the count from 49; showing and closing videos leave
        // it unchanged.
        assertEquals(50, PreferenceManager.getDefaultSharedPreferences(app).getInt("lobbyVideoClicksCount", 0));
    }

    @Test
    public void appsFlyerGetsTheEventsAfterTheCurrency() throws Exception {
        launch();
        AppsFlyer.trackEvent("spin");
        AppsFlyer.trackLevelUp(5);
        AppsFlyer.trackInterstitialAppeared("applovin");
        AppsFlyer.trackInterstitialClicked("applovin");
        AppsFlyer.trackPurchase("p1", 3);
        // The log shows AppsFlyer initialised with the dev key, started, and given USD as its
        // currency before any event. An event with no values logs null, and each tracked call maps
        // to its own event name and parameter keys.
        assertEquals(Arrays.asList("init YOUR_APPSFLYER_DEV_KEY", "start", "currency USD", "event spin null",
                "event af_level_achieved {af_level=5, af_param_1=false}", "event interstitial_appeared {af_param_2=applovin}",
                "event interstitial_clicked {af_param_2=applovin}", "event af_purchase {af_content_id=p1, af_revenue=3}"),
                logs("AppsFlyer"));

        // Reads AdMob's static instance field by reflection. A second init with a different flag
        // replaces the instance with a new object instead of keeping the first.
        Field instance = AdMob.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AdMob.init(true);
        Object first = instance.get(null);
        AdMob.init(false);
        assertNotSame(first, instance.get(null));
    }
}
