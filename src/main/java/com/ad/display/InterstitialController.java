/*
 * Decides whether to show an interstitial ad and hands control back to the host when none is
 * shown. showInterstitial checks the SDK level and free storage, then passes a configured
 * ShowDecider to showWithCallback. showWithCallback registers it as the single pending callback
 * and starts LoadSettingsTask, which loads settings in the background and reports success to the
 * callback on the UI thread. ShowDecider then checks the locale, config, launch count, frequency,
 * daily cap, time windows and weekday, and shows a movie/full-screen or dialog ad. Otherwise
 * navigateAfterAd either opens a stored result activity or calls closeListener.
 */
package com.ad.display;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Surface;

import java.util.Calendar;
import java.util.Locale;

class InterstitialController {
	/**
	 * Called with the activity by navigateAfterAd and by the early exits in showInterstitial;
	 * showInterstitial replaces it on each call.
	 */
	static ReadyCallback closeListener = null;
	/**
	 * Shared by every LoadSettingsTask so that a second settings load is refused while one is
	 * still marked StartThread.
	 */
	private static ThreadState adState = ThreadState.UnKnown;
	static boolean adLoaded = false;

	/**
	 * Only one callback may be pending: registerCallback refuses a second one until notifyListener
	 * or a fresh-launch reset clears it.
	 */
	private static ResultCallback callback = null;
	/**
	 * Returns true only when the slot was empty; on false the caller's callback is not stored and
	 * will not be notified.
	 */
	private static boolean registerCallback(
										ResultCallback parentCallback) {
		if (callback == null) {
			AdCacheUtil.logMessage("CallBackの登録:Success.", LogLevel.DEBUG);
			callback = parentCallback;
			return true;
		} else {
			AdCacheUtil.logMessage("CallBackの登録:Failed.", LogLevel.DEBUG);
		}
		return false;
	}

	static void releaseCallback() {
		clearCallback();
	}

	private static void clearCallback() {
		if (callback != null) {
			callback = null;
			AdCacheUtil.logMessage("CallBackの削除:Success.", LogLevel.DEBUG);
		}
	}

