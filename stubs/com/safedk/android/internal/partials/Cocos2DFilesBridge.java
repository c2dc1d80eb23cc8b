/*
 * Stand-in for SafeDK's file bridge (ad-safety SDK, not rebuilt): opens the file as it is.
 */
package com.safedk.android.internal.partials;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class Cocos2DFilesBridge {
    public static FileOutputStream fileOutputStreamCtor(String path) throws FileNotFoundException {
        return new FileOutputStream(path);
    }
}
