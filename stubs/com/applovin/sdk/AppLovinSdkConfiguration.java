/*
 * Stand-in for the AppLovin SDK's configuration (ads SDK, not rebuilt); it carries nothing here.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
