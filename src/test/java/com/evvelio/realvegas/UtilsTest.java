/*
 * Jobs 8-12: the script helpers in Utils, called after the app's launch as the script calls them.
 */
package com.evvelio.realvegas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Each test drives the static Utils helpers and checks either their return value or what they
 * leave behind: started intents, recorded script calls and the Robolectric shadows.
 */
public class UtilsTest extends AppTestBase {
    @Test
    public void isConnectedFollowsTheActiveNetwork() {
        launch();
        // Robolectric's ConnectivityManager shadow starts with a connected active network, so the
        // helper reports true until that network is cleared.
        assertTrue(Utils.getIsConnected());
        // Clearing the active network info is enough to flip the answer, so the helper depends on
        // the active network's state and not on any cached value.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Utils.getIsConnected());
    }

    @Test
    public void oldLocalProgressNeedsTheFlagAndTheKnownTypes() throws Exception {
        launch();
        // No defaults plist has been written yet at this point, so there is nothing to migrate and
        // the answer is the empty string.
        assertEquals("", Utils.getOldLocalProgress());

        // With the bonus flag set to YES, the integer slots cash (500) and xp (20) come out as the
        // JSON {"cash":500,"xp":20}, and the string slot named other is left out.
        writeDefaults("<key>welcomeBonusAwarded</key><string>YES</string><key>cash</key><integer>500</integer>"
                + "<key>xp</key><integer>20</integer><key>other</key><string>x</string>");
        assertEquals("{\"cash\":500,\"xp\":20}", Utils.getOldLocalProgress());

        // The flag reads NO here, so even an integer cash slot gives an empty answer.
        writeDefaults("<key>welcomeBonusAwarded</key><string>NO</string><key>cash</key><integer>500</integer>");
        assertEquals("", Utils.getOldLocalProgress());

        // Here cash is stored as a string rather than an integer, and with no other slot present
        // the answer is empty too.
        writeDefaults("<key>welcomeBonusAwarded</key><string>YES</string><key>cash</key><string>500</string>");
        assertEquals("", Utils.getOldLocalProgress());
    }

    @Test
    public void openUrlStartsAViewIntent() {
        AppActivity activity = launch();
        Utils.openUrl("https://app.example/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://app.example/news"), intent.getData());
    }

    @Test
    public void sharesStartTheirIntentsAndAnswerWhetherTheyCould() {
        AppActivity activity = launch();
        // No activity answers the sms intent yet, so texting is unsupported; the press then starts
        // nothing and reports false.
        assertFalse(Utils.shareViralTextSupported());
        Utils.shareViralTextPressed(0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ComponentName messages = new ComponentName("com.example.sms", "com.example.sms.Compose");
        IntentFilter smsFilter = new IntentFilter(Intent.ACTION_VIEW);
        smsFilter.addCategory(Intent.CATEGORY_DEFAULT);
        smsFilter.addDataScheme("sms");
        // Registering one activity with a VIEW filter in the default category for the sms scheme
        // is what makes texting count as supported.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messages);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, smsFilter);
        assertTrue(Utils.shareViralTextSupported());
        Utils.shareViralTextPressed(1);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The text goes out as an sms: URI with no recipient, and the message travels in the
        // sms_body extra.
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Click here to download"));

        assertFalse(Utils.shareViralWhatsappSupported());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // WhatsApp counts as supported only once a package named com.whatsapp is installed.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        assertTrue(Utils.shareViralWhatsappSupported());
        Utils.shareViralWhatsappPressed(2);
        Intent whatsappChooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, whatsappChooser.getAction());
        // The chooser wraps the real share intent, which is pinned to the WhatsApp package and
        // carries the text in EXTRA_TEXT.
        Intent send = whatsappChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Click here to download"));

        // Mail is pressed without any supported check beforehand, and it still reports true.
        Utils.shareViralMailPressed(3);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Click here to download"));

        // Each press reports back through the script callback with the id it was given and whether
        // it could share, in the order the presses were made.
        assertEquals(Arrays.asList("gg.native.callback(0, false)", "gg.native.callback(1, true)", "gg.native.callback(2, true)",
                "gg.native.callback(3, true)"), script());
    }

    @Test
    public void callbackFormsAreScriptCalls() {
        // No launch happens in this test, so these callback forms are recorded without an
        // activity.
        Utils.jsCallback(1);
        Utils.jsCallback(2, 5);
        Utils.jsCallback(3, false);
        Utils.jsCallback(4, "s");
        Utils.jsCallbackJson(5, "{}");
        // Numbers and booleans are passed through bare, a string is wrapped in single quotes, and
        // the JSON form adds a trailing true.
        assertEquals(Arrays.asList("gg.native.callback(1)", "gg.native.callback(2, 5)", "gg.native.callback(3, false)",
                "gg.native.callback(4, 's')", "gg.native.callback(5, '{}', true)"), script());
    }

    /**
     * The slots are wrapped in the plist's dict under the key slots and written to .Defaults.plist
     * in the files dir, so each call replaces the previous case.
     */
    private void writeDefaults(String slots) throws Exception {
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>slots</key><dict>"
                + slots + "</dict></dict></plist>";
        Files.write(new File(app.getFilesDir(), ".Defaults.plist").toPath(), plist.getBytes(StandardCharsets.UTF_8));
    }
}
