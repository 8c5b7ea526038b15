package com.ad.display;

import android.app.Activity;

public class AdSdk
{
	static final LogLevel logLevel = LogLevel.WARN;
	
	public static EventRelay listener;
	
	public static void setListener(EventRelay spy) {
		listener = spy;
	}

	public static void showInterstitial(Activity activity, ReadyCallback onReady, boolean isMovieTag, boolean isLastTag) {
		showInterstitialWithOptions(activity, onReady, false, true, isMovieTag, isLastTag, false);
	}
	
	public static boolean isAdAvailable(Activity activity) {
		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullのため、処理を中断しました。", LogLevel.ERROR);
			return false;
		}
		return InterstitialController.isAdShowing(activity);
	}
	
	public static void showInterstitialWithOptions(final Activity activity, final ReadyCallback onReady, final boolean withMovie, final boolean withButton, final boolean withCountDown, final boolean checkTags, final boolean checkNetwork) {
		InterstitialController.showInterstitial(activity, onReady, withMovie, withButton, withCountDown, checkTags, checkNetwork);
	}

}
