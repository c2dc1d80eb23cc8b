/*
 * Jobs 23-27: the script's Facebook and Billing calls after the app's launch, with Android handing
 * the started activities' results back to AppActivity.
 */
package com.evvelio.realvegas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * The script-side calls are made directly on Facebook and Billing, and the activity results the
 * SDK waits for are handed back through the shadow activity.
 */
public class FacebookBillingTest extends AppTestBase {
    /** The host answers the activity that the SDK started for a result. */
    private static void answer(AppActivity activity, int resultCode, Intent data) {
        // Takes the next activity started for a result and returns the given result to AppActivity
        // through receiveResult. Each call uses up one started activity, so every login or dialog
        // needs exactly one answer.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
    }

    @Test
    public void loginUserInfoAndLogout() {
        AppActivity activity = launch();
        Facebook.login(4);
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("id", "3141592653").putExtra("name", "Siobhán O'Brien")
                .putExtra("first_name", "Siobhán").putExtra("email", "siobhan@example.com"));
        // An OK result carrying user fields answers the login true and leaves the user logged in.
        assertEquals("gg.native.callback(4, true)", lastScript());
        assertTrue(Facebook.getLoggedIn());

        Facebook.loadUserInfo(5);
        // The user info is sent as JSON inside a single-quoted script string, so an apostrophe
        // goes out as \' while non-ASCII letters pass unchanged: O'Brien becomes O\'Brien.
        assertEquals("gg.native.callback(5, '{\"id\":\"3141592653\",\"name\":\"Siobhán O\\'Brien\",\"first_name\":\"Siobhán\","
                + "\"email\":\"siobhan@example.com\"}', true)", lastScript());

        Facebook.logout();
        assertFalse(Facebook.getLoggedIn());
        Facebook.loadUserInfo(6);
        // After logout, the user info is the empty object {}.
        assertEquals("gg.native.callback(6, '{}', true)", lastScript());

        Facebook.login(7);
        answer(activity, Activity.RESULT_CANCELED, null);
        Facebook.login(8);
        answer(activity, Activity.RESULT_OK, null);
        // A cancelled login and an OK result with no data both answer false; subList(3, 5) picks
        // these two out after the first three answers.
        assertEquals(Arrays.asList("gg.native.callback(7, false)", "gg.native.callback(8, false)"), script().subList(3, 5));
        assertFalse(Facebook.getLoggedIn());
    }

    @Test
    public void friendsGiftsInvitesAndEvents() {
        AppActivity activity = launch();
        Facebook.loadPlayingFriends(1);
        Facebook.loadGifts(2);
        Facebook.sendGifts("a,b", 3);
        answer(activity, Activity.RESULT_OK, new Intent());
        Facebook.sendGifts("c", 4);
        answer(activity, Activity.RESULT_CANCELED, null);
        Facebook.showInviteDialog(5);
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("to", new String[] {"f1", "f2"}));
        // Friends and gifts are answered with the id alone. A sent gift answers with a JSON array
        // of the comma-split ids, a cancelled one with the id only, and the invite with its "to"
        // ids.
        assertEquals(Arrays.asList("gg.native.callback(1)", "gg.native.callback(2)", "gg.native.callback(3, '[\"a\",\"b\"]', true)",
                "gg.native.callback(4)", "gg.native.callback(5, '[\"f1\",\"f2\"]', true)"), script());

        Facebook.deleteGifts("r1,r2");
        Facebook.trackEvent("spin");
        Facebook.trackPurchase(3);
        // deleteGifts sends one DELETE request for each comma-separated id.
        assertTrue(logs("Facebook").containsAll(Arrays.asList("GraphRequest DELETE /r1 null", "GraphRequest DELETE /r2 null",
                "event spin", "purchase 3 USD")));
    }

    @Test
    public void aDeferredLinkReachesTheActivity() {
        // The property must be set before the launch, because the app-link lookup reads it then.
        // It is cleared in finally so that later tests get no deferred link even if the launch
        // throws.
        System.setProperty("deferredlink", "realvegas://promo?o=77");
        try {
            launch();
            idle();
        } finally {
            System.clearProperty("deferredlink");
        }
        // A deferred link is parsed like a direct one: host promo, offer 77.
        assertEquals("promo", Utils.getDeepLinkHost());
        assertEquals("77", Utils.getOfferId());
    }

    @Test
    public void theStoreAnswersUnpaid() {
        launch();
        // Short product names are prefixed with the package name, so p1 reaches the store as
        // com.evvelio.realvegas.p1.
        Billing.init("p1,p2");
        idle();
        Billing.startPurchase("p1", 9);
        assertEquals(Collections.singletonList("gg.native.callback(9, false)"), script());
        // p3 was not given to init, so it is answered false without starting any billing flow;
        // only p1's flow appears in the log.
        Billing.startPurchase("p3", 10);
        assertEquals("gg.native.callback(10, false)", lastScript());
        assertEquals(Collections.singletonList("billing flow for com.evvelio.realvegas.p1: unpaid"), logs("Billing"));
    }

    @Test
    public void aPaidPurchaseIsConsumedAnsweredAndValidated() throws Exception {
        launch();
        Billing.init("p1");
        idle();
        Field callbackId = Billing.class.getDeclaredField("purchaseCallbackId");
        Field listener = Billing.class.getDeclaredField("purchasesUpdatedListener");
        callbackId.setAccessible(true);
        listener.setAccessible(true);
        // Sets the pending callback id by reflection, then calls the store's listener directly
        // with an OK paid purchase, as the store would after a real flow.
        callbackId.set(Billing.instance, 11);
        Purchase paid = new Purchase("{\"productId\":\"com.evvelio.realvegas.p1\",\"purchaseToken\":\"t1\"}", "signature");
        ((PurchasesUpdatedListener) listener.get(Billing.instance)).onPurchasesUpdated(
                new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(paid));

        // The paid purchase answers true and is consumed by its token t1.
        assertEquals(Collections.singletonList("gg.native.callback(11, true)"), script());
        assertTrue(logs("Billing").contains("consume t1"));
        // There is no validation server here, so the request fails.
        assertTrue(waitFor(30, () -> logs("FirebaseAnalytics").contains("event purchase_validation_failed2 {}")));
    }
}
