/*
 * Stand-in for a MAX error (AppLovin MAX ads SDK, not rebuilt).
 */
package com.applovin.mediation;

public class MaxError {
}
