/*
 * Stand-in for the Cocos2d-x engine's script bridge (the engine is not rebuilt). There is no
 * script engine to run the string, so it is logged under this class's name: that log is what the
 * game's script gets.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.d("Cocos2dxJavascriptJavaBridge", value);
    }
}