	/**
	 * Removes the overlay fragment if attached and restores the orientation saved by
	 * lockOrientation. Then it either starts the activity class stored under
	 * resultActivityClassKey or, when none is stored, calls closeListener on the UI thread.
	 */
	static void navigateAfterAd(final Activity activity) {
		AdCacheUtil.logMessage("遷移先Activityがあれば遷移", LogLevel.DEBUG);
		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullの為中断しました。", LogLevel.ERROR);
			return;
		}
		AdOverlayFragment interstitialFragment =
						AdOverlayFragment.getInstance(activity, false);
		if (interstitialFragment != null) {
			if (interstitialFragment.isAdded()) {
				AdOverlayFragment.removeFragment(activity);
			}
		}
		// Passing false restores the value in activityRequestedOrientationKey rather than
		// computing a new lock.
		lockOrientation(activity, false);
		final String className =
						AdCacheUtil.getStringPref(
										activity, "resultActivityClassKey");
		if (className.length() > 0) {
			AdCacheUtil.logMessage("activityの遷移を実行します。", LogLevel.INFO);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						Class<?> targetActivity = null;
						try {
							// A class name that cannot be loaded leaves targetActivity null, so
							// nothing is started and the failure is only logged.
							targetActivity = Class.forName(className);
						} catch (ClassNotFoundException e) {
							AdCacheUtil.logDebug("Exception:" + e);
						}
						if (targetActivity != null) {
							final Intent intent =
											new Intent(activity, targetActivity);
							activity.startActivity(intent);
						}
					}
					// The stored name is cleared whether or not the activity started, so a later
					// call falls through to closeListener.
					AdCacheUtil.putStringPref(
									activity, "resultActivityClassKey", "");
				}
			});
		} else {
			AdCacheUtil.logMessage("callBackを実行します。", LogLevel.INFO);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						if (closeListener != null) {
							closeListener.onReady(activity);
						}
					}
				}
			});
		}
	}

	/**
	 * Returns a Configuration.ORIENTATION_* value, or 0 for a null activity, and also stores the
	 * result under activityOrientation as a side effect.
	 */
	static int getOrientation(Activity activity, boolean isAdaptationSetting) {
		if (activity == null) {
			AdCacheUtil.logMessage("Activityがnullです", LogLevel.ERROR);
			return 0;
		}
		int activityOrientation =
						activity.getResources().getConfiguration().orientation;
		// With adaptation on, a rotation setting of LANDSCAPE or PORTRAIT overrides the real
		// configuration; any other value keeps it.
		if (isAdaptationSetting) {
			if ("LANDSCAPE".equals(AdConfig.rotation)) {
				activityOrientation = Configuration.ORIENTATION_LANDSCAPE;
			} else if ("PORTRAIT".equals(AdConfig.rotation)) {
				activityOrientation = Configuration.ORIENTATION_PORTRAIT;
			}
		}
		AdCacheUtil.putIntPref(
						activity, "activityOrientation", activityOrientation);
		AdCacheUtil.logDebug("activityOrientation = " + activityOrientation);
		return activityOrientation;
	}

	/**
	 * true saves the current requested orientation and locks the screen to its present direction;
	 * false restores the saved value.
	 */
	static void lockOrientation(
									final Activity activity, boolean orientation) {
		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
			return;
		}
		if (orientation) {
			int activityOrientation;
			int currentOrientation = getOrientation(activity, false);
			int displayRotation =
							activity.getWindowManager().
											getDefaultDisplay().getRotation();
			// Rotations of 180 or 270 degrees select the reverse variant, e.g. landscape at
			// ROTATION_270 locks to SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
			boolean isPort = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
							&& (displayRotation == Surface.ROTATION_180 ||
							displayRotation == Surface.ROTATION_270);
			if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (isPort) {
					activityOrientation =
									ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				} else {
					activityOrientation =
									ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
			} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				if (isPort) {
					activityOrientation =
									ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				} else {
					activityOrientation =
									ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
			} else {
				// other configuration values are passed through unchanged
				activityOrientation = currentOrientation;
			}
			// The previous request is saved before it is overwritten, so the unlock branch can put
			// it back.
			AdCacheUtil.putIntPref(activity, "activityRequestedOrientationKey",
										activity.getRequestedOrientation());
			activity.setRequestedOrientation(activityOrientation);
		} else {
			activity.setRequestedOrientation(
										AdCacheUtil.getIntPref(
														activity,
														"activityRequestedOrientationKey"));
		}
	}

	/**
	 * Early exits still call the listener on the UI thread, so the host always regains control
	 * even when no ad can be shown.
	 */
	static void showInterstitial(final Activity activity,
										ReadyCallback listener,
										boolean skipCountingFlag,
										boolean showingFlag,
										boolean enableVideoFlag,
										boolean enableFullFlag,
										boolean enableDialogFlag) {
		AdCacheUtil.logMessage("showInterstitialWithSimpleCallBack()", LogLevel.DEBUG);
		InterstitialManager.noAdFlag = false;
		closeListener = null;
		closeListener = listener;
		// A stale result activity from an earlier show would otherwise be opened by
		// navigateAfterAd instead of calling the listener.
		AdCacheUtil.putStringPref(activity, "resultActivityClassKey", "");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AdCacheUtil.logMessage(
							"AndroidSDKのバージョンが対応外のため広告表示を終了しました。",
							LogLevel.INFO);
			if (closeListener != null && activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeListener.onReady(activity);
					}
				});
			}
			return;
		}
		// Bytes are integer-divided into whole megabytes, e.g. 4,500,000 bytes gives 4, which is
		// below 5 and aborts the show.
		long storageSize =
						AdCacheUtil.getAvailableDiskBytes() / 1048576L;
		if (storageSize < 5L) {
			AdCacheUtil.logMessage(
							"内部メモリーの総容量:" + storageSize +
											"MByte。 容量不足のため広告表示を終了しました。",
											LogLevel.WARN);
			if (closeListener != null && activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeListener.onReady(activity);
					}
				});
			}
			return;
		}
		// The flags are copied into the decider, which reads them later in onResult once settings
		// have loaded.
		ShowDecider decider = new ShowDecider();
		decider.skipCounting = skipCountingFlag;
		decider.loading = showingFlag;
		decider.movieEnabled = enableVideoFlag;
		decider.fullScreenEnabled = enableFullFlag;
		decider.dialogEnabled = enableDialogFlag;
		InterstitialController.showWithCallback(activity, decider);
	}

	/**
	 * Returns true only when the callback was registered and the settings load was started; a null
	 * callback or an occupied slot returns false.
	 */
	static boolean showWithCallback(
								Activity activity, ResultCallback parentCallback) {
		int activityHashCode =
						activity.getApplicationInfo().hashCode();
		// A hash that differs from the stored one is handled as a new app launch. It clears all
		// pending callbacks, increments the launch counter and records a baseline requested
		// orientation.
		if (activityHashCode != AdCacheUtil.getIntPref(activity, "firstExecKey")) {
			AdCacheUtil.logMessage("アプリの初期起動処理", LogLevel.DEBUG);
			InterstitialController.clearCallback();
			AdDialogManager.unregisterCallback();
			InterstitialManager.unregisterCallback();
			// The launch count persists across runs; the first detected launch yields 1 when
			// nothing has been stored yet.
			AdConfig.counter =
							AdCacheUtil.getIntPref(activity, "execCount") + 1;
			AdCacheUtil.logMessage(
							"アプリの起動回数：" + AdConfig.counter, LogLevel.INFO);
			AdCacheUtil.putIntPref(
											activity, "execCount", AdConfig.counter);
			AdCacheUtil.putIntPref(
											activity, "firstExecKey", activityHashCode);
			AdCacheUtil.putIntPref(activity, "activityRequestedOrientationKey",
										activity.getRequestedOrientation());
		}
		boolean result = false;
		if (parentCallback != null) {
			result = registerCallback(parentCallback);
		}
		if (result) {
			new InterstitialController().new LoadSettingsTask().execute(activity);
		}
		return result;
	}

	static boolean isAdShowing(Activity activity) {
		if (InterstitialManager.isAdShowing(activity)) {
			AdCacheUtil.logMessage("動画・フルスクリーン広告を表示中です。",
							LogLevel.INFO);
			return true;
		}

		if (AdDialogManager.isDialogShowing()) {
			AdCacheUtil.logMessage("Dialog広告を表示中です。",
							LogLevel.INFO);
			return true;
		}
		return false;
	}

	/**
	 * Runs the settings load off the UI thread and delivers the outcome to the registered callback
	 * in onPostExecute.
	 */
	private class LoadSettingsTask extends AsyncTask<Activity, Integer, Activity> {
		Boolean success = false;

		protected Activity doInBackground(Activity... activitys) {
			AdCacheUtil.logMessage("メタデータ読み込み関連処理:Start.", LogLevel.DEBUG);
			Activity activity = AdCacheUtil.toActivity(activitys[0]);
			// A concurrent run returns null, so notifyListener skips onResult but still releases
			// the callback.
			if (adState == ThreadState.StartThread) {
				AdCacheUtil.logMessage(
								"多重起動防止のため、設定ファイル読み込み処理を中断しました。", LogLevel.WARN);
				return null;
			}
			adState = ThreadState.StartThread;
			boolean isGczLoaded = false;
			try {
				isGczLoaded = AdSettingsLoader.loadSettings(activity);
			} catch (VerifyError e) {
				// treated as a failed load
			}
			if (!isGczLoaded) {
				AdCacheUtil.logMessage("設定データの読み込みに失敗しました。", LogLevel.WARN);
				success = false;
			} else {
				success = true;
			}
			// An ErrorThread state set elsewhere is kept, not overwritten with EndThread.
			if (adState != ThreadState.ErrorThread) {
				adState = ThreadState.EndThread;
			}
			AdCacheUtil.logMessage("メタデータ読み込み関連処理:End.", LogLevel.DEBUG);
			return activity;
		}

		protected void onPostExecute(Activity activity) {
			notifyListener(activity);
		}

		/**
		 * The callback is released in every case, so a later showWithCallback can register again.
		 */
		protected void notifyListener(Activity activity) {
			if (activity != null) {
				if (callback != null) {
					callback.onResult(activity, success);
				}
			}
			InterstitialController.releaseCallback();
		}
	}

	/**
	 * True while a result activity class name is stored.
	 */
	static boolean hasResultActivity(Activity activity) {
		String str = AdCacheUtil.getStringPref(activity, "resultActivityClassKey");
		return (str.length() > 0);
	}

	/**
	 * Applies the display rules once the settings load finishes. Each failed check only clears
	 * canShowGz, so every rule is evaluated and logged before the final choice.
	 */
	static class ShowDecider implements ResultCallback {
		boolean skipCounting = false;
		boolean movieEnabled = false;
		boolean fullScreenEnabled = false;
		boolean dialogEnabled = false;
		boolean loading = false;

		@Override
		public void onResult(Activity activity, Object returnFlag) {
			// returnFlag is the settings-load success flag; a null or false value skips all checks
			// and goes straight to navigateAfterAd.
			Boolean isShowAd = AdCacheUtil.asBoolean(returnFlag);
			String locale = Locale.getDefault().toString();
			if (activity == null) {
				AdCacheUtil.logMessage("activityがnullのため中断しました。D", LogLevel.ERROR);
				return;
			}
			if (isShowAd != null && isShowAd) {
				// Only ja_JP or ja default locales reach the display rules; every other locale
				// returns control without an ad.
				if (!"ja_JP".equals(locale) && !"ja".equals(locale)) {
					InterstitialController.navigateAfterAd(activity);
				} else if (AdConfig.settingsLoaded == true && AdConfig.enabled == false) {
					AdCacheUtil.logMessage("設定データが有効ではない、もしくは表示が有効ではないため表示を中断しました。", LogLevel.WARN);
					InterstitialController.navigateAfterAd(activity);
				} else {
					boolean canShowGz = false;
					AdCacheUtil.logMessage("配信有効判定", LogLevel.DEBUG);
					AdCacheUtil.logMessage(
									"available = " + Boolean.toString(AdConfig.settingsLoaded), LogLevel.INFO);
					AdCacheUtil.logMessage(
									"enabled = " + Boolean.toString(AdConfig.enabled), LogLevel.INFO);
					AdCacheUtil.logMessage("loading = " + loading, LogLevel.INFO);
					if (AdConfig.settingsLoaded == true && AdConfig.enabled == true) {
						canShowGz = true;
					}
					AdCacheUtil.logMessage("一時停止Ver.判定開始", LogLevel.DEBUG);
					if (AdConfig.pauseAppVersion != null) {
						String currentAppVersion = AdCacheUtil.getAppVersionName(activity);
						if (currentAppVersion.equals(AdConfig.pauseAppVersion)) {
							AdCacheUtil.logMessage("一時停止Ver.のため表示を中断しました。", LogLevel.INFO);
							canShowGz = false;
						}
					}
					if (!skipCounting) {
						AdCacheUtil.logMessage("起動回数判定開始", LogLevel.DEBUG);
						// A counter of 0 skips the check; e.g. counter 2 with minExecCount 3
						// blocks the ad.
						if (AdConfig.counter != 0) {
							if (AdConfig.counter < AdConfig.minExecCount) {
								AdCacheUtil.logMessage("起動回数判定制限のため表示を中断しました。", LogLevel.INFO);
								canShowGz = false;
							}
						}
						AdCacheUtil.logMessage("フリクエンシー判定開始", LogLevel.DEBUG);
						// A random whole number from 0 to 9999 passes only when divisible by freq,
						// e.g. freq 3 lets about one call in three through.
						if (AdConfig.freq != 0) {
							double random = Math.floor(Math.random() * 10000.0d);
							if (random % ((double) AdConfig.freq) != 0.0d) {
								AdCacheUtil.logMessage("フリクエンシー制限のため表示を中断しました。", LogLevel.INFO);
								canShowGz = false;
							}
						}
						AdCacheUtil.logMessage("表示回数判定開始", LogLevel.DEBUG);
						// A maxCount of 0 means no daily cap.
						if (AdConfig.maxCount != 0) {
							if (AdConfig.showCount >= AdConfig.maxCount) {
								AdCacheUtil.logMessage("一日の表示回数制限のため表示を中断しました。", LogLevel.INFO);
								canShowGz = false;
							}
						}
						AdCacheUtil.logMessage("時間判定開始", LogLevel.DEBUG);
						// The time is built as an HHmm number, e.g. 9:05 becomes "0905" and parses
						// to 905, so it compares directly with the configured window bounds.
						Calendar calendar = Calendar.getInstance();
						// current time as an HHmm number
						String timeNow = "";
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						if (hour < 10) {
							timeNow += "0";
						}
						timeNow += hour;
						int minute = calendar.get(Calendar.MINUTE);
						if (minute < 10) {
							timeNow += "0";
						}
						timeNow += minute;
						boolean isWithin1 = false;
						boolean isWithin2 = false;
						int time = Integer.parseInt(timeNow);
						// An out-of-range first window counts as no restriction, so isWithin1
						// becomes true.
						if (AdConfig.fromTime1 >= 0 && AdConfig.fromTime1 <= 2359 &&
										AdConfig.toTime1 > 0 && AdConfig.toTime1 <= 2359) {
							if (AdConfig.fromTime1 <= time && time <= AdConfig.toTime1) {
								isWithin1 = true;
							}
						} else {
							isWithin1 = true;
						}
						// An out-of-range second window adds nothing, so only the first window
						// then decides.
						if (AdConfig.fromTime2 >= 0 && AdConfig.fromTime2 <= 2359 &&
										AdConfig.toTime2 > 0 && AdConfig.toTime2 <= 2359) {
							if (AdConfig.fromTime2 <= time && time <= AdConfig.toTime2) {
								isWithin2 = true;
							}
						}
						if (!isWithin1 && !isWithin2) {
							AdCacheUtil.logMessage("表示時間帯制限のため表示を中断しました。", LogLevel.INFO);
							canShowGz = false;
						}
						AdCacheUtil.logMessage("曜日判定開始", LogLevel.DEBUG);
						// Each weekday has its own config flag; a false flag for today blocks the
						// ad.
						int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
						switch (dayOfWeek) {
							case Calendar.SUNDAY:
								if (!AdConfig.sundayFlag) {
									AdCacheUtil.logMessage("sundayF:false", LogLevel.DEBUG);
									AdCacheUtil.logMessage("曜日制限のため表示を中断しました。(Sunday)", LogLevel.INFO);
									canShowGz = false;
								}
								break;
							case Calendar.MONDAY:
								if (!AdConfig.mondayFlag) {
									AdCacheUtil.logMessage("mondayF:false", LogLevel.DEBUG);
									AdCacheUtil.logMessage("曜日制限のため表示を中断しました。(Monday)", LogLevel.INFO);
									canShowGz = false;
								}
								break;
							case Calendar.TUESDAY:
								if (!AdConfig.tuesdayFlag) {
									AdCacheUtil.logMessage("tuesdayF:false", LogLevel.DEBUG);
									AdCacheUtil.logMessage("曜日制限のため表示を中断しました。(TuesDay)", LogLevel.INFO);
									canShowGz = false;
								}
								break;
							case Calendar.WEDNESDAY:
								if (!AdConfig.wednesdayFlag) {
									AdCacheUtil.logMessage("wednesdayF:false", LogLevel.DEBUG);
									AdCacheUtil.logMessage("曜日制限のため表示を中断しました。(Wednesday)", LogLevel.INFO);
									canShowGz = false;
								}
								break;
							case Calendar.THURSDAY:
								if (!AdConfig.thursdayFlag) {
									AdCacheUtil.logMessage("thursdayF:false", LogLevel.DEBUG);
									AdCacheUtil.logMessage("曜日制限のため表示を中断しました。(Thursday)", LogLevel.INFO);
									canShowGz = false;
								}
								break;
							case Calendar.FRIDAY:
								if (!AdConfig.fridayFlag) {
									AdCacheUtil.logMessage("fridayF:false", LogLevel.DEBUG);
									AdCacheUtil.logMessage("曜日制限のため表示を中断しました。(Friday)", LogLevel.INFO);
									canShowGz = false;
								}
								break;
							case Calendar.SATURDAY:
								if (!AdConfig.saturdayFlag) {
									AdCacheUtil.logMessage("saturdayF:false", LogLevel.DEBUG);
									AdCacheUtil.logMessage("曜日制限のため表示を中断しました。(Saturday)", LogLevel.INFO);
									canShowGz = false;
								}
								break;
						}
					}
					// At most one ad is shown. Movie or full-screen takes precedence over the
					// dialog, and each needs both the caller's flag and the config flag. When
					// nothing is chosen, the caller gets control back through navigateAfterAd.
					if (canShowGz) {
						// An ad already on screen leaves this call without a show or navigation,
						// so the running ad's close path handles the return.
						if (!isAdShowing(activity)) {
							boolean adMovieFlag = false;
							boolean adFullFlag = false;
							if (movieEnabled && AdConfig.movieEnabled) {
								adMovieFlag = true;
							}
							if (fullScreenEnabled && AdConfig.isFlag) {
								adFullFlag = true;
							}
							if (adMovieFlag || adFullFlag) {
								AdCacheUtil.logMessage("動画・フルスクリーン広告を採用しました. SDK ver.20170116[ movie = " +
												adMovieFlag + ", fullscreen = " + adFullFlag + ". ]", LogLevel.WARN);
								InterstitialManager.showInterstitial(activity, loading, adMovieFlag, adFullFlag, dialogEnabled);
							} else if (dialogEnabled && AdConfig.alertEnabled) {
								AdCacheUtil.logMessage("ダイアログ広告を採用しました. SDK ver.20170116", LogLevel.INFO);
								AdDialogManager.showDialog(activity);
							} else {
								AdCacheUtil.logMessage("広告が採択されませんでした。", LogLevel.INFO);
								InterstitialController.navigateAfterAd(activity);
							}
						} else {
							AdCacheUtil.logMessage("広告を表示中のため、処理を中断しました。", LogLevel.INFO);
						}
					} else {
						InterstitialController.navigateAfterAd(activity);
					}
					// After each decision on this path the settings are reloaded in the background
					// for the next call.
					AdSettingsLoader.loadSettingsAsync(activity, true);
				}
			} else {
				InterstitialController.navigateAfterAd(activity);
			}
		}
	}
}
