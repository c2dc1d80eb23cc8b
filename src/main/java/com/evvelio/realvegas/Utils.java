/*
 * Static helpers that connect the Cocos2d-x JavaScript game layer with Android. The script side
 * calls them to read launch and device state (advertising id, offer id, deep-link parts,
 * connectivity, fixed build flags) and to move progress saved in an old plist in the app's files
 * directory into JSON. It also uses them to open URLs, add a calendar event and open share
 * screens. Almost every method reads the shared AppActivity.instance, so that activity must exist
 * before any call. The share actions start an activity and then post jsCallback to the GL thread,
 * which turns a callback id and argument into a gg.native.callback(...) script string that the
 * bridge evaluates.
 */
package com.evvelio.realvegas;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class Utils {
    /**
     * Shared by all the static methods below, so every log line carries the same "Utils" tag.
     */
    private static Log log = new Log("Utils");

    /**
     * Starts false and is only ever set to true, by setGameInitialized; nothing in this class
     * resets it.
     */
    static boolean gameInitialized = false;
    static void setGameInitialized() {
        gameInitialized = true;
    }
    /**
     * Stays null until something outside this class assigns it; the getter turns null into "" so
     * the script side always gets a string.
     */
    static String advertisingId = null;
    static String getAdvertisingId() {
        if (advertisingId == null) {
            return "";
        }
        return advertisingId;
    }
    /**
     * Wall-clock epoch milliseconds as a decimal string, for example 1234 ms gives "1234".
     */
    static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }
    static boolean getIsDebug() {
        return false;
    }
    static String getVersion() {
        return "70";
    }
    /**
     * Each deep-link getter below follows the same pattern: read a field of the activity and
     * return "" in place of null.
     */
    static String getOfferId() {
        log.method();
        if (AppActivity.instance.offerId != null) {
            return AppActivity.instance.offerId;
        }
        return "";
    }
    static String getDeepLinkHost() {
        log.method();
        if (AppActivity.instance.deepLinkHost != null) {
            return AppActivity.instance.deepLinkHost;
        }
        return "";
    }
    static String getDeepLinkQuery() {
        log.method();
        if (AppActivity.instance.deepLinkQuery != null) {
            return AppActivity.instance.deepLinkQuery;
        }
        return "";
    }
    static boolean getGDPREnabled() {
        log.method();
        return true;
    }
    /**
     * Returns false when there is no ConnectivityManager or no active network. A network that is
     * only connecting still counts as connected.
     */
    static boolean getIsConnected() {
        log.method();
        ConnectivityManager cm = (ConnectivityManager) AppActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null) {
            return false;
        }
        boolean isConnected = network.isConnectedOrConnecting();
        log.d("isConnected: " + isConnected);
        return isConnected;
    }
    /**
     * Looks only at the top-level entries of the files directory, not inside subdirectories, and
     * needs an exact, case-sensitive name match. It returns null when listFiles yields null or
     * nothing matches.
     */
    private static File findDefaultsPlist() {
        File[] files = AppActivity.instance.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                log.d("file: " + name);
                if (name.equals(".Defaults.plist")) {
                    return file;
                }
            }
        }
        return null;
    }
    /**
     * Returns the old progress as a JSON string, or "" on any failure. The steps are: find the
     * plist, load it, take the "slots" dictionary, require the welcome bonus flag, then copy each
     * known key that is present.
     */
    static String getOldLocalProgress() {
        log.method();
        try {
            File defaultsFile = findDefaultsPlist();
            if (defaultsFile == null) {
                // Throwing a plain Exception sends control to the last catch, which logs at debug
                // level and returns "".
                throw new Exception("file not found");
            }
            Map<String, Object> defaults = Plist.load(defaultsFile);
            if (!defaults.containsKey("slots")) {
                throw new Exception("no slots key");
            }
            // Unchecked cast; a "slots" value that is not a map throws ClassCastException, which
            // the general catch turns into "".
            Map slots = (Map) defaults.get("slots");
            // The flag counts as set only when it is stored as the string "YES". A missing key or
            // any other value stops the migration.
            Boolean welcomeBonusAwarded = false;
            if (slots.containsKey("welcomeBonusAwarded")) {
                String welcomeBonusAwardedString = (String)slots.get("welcomeBonusAwarded");
                welcomeBonusAwarded = welcomeBonusAwardedString.equals("YES");
            }
            log.d("welcomeBonusAwarded: " + welcomeBonusAwarded);
            if (!welcomeBonusAwarded) {
                throw new Exception("welcomeBonusAwarded is false");
            }
            // Each key is copied only when present, so absent keys are simply left out of the
            // JSON. Counts are cast to Integer and timestamps to Double; a value of another stored
            // type throws and drops the whole result to "".
            JsonObject result = new JsonObject();

            if (slots.containsKey("cash")) {
                Integer cash = (Integer)slots.get("cash");
                log.d("cash: " + cash);
                result.addProperty("cash", cash);
            }
            if (slots.containsKey("xp")) {
                Integer xp = (Integer)slots.get("xp");
                log.d("xp: " + xp);
                result.addProperty("xp", xp);
            }
            if (slots.containsKey("firstLaunchTimestamp")) {
                Double firstLaunchTimestamp = (Double)slots.get("firstLaunchTimestamp");
                log.d("firstLaunchTimestamp: " + firstLaunchTimestamp);
                result.addProperty("firstLaunchTimestamp", firstLaunchTimestamp);
            }
            if (slots.containsKey("dailyBonus")) {
                Integer dailyBonus = (Integer)slots.get("dailyBonus");
                log.d("dailyBonus: " + dailyBonus);
                result.addProperty("dailyBonus", dailyBonus);
            }
            if (slots.containsKey("dailyWheelTimestamp")) {
                Double dailyWheelTimestamp = (Double)slots.get("dailyWheelTimestamp");
                log.d("dailyWheelTimestamp: " + dailyWheelTimestamp);
                result.addProperty("dailyWheelTimestamp", dailyWheelTimestamp);
            }
            if (slots.containsKey("hourlyBonusTimestamp")) {
                Double hourlyBonusTimestamp = (Double)slots.get("hourlyBonusTimestamp");
                log.d("hourlyBonusTimestamp: " + hourlyBonusTimestamp);
                result.addProperty("hourlyBonusTimestamp", hourlyBonusTimestamp);
            }
            if (slots.containsKey("ratePopupResult")) {
                Integer ratePopupResult = (Integer)slots.get("ratePopupResult");
                log.d("ratePopupResult: " + ratePopupResult);
                result.addProperty("ratePopupResult", ratePopupResult);
            }
            if (slots.containsKey("totalPurchases")) {
                Integer totalPurchases = (Integer)slots.get("totalPurchases");
                log.d("totalPurchases: " + totalPurchases);
                result.addProperty("totalPurchases", totalPurchases);
            }
            if (slots.containsKey("totalPurchasePrice")) {
                Integer totalPurchasePrice = (Integer)slots.get("totalPurchasePrice");
                log.d("totalPurchasePrice: " + totalPurchasePrice);
                result.addProperty("totalPurchasePrice", totalPurchasePrice);
            }
            if (slots.containsKey("lastPurchasePrice")) {
                Integer lastPurchasePrice = (Integer)slots.get("lastPurchasePrice");
                log.d("lastPurchasePrice: " + lastPurchasePrice);
                result.addProperty("lastPurchasePrice", lastPurchasePrice);
            }
            if (slots.containsKey("lastPurchaseTimestamp")) {
                Double lastPurchaseTimestamp = (Double)slots.get("lastPurchaseTimestamp");
                log.d("lastPurchaseTimestamp: " + lastPurchaseTimestamp);
                result.addProperty("lastPurchaseTimestamp", lastPurchaseTimestamp);
            }
            if (slots.containsKey("totalSessions")) {
                Integer totalSessions = (Integer)slots.get("totalSessions");
                log.d("totalSessions: " + totalSessions);
                result.addProperty("totalSessions", totalSessions);
            }
            // For example, a slots dictionary holding only cash 500 and xp 20 gives
            // {"cash":500,"xp":20}.
            return new Gson().toJson(result);
        } catch (XmlParseException e) {
            log.e("XmlParseException: " + e.toString());
        } catch (IOException e) {
            log.e("IOException: " + e.toString());
        } catch (Exception e) {
            log.d("Exception: " + e.toString());
        }
        return "";
    }
    /**
     * Builds an ACTION_VIEW intent from the string and starts it through the wrapper on the
     * caller's thread.
     */
    static void openUrl(String urlString) {
        log.method();
        log.d("urlString: " + urlString);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        safedkStartActivity(AppActivity.instance, intent);
    }
    static void addCalendarEvent() {
        log.method();
        // The activity's calendar flow is posted to the UI thread rather than run on the calling
        // thread.
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.instance.startAddCalendarEvent();
            }
        });
    }
    static boolean shareViralTextSupported() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")).resolveActivity(AppActivity.instance.getPackageManager()) != null;
    }
    /**
     * The callback reports true as soon as the SMS screen is launched, whether or not the user
     * sends anything, and false when no app takes SMS. It goes through runOnGLThread so the
     * script runs on the engine's thread.
     */
    static void shareViralTextPressed(final int callbackId) {
        log.method();
        // The "sms:" URI has no recipient, so only the message body is filled in, through the
        // sms_body extra.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        final String text = "Hey! I really enjoy playing slots at Real Vegas Slots! Come spin and win with me! It’s so much fun and totally FREE! Click here to download: https://app.example/download";
        intent.putExtra("sms_body", text);
        final boolean supported = shareViralTextSupported();
        if (supported) {
            safedkStartActivity(AppActivity.instance, intent);
        }

        AppActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                jsCallback(callbackId, supported);
            }
        });
    }
    static boolean shareViralWhatsappSupported() {
        // The app counts as installed when getPackageInfo succeeds; NameNotFoundException means it
        // is absent.
        final PackageManager pm = AppActivity.instance.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    static void shareViralWhatsappPressed(final int callbackId) {
        log.method();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // setPackage limits the send to the one named package. The chooser reuses the message text
        // as its title.
        sendIntent.setPackage("com.whatsapp");
        final String text = "Hey! I really enjoy playing slots at Real Vegas Slots! Come spin and win with me! It’s so much fun and totally FREE! Click here to download: https://app.example/download";
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        safedkStartActivity(AppActivity.instance, Intent.createChooser(sendIntent,text));

        // As with SMS, true is reported right after the chooser opens, not after a share
        // completes.
        AppActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                jsCallback(callbackId, true);
            }
        });
    }
    static boolean shareViralMailSupported() {
        return true;
    }
    static void shareViralMailPressed(final int callbackId) {
        log.method();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Real Vegas Slots - TOP FREE casino slot games!");
        final String text = "Hey! Come play the best slots with me at Real Vegas Slots. It’s such an addicting game with so much fun! \n" +
                " Weekly updates and loads of new feature games makes it more interesting and enjoyable! \n" +
                " It’s totally FREE and gives you 1,0000,000 welcome bonus! Let’s go get spinning! Cheers and enjoy! \n" +
                " Click here to download: https://app.example/download";
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The message/rfc822 type narrows the chooser to apps that handle mail.
        intent.setType("message/rfc822");
        safedkStartActivity(AppActivity.instance, Intent.createChooser(intent, "Choose an application to send your mail with"));

        // Same immediate true callback on the GL thread as the other share actions.
        AppActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                jsCallback(callbackId, true);
            }
        });
    }
    static void log(String message) {
        log.d(message);
    }
    /**
     * Every callback path ends here; the string is evaluated by the Cocos2d-x bridge as script.
     */
    static void jsCall(final String code) {
        Cocos2dxJavascriptJavaBridge.evalString(code);
    }
    /**
     * The overloads differ only in how the argument is written into the call. For example, id 4
     * with no argument gives "gg.native.callback(4)".
     */
    static void jsCallback(int callbackId) {
        jsCall("gg.native.callback(" + callbackId + ")");
    }
    static void jsCallback(int callbackId, int arg1) {
        jsCall("gg.native.callback(" + callbackId + ", " + arg1 + ")");
    }
    /**
     * String concatenation writes the boolean as a script literal, for example (7, true) gives
     * "gg.native.callback(7, true)".
     */
    static void jsCallback(int callbackId, boolean arg1) {
        jsCall("gg.native.callback(" + callbackId + ", " + arg1 + ")");
    }
    /**
     * The argument is placed between single quotes with each backslash and single quote escaped,
     * so the script reads back the given string, for example (3, "ok") gives
     * "gg.native.callback(3, 'ok')".
     */
    static void jsCallback(int callbackId, String arg1) {
        jsCall("gg.native.callback(" + callbackId + ", '" + arg1.replace("\\", "\\\\").replace("'", "\\'") + "')");
    }
    /**
     * Same quoting as the string overload, plus a trailing true argument, for example (5, "{}")
     * gives "gg.native.callback(5, '{}', true)".
     */
    static void jsCallbackJson(int callbackId, String json) {
        jsCall("gg.native.callback(" + callbackId + ", '" + json.replace("\\", "\\\\").replace("'", "\\'") + "', true)");
    }
    // SafeDK wrapper: logs the call and skips a null intent
    public static void safedkStartActivity(AppActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/evvelio/realvegas/AppActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
