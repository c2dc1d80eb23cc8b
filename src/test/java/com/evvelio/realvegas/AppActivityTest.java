/*
 * Jobs 1-6: the launch, new intents, the lifecycle and back button to script, the calendar event
 * and touches, each through AppActivity as Android drives it.
 */
package com.evvelio.realvegas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test builds AppActivity through Robolectric's controller from a real intent, then checks
 * the deep-link state Utils keeps, the posted notifications, SDK log lines and the script lines.
 */
public class AppActivityTest extends AppTestBase {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void deepLinkLaunchSetsOfferHostQueryAndStartsTheApp() throws Exception {
        // Notification 1 is posted before a launch that carries no notificationId. The launch
        // removes it anyway, as the next test shows again.
        notify(1);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("realvegas://host/path?o=42&x=1")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable view intent through the package manager checks that the
        // manifest's intent filter sends realvegas links to AppActivity before the activity is
        // launched with that component.
        ResolveInfo target = app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(AppActivity.class.getName(), target.activityInfo.name);
        AppActivity activity = launch(link.setClassName(app, target.activityInfo.name)).get();

        assertEquals("host", Utils.getDeepLinkHost());
        // The query is kept raw, and the offer id is the o parameter: "o=42&x=1" gives "42".
        assertEquals("o=42&x=1", Utils.getDeepLinkQuery());
        assertEquals("42", Utils.getOfferId());
        assertNull(shadowOf(notifications()).getNotification(1));
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(logs("AppsFlyer").contains("start"));
        assertTrue(logs("Facebook").contains("sdkInitialize"));
        assertTrue(logs("AppLovin").contains("initializeSdk"));

        String id = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        // The advertising id is fetched off the main thread, so waitFor polls for up to five
        // seconds until it is no longer empty.
        waitFor(5, () -> !Utils.getAdvertisingId().isEmpty());
        assertEquals(id, Utils.getAdvertisingId());
    }

    @Test
    public void notificationExtrasOverrideTheLinkAndCancelTheirNotification() {
        notify(1);
        notify(2);
        notify(3);
        // The offerId extra wins over the link's o=42. The notificationId extra removes
        // notification 2, and 1 goes as on every launch, while 3 stays.
        launch(launchIntent().setData(Uri.parse("x://promo?o=42")).putExtra("offerId", "7").putExtra("notificationId", 2));

        assertEquals("7", Utils.getOfferId());
        assertNull(shadowOf(notifications()).getNotification(1));
        assertNull(shadowOf(notifications()).getNotification(2));
        assertNotNull(shadowOf(notifications()).getNotification(3));
    }

    @Test
    public void opaqueUriIsIgnoredAndANonRootCopyStartsNothing() {
        // A mailto URI is opaque and has no host or query, so both values stay empty strings.
        AppActivity first = launch(launchIntent().setData(Uri.parse("mailto:x"))).get();
        assertEquals("", Utils.getDeepLinkHost());
        assertEquals("", Utils.getOfferId());

        ActivityController<AppActivity> copy = Robolectric.buildActivity(AppActivity.class,
                launchIntent().setData(Uri.parse("x://other?o=5")));
        // A copy that is not the task root is set up but takes over nothing: AppActivity.instance,
        // the offer id and the single AppsFlyer start are all unchanged.
        shadowOf(copy.get()).setIsTaskRoot(false);
        copy.setup();

        assertSame(first, AppActivity.instance);
        assertEquals("", Utils.getOfferId());
        assertEquals(1, Collections.frequency(logs("AppsFlyer"), "start"));
    }

    @Test
    public void newIntentIsHandledLikeTheLaunch() {
        ActivityController<AppActivity> controller = launch(launchIntent());
        notify(2);
        // A new intent goes through the same link and notification handling as the launch intent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("x://promo?o=9")).putExtra("notificationId", 2));

        assertEquals("promo", Utils.getDeepLinkHost());
        assertEquals("9", Utils.getOfferId());
        assertNull(shadowOf(notifications()).getNotification(2));
    }

    @Test
    public void lifecycleAndBackReachTheScriptOnceTheGameIsInitialized() {
        Utils.setGameInitialized();
        ActivityController<AppActivity> controller = launch(launchIntent());
        AppActivity activity = controller.get();
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        // With the game initialised, an orientation change keeps the same activity and sends the
        // script nothing.
        controller.configurationChange(turned);
        assertSame(activity, controller.get());
        assertEquals(Collections.emptyList(), script());

        // Each lifecycle step maps to one script call, in this order. Back is passed to the script
        // instead of finishing the activity.
        controller.pause().stop().restart().resume();
        controller.get().onBackPressed();

        assertEquals(Arrays.asList("gg.onAppPaused()", "gg.onAppBackgrounded()", "gg.onAppForegrounded()",
                "gg.onAppResumed()", "gg.onBackPressed()"), script());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void nothingReachesTheScriptBeforeTheGameIsInitialized() {
        ActivityController<AppActivity> controller = launch(launchIntent());
        // Before setGameInitialized, the same steps reach the script with nothing, and back still
        // does not finish the activity.
        controller.pause().stop().restart().resume();
        controller.get().onBackPressed();

        assertEquals(Collections.emptyList(), script());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void calendarEventGoesOnOnlyWithPermission() throws Exception {
        AppActivity activity = launch();
        // Without the permission, addCalendarEvent asks for WRITE_EXTERNAL_STORAGE with request
        // code 101.
        Utils.addCalendarEvent();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Drains activities that were already started, so the null check below sees only what the
        // permission results start.
        shadowOf(activity).getNextStartedActivity();

        activity.onRequestPermissionsResult(101, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        // An empty result, as Android gives when the request is interrupted, is treated like a
        // denial: nothing starts and no file is written.
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(calendarFile().exists());

        activity.onRequestPermissionsResult(101, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertCalendarOpened(activity);

        // Once granted, the event is added at once. (One test: FileProvider keeps its first
        // external-storage root for the process.)
        calendarFile().delete();
        // Once the permission is held, addCalendarEvent writes and opens the event with no request
        // in between.
        shadowOf(app).grantPermissions(WRITE);
        Utils.addCalendarEvent();
        assertCalendarOpened(activity);
    }

    @Test
    public void calendarRationaleDialogRequestsOnOk() {
        AppActivity activity = launch();
        // When a rationale should be shown, a dialog comes first, and no request is made until OK
        // is clicked.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        Utils.addCalendarEvent();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void touchesAreReportedBeforeDispatch() {
        AppActivity activity = launch();
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Only the prefix of the SafeDK line is checked, and it must already be there once
        // dispatchTouchEvent returns.
        assertTrue(logs("SafeDK").stream().anyMatch(line -> line.startsWith("activityOnTouch org.coco2dx")));
    }

    private static File calendarFile() {
        // The event file is written to r2/calendar_event.ics under external storage.
        return new File(Environment.getExternalStorageDirectory(), "r2/calendar_event.ics");
    }

    /**
     * Checks that the written file matches the bundled raw resource byte for byte, and that the
     * calendar was opened through the app's FileProvider authority as text/calendar with a read
     * grant, since the receiving app cannot otherwise read that content URI.
     */
    private void assertCalendarOpened(AppActivity activity) throws Exception {
        idle();
        byte[] bundled = app.getResources().openRawResource(R.raw.calendar_event).readAllBytes();
        assertEquals(new String(bundled, "UTF-8"), new String(Files.readAllBytes(calendarFile().toPath()), "UTF-8"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("text/calendar", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.evvelio.realvegas.provider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
