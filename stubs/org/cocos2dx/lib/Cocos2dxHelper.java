/*
 * Stand-in for the Cocos2d-x engine's helper (the engine is not rebuilt): runOnGLThread posts the
 * runnable to the main looper, since there is no GL thread here.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
