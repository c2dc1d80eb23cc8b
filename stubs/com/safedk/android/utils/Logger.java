/*
 * Stand-in for SafeDK's logger (ad-safety SDK, not rebuilt): logs under the tag SafeDK.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
