/*
 * Public entry point that stores a static EventRelay listener and forwards interstitial display
 * and availability requests to InterstitialController, supplying fixed defaults for the short
 * overload.
 */
package com.ad.display;

import android.app.Activity;

public class AdSdk
{
	static final LogLevel logLevel = LogLevel.WARN;
	
	public static EventRelay listener;
	
	public static void setListener(EventRelay relay) {
		listener = relay;
	}

	/**
	 * Fixed defaults: counting not skipped, loading indicator on, dialog off.
	 */
	public static void showInterstitial(Activity activity, ReadyCallback onReady, boolean movieEnabled, boolean fullScreenEnabled) {
		showInterstitialWithOptions(activity, onReady, false, true, movieEnabled, fullScreenEnabled, false);
	}
	
	public static boolean isAdAvailable(Activity activity) {
		// A null activity logs an error and reports false without reaching InterstitialController.
		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullのため、処理を中断しました。", LogLevel.ERROR);
			return false;
		}
		return InterstitialController.isAdShowing(activity);
	}
	
	public static void showInterstitialWithOptions(final Activity activity, final ReadyCallback onReady, final boolean skipCounting, final boolean loadingEnabled, final boolean movieEnabled, final boolean fullScreenEnabled, final boolean dialogEnabled) {
		InterstitialController.showInterstitial(activity, onReady, skipCounting, loadingEnabled, movieEnabled, fullScreenEnabled, dialogEnabled);
	}

}
