/*
 * Stand-in for the Facebook SDK's entry point (sign-in and app-events service, not rebuilt):
 * initializing only logs under the tag Facebook.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.d("Facebook", "sdkInitialize");
    }
}
