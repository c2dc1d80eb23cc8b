/*
 * What the tests share: the app launched as Android launches it, the main looper (which is also
 * the stand-in GL thread) run, and the strings that the game's script got from the engine bridge.
 */
package com.evvelio.realvegas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        Utils.gameInitialized = false;
        // Nor has a new process a Firebase app or the FCM topic store that the app's FCM opens.
        FirebaseApp.clearInstancesForTest();
        Method clearTopicsStore = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches");
        clearTopicsStore.setAccessible(true);
        clearTopicsStore.invoke(null);
    }

    /** The manifest's launcher intent, as Android gives it. */
    Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    ActivityController<AppActivity> launch(Intent intent) {
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    AppActivity launch() {
        return launch(launchIntent()).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper while the app's other threads work, until done holds or the seconds
     * pass; answers done.
     */
    static boolean waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return done.getAsBoolean();
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** What the game's script got, in order. */
    static List<String> script() {
        idle();
        return logs("Cocos2dxJavascriptJavaBridge");
    }

    static String lastScript() {
        List<String> script = script();
        return script.isEmpty() ? null : script.get(script.size() - 1);
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void notify(int id) {
        notifications().notify(id, new Notification.Builder(app, "test").setSmallIcon(R.drawable.ic_notification).build());
    }
}
