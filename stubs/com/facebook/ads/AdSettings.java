/*
 * Stand-in for Facebook Audience Network's ad settings (ads SDK, not rebuilt): keeps the data
 * processing options it is given.
 */
package com.facebook.ads;

public class AdSettings {
    static String[] dataProcessingOptions = new String[] {};

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }
}
