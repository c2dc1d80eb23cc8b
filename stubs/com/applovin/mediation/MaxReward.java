/*
 * Stand-in for a MAX reward (AppLovin MAX ads SDK, not rebuilt).
 */
package com.applovin.mediation;

public class MaxReward {
}
