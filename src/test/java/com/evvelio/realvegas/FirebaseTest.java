/*
 * Jobs 13-19: the script's Firebase calls after the app's launch, and FCM handing tokens and
 * messages to FirebaseMessagingService2.
 */
package com.evvelio.realvegas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Each test starts with the app launched; Firebase is reached only through the static calls the
 * script makes, and the results are read from the script lines and logs.
 */
public class FirebaseTest extends AppTestBase {
    @Before
    public void launchApp() {
        launch();
    }

    /** The node as the script gets it from loadValue. */
    private static String load(String key) {
        // Loads the node under callback id 99, then cuts off the prefix "gg.native.callback(99, '"
        // and the suffix "', true)": "gg.native.callback(99, '5', true)" gives "5".
        Firebase.loadValue(key, 99);
        String answer = lastScript();
        return answer.substring("gg.native.callback(99, '".length(), answer.length() - "', true)".length());
    }

    @Test
    public void typedValuesAreWrittenAndReadBack() {
        Firebase.setValue("t/int", "5", "int", 1);
        Firebase.setValue("t/double", "2.5", "double", 2);
        Firebase.setValue("t/boolean", "1", "boolean", 3);
        Firebase.setValue("t/string", "say \"hi\" a\\b", "string", 4);
        Firebase.setValue("t/array", "[1,\"a\"]", "array", 5);
        Firebase.setValue("t/object", "{\"a\":{\"b\":true}}", "object", 6);
        // Each setValue given a callback id answers it with the id alone, in call order.
        assertEquals(Arrays.asList("gg.native.callback(1)", "gg.native.callback(2)", "gg.native.callback(3)",
                "gg.native.callback(4)", "gg.native.callback(5)", "gg.native.callback(6)"), script());

        assertEquals("5", load("t/int"));
        assertEquals("2.5", load("t/double"));
        // The boolean type does not take "1" as true, so the node reads back false.
        assertEquals("false", load("t/boolean"));
        // The string comes back as JSON inside a single-quoted script string, so each backslash of
        // the JSON text is doubled again: \" becomes \\" and \\ becomes \\\\.
        String said = "gg.native.callback(99, '\"say \\\\\"hi\\\\\" a\\\\\\\\b\"', true)";
        load("t/string");
        assertEquals(said, lastScript());
        assertEquals("[1,\"a\"]", load("t/array"));
        assertEquals("{\"a\":{\"b\":true}}", load("t/object"));

        // Writing with type "undefined" leaves the node reading as "", the same answer a node that
        // was never written gets.
        Firebase.setValue("t/int", "", "undefined");
        // The type "long" is not accepted: the stored string is unchanged and callback 7 is never
        // answered.
        Firebase.setValue("t/string", "x", "long", 7);
        assertEquals("\"\"", load("t/int"));
        load("t/string");
        assertEquals(said, lastScript());
        assertTrue(script().stream().noneMatch(line -> line.startsWith("gg.native.callback(7")));
    }

    @Test
    public void pushUpdateAndServerTimestampWrite() throws Exception {
        Firebase.pushValue("p", "1", "int");
        Firebase.pushValue("p", "2", "int", 8);
        JSONObject pushed = new JSONObject(load("p"));
        // Two pushes add two children under generated keys. Only the push that has a callback id
        // answers, so its answer is the first script line.
        assertEquals(2, pushed.length());
        assertEquals("gg.native.callback(8)", script().get(0));

        Firebase.setValue("u", "{\"a\":1,\"b\":{\"c\":2,\"d\":3},\"e\":4}", "object");
        // A slash path in updateChildren changes only the nested leaf: b/c becomes 20 while b/d
        // and e keep their values.
        Firebase.updateChildren("u", "{\"a\":10,\"b/c\":20}");
        assertEquals(new JSONObject("{\"a\":10,\"b\":{\"c\":20,\"d\":3},\"e\":4}").toString(),
                new JSONObject(load("u")).toString());

        long before = System.currentTimeMillis();
        Firebase.setServerTimestampValue("ts", 9);
        long stored = Long.parseLong(load("ts"));
        // The server timestamp resolves to milliseconds that lie between the times read before and
        // after the call.
        assertTrue(stored >= before && stored <= System.currentTimeMillis());
        assertTrue(script().contains("gg.native.callback(9)"));
    }

    @Test
    public void valueListenerAnswersUntilStopped() {
        Firebase.setValue("live", "1", "int");
        Firebase.startValueListener("live", 20);
        // Starting the listener answers the current value at once, and each later change answers
        // with the same id.
        assertEquals(Collections.singletonList("gg.native.callback(20, '1', true)"), script());

        Firebase.setValue("live", "2", "int");
        assertEquals("gg.native.callback(20, '2', true)", lastScript());

        Firebase.stopValueListener("live");
        Firebase.setValue("live", "3", "int");
        // After stopping, the write of 3 adds no line.
        assertEquals(2, script().size());
    }

    @Test
    public void onDisconnectStoresTheServerTimeUnlessStopped() {
        Firebase.startOnDisconnectListener("presence/a");
        Firebase.startOnDisconnectListener("presence/b");
        Firebase.stopOnDisconnectListener("presence/b");
        // idle lets both registrations and the cancellation take effect before the connection
        // drops.
        idle();
        long before = System.currentTimeMillis();
        FirebaseDatabase.getInstance().goOffline();

        // Going offline makes the database store the server time at presence/a, while the
        // cancelled presence/b stays unwritten.
        assertTrue(Long.parseLong(load("presence/a")) >= before);
        assertEquals("\"\"", load("presence/b"));
    }

