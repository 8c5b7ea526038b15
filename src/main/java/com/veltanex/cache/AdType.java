/*
 * Enumerates ad kinds; AdUnit checks for REWARD and INTERSTITIAL by equality.
 */
package com.veltanex.cache;

public enum AdType{
	UNDEFINED,
	REWARD,
	FEED,
	INTERSTITIAL
}
