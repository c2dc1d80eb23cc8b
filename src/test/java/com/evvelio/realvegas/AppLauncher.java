/*
 * The start: launches the app as Android would, from the manifest's launcher intent, takes
 * AppActivity through create, start and resume and lets the main looper run, with Android's log
 * on the console. A deep link may be given: mvn -B test -Dtest=AppLauncher -Ddeeplink=URI, and a
 * deferred one that the Facebook app-link stand-in answers: -Ddeferredlink=URI
 */
package com.evvelio.realvegas;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("deeplink") != null) {
            intent.setData(Uri.parse(System.getProperty("deeplink")));
        }
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("AppActivity running: " + activity + ", deep link host '"
                + Utils.getDeepLinkHost() + "', offer id '" + Utils.getOfferId() + "'");
    }
}