    @Test
    public void guestUserIdIsMigratedOrCreatedAndKept() {
        // An id kept in the activity's private preferences is returned and copied into the default
        // preferences.
        AppActivity.instance.getPreferences(Context.MODE_PRIVATE).edit().putString("guestUserId", "old-1").commit();
        assertEquals("old-1", Firebase.getGuestUserId());
        assertEquals("old-1", PreferenceManager.getDefaultSharedPreferences(app).getString("guestUserId", null));

        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        AppActivity.instance.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        long before = System.currentTimeMillis();
        String id = Firebase.getGuestUserId();
        // With both stores empty, a new id is created from millisecond time followed by three
        // digits, the first of them not zero: time 123456 with 482 gives "123456482".
        assertTrue(id.matches("\\d+[1-9]\\d\\d"));
        long timestamp = Long.parseLong(id.substring(0, id.length() - 3));
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
        // The created id is stored, so a second call returns it unchanged.
        assertEquals(id, Firebase.getGuestUserId());
    }

    @Test
    public void analyticsCallsReachFirebaseAnalytics() {
        Firebase.trackEvent("spin");
        Firebase.trackMachineEntered("machine_entered", "{\"journeyMode\":\"a\",\"journey3Mode\":\"c\"}");
        Firebase.trackLevelUp(3);
        Firebase.trackInterstitialAppeared("applovin", "lobby");
        Firebase.trackInterstitialClicked("applovin", "lobby");
        Firebase.trackPurchase("p1", 5, "{\"sceneName\":\"shop\",\"journeyMode\":\"a\"}");
        Firebase.setUserProperty("vip", "1");
        Firebase.setUserId("u1");

        // The log shows how each call maps. machine_entered keeps journeyMode but drops
        // journey3Mode. A purchase becomes in_app_purchase2 with productId, value and sceneName,
        // and drops journeyMode. Interstitial events carry provider and placement.
        assertEquals(Arrays.asList("event spin {}", "event machine_entered {journeyMode=a}", "event level_up {level=3}",
                "event interstitial_appeared {placement=lobby, provider=applovin}",
                "event interstitial_clicked {placement=lobby, provider=applovin}",
                "event in_app_purchase2 {productId=p1, sceneName=shop, value=5}", "user property vip=1", "user id u1"),
                logs("FirebaseAnalytics"));
    }

    @Test
    public void remoteConfigAnswersTheDefaultsAsStrings() throws Exception {
        Firebase.loadRemoteConfig(30);
        String answer = lastScript();
        assertTrue(answer.startsWith("gg.native.callback(30, '"));
        JSONObject config = new JSONObject(answer.substring(answer.indexOf('\'') + 1, answer.lastIndexOf('\'')));
        // The remote config defaults come back as strings, so even numeric values compare as "70"
        // and "1000000".
        assertEquals("70", config.get("version"));
        assertEquals("1000000", config.get("welcome_bonus"));
    }

    @Test
    public void fcmTokenAndMessagesBecomeNotificationsThatOpenTheApp() throws Exception {
        FirebaseMessagingService2 service = Robolectric.setupService(FirebaseMessagingService2.class);
        service.onNewToken("token-1");
        assertEquals("token-1", Firebase.getDeviceToken());
        // With no server the subscription stays in FCM's queue of pending topic operations.
        SharedPreferences pending = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // The subscription to topic main cannot reach a server, so it waits in FCM's pending
        // queue, which is written off the main thread; hence the poll.
        assertTrue(waitFor(5, () -> pending.getString("topic_operation_queue", "").contains("S!main")));

        service.onMessageReceived(message("Hi", "Spin now", null));
        service.onMessageReceived(message("No message", null, null));
        service.onMessageReceived(message(null, "No title", null));
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        // Only a message with both a title and a text becomes a notification; each of the other
        // two lacks one of them.
        assertEquals(1, shown.size());
        assertEquals("reminders", shadowOf(notifications()).getNotification(1).getChannelId());

        service.onMessageReceived(message("Offer", "50% more", "offer-9"));
        Notification offer = shadowOf(notifications()).getNotification(2);
        // A message with an offerId goes to the offers channel, while the plain message went to
        // reminders.
        assertEquals("offers", offer.getChannelId());
        Intent tap = shadowOf(offer.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());

        // Launching with the tapped intent sets the offer id, removes the notification and tracks
        // notification_data_received.
        launch(tap);
        assertEquals("offer-9", Utils.getOfferId());
        assertNull(shadowOf(notifications()).getNotification(2));
        assertTrue(logs("FirebaseAnalytics").contains("event notification_data_received {}"));
    }

    /**
     * Puts only the non-null fields into the data bundle, so a missing field is absent rather than
     * stored as null.
     */
    private static RemoteMessage message(String title, String text, String offerId) {
        Bundle data = new Bundle();
        for (String[] entry : new String[][] {{"title", title}, {"message", text}, {"offerId", offerId}}) {
            if (entry[1] != null) {
                data.putString(entry[0], entry[1]);
            }
        }
        return new RemoteMessage(data);
    }
}
