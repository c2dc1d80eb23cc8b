/*
 * Stand-in for a MAX error (AppLovin MAX ads SDK, not rebuilt); the placeholder ads never fail.
 */
package com.applovin.mediation;

public class MaxError {
}
