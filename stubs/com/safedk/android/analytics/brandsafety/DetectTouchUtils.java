/*
 * Stand-in for SafeDK's touch detection (ad-safety SDK, not rebuilt): each touch is only logged
 * under the tag SafeDK.
 */
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
        Log.d("SafeDK", "activityOnTouch " + sdkPackage + ": " + event);
    }
}
