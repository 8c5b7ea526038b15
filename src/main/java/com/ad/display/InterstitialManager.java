/*
 * Drives the full-screen ad. It checks the overlay fragment and its WebView, gets an HTML cache
 * file in a background task, then loads that file into the WebView. showInterstitial adds the
 * fragment and calls canShowAd, then showAdFlow. showAdFlow registers two callbacks, one for the
 * WebView load result and one for the cache result, checks whether a cache file for the current
 * orientation already exists, and starts a CacheLoader. That loader either reuses the existing
 * file or calls fetchCache, then hands the result to the registered callback on the UI thread and
 * unregisters it. The static cacheState and showState fields guard against overlapping runs, and
 * noAdFlag decides whether a failed run falls back to the dialog ad.
 */
package com.ad.display;

import android.app.Activity;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

/**
 * フルスクリーン用の広告を表示するクラス
 */
class InterstitialManager {

	/**
	 * Read and reset by the cache-result callback when no ad was shown: if true and dialogs are
	 * allowed, the dialog ad is tried instead of navigateAfterAd. deleteCache also clears it.
	 */
	static boolean noAdFlag = false;

	/**
	 * Pending cache-result callback; registerCallback refuses to replace it while set, and
	 * CacheLoader.deliverResult clears it after each run.
	 */
	private static ResultCallback callback = null;

	// キャッシュ取得用の処理状態
	static ThreadState cacheState = ThreadState.UnKnown;

	// 広告表示用の処理状態
	static ThreadState showState = ThreadState.UnKnown;

	/**
	 * コールバックを登録する
	 * 
	 * @param mCallback 登録するコールバック
	 * @return 既にコールバックが登録済みである場合、false
	 */
	static boolean registerCallback(final ResultCallback mCallback) {
		if (InterstitialManager.callback == null) {
			AdCacheUtil.logMessage( "CallBackの登録:Success.", LogLevel.DEBUG);
			callback = mCallback;
			return true;
		}

		AdCacheUtil.logMessage("CallBackの登録:Failed.", LogLevel.DEBUG);
		return false;
	}

	/**
	 * コールバックの登録を解除する
	 */
	static void unregisterCallback() {
		if (callback != null) {
			AdCacheUtil.logMessage("CallBackの削除:Success.", LogLevel.DEBUG);
			callback = null;
			return;
		}
	}
	/**
	 * フルスクリーン広告を表示する
	 * 
	 * @param activity Activity
	 * @param loadingEnabled 読み込み表示を行うかどうか true=表示する
	 * @param movieEnabled 動画配信フラグ
	 * @param isDistributionFlag 配信フラグ
	 * @param isDialog 広告がない場合にダイアログ広告を読み込むかどうか
	 */
	static synchronized void showInterstitial(final Activity activity, final boolean loadingEnabled,
			final boolean movieEnabled,
			final boolean isDistributionFlag,final boolean isDialog) {

		// 前処理

		if (activity == null) {
			AdCacheUtil.logMessage( "activityがnullです。", LogLevel.ERROR);
			return;
		}

		if (InterstitialController.isAdShowing(activity)) {
			// 他広告表示中の場合、処理を中断します。
			AdCacheUtil.logMessage("広告を表示中なので処理を中断しました。", LogLevel.WARN);
			return;
		}

		// The fragment is added before canShowAd, which fails unless the fragment is attached to
		// this same activity.
		AdOverlayFragment.addFragment(activity);

		String logMsg = "広告の準備と表示を開始します。";
		// loadingEnabled only reaches this log message; it is not passed on to showAdFlow.
		logMsg += "(loading = " + loadingEnabled + ")";
		AdCacheUtil.logMessage( logMsg, LogLevel.INFO);

		// When any check fails, navigation continues as if the ad had finished.
		if (InterstitialManager.canShowAd(activity)) {
			InterstitialManager.showAdFlow(activity, movieEnabled, isDistributionFlag,isDialog);
		} else {
			// 広告を表示することができません。
			InterstitialController.navigateAfterAd(activity);
		}
	}

	/**
	 * フルスクリーンの広告表示フロー開始処理
	 * 
	 * @param activity Activity
	 * @param movieEnabled 動画配信フラグ
	 * @param isDistributionFlag 配信フラグ
	 * @param isDialog 広告がない場合にダイアログ広告を読み込むかどうか
	 */
	private static void showAdFlow(final Activity activity, final boolean movieEnabled,
			final boolean isDistributionFlag,final boolean isDialog) {

		AdCacheUtil.logMessage("広告表示", LogLevel.INFO);

		// The gray loading overlay is used only when the config string is exactly "TRUE"; the same
		// test later decides whether to hide it.
		if ("TRUE".equals(AdConfig.showGrayBack)) {
			LoadingDialog.show(activity);
		}

		// WebViewに関するCallbackを登録
		InterstitialWebViewClient.registerCallback(new ResultCallback() {
			@Override
			public void onResult(final Activity activity, final Object result) {
				// Receives the WebView load result; only a true Boolean calls showAd, so the
				// overlay is revealed only after a successful load report.
				Boolean isLoaded = AdCacheUtil.asBoolean(result);
				if (isLoaded != null && isLoaded) {
					AdOverlayFragment.showAd(activity);
				}
			}
		});

		// キャッシュファイル読み込み後に呼び出されるコールバック設定
		InterstitialManager.registerCallback(new ResultCallback() {

			@Override
			public void onResult(final Activity activity, final Object result) {
				// Example outcomes: a failed cache load with noAdFlag true, isDialog true and
				// alertEnabled true leads to AdDialogManager.showDialog; the same failure with
				// noAdFlag false leads to navigateAfterAd; a successful load that showCachedAd
				// displays does nothing further here.
				Boolean isLoaded = AdCacheUtil.asBoolean(result);
				// キャッシュ取得失敗時、または広告を表示できなかった場合に後処理を行う
				boolean notShown;
				if (isLoaded == null || !isLoaded) {
					notShown = true;
				} else {
					notShown = !InterstitialManager.showCachedAd(activity);
				}

				if (notShown) {
					if ("TRUE".equals(AdConfig.showGrayBack)) {
						LoadingDialog.hide(activity);
					}
					if (noAdFlag) {
						noAdFlag = false;
						AdCacheUtil.logMessage("NO_AD です！", LogLevel.INFO);
						if (isDialog && AdConfig.alertEnabled) {
							AdCacheUtil.logMessage("ダイアログ広告を読み込みます。", LogLevel.INFO);
							AdDialogManager.showDialog(activity);
						} else {
							InterstitialController.navigateAfterAd(activity);
						}
					} else {
						InterstitialController.navigateAfterAd(activity);
					}
				}
			}
		});

		// 読み込みタスク開始処理

		int cacheNum = InterstitialController.getOrientation(activity, true);
		// Example: in orientation 1, a non-empty interstitialCache.1.html makes isCached true and
		// the loader skips the network; a non-empty interstitialCache.2.html alone does not count.
		// An exception leaves isCached false, so the cache is fetched.
		boolean isCached = false;
		try {
			if (activity.getFileStreamPath("interstitialCache.1.html").exists()
					&& activity.getFileStreamPath("interstitialCache.1.html").length() > 0
					&& cacheNum == 1) {
				isCached = true;
			}
			if (activity.getFileStreamPath("interstitialCache.2.html").exists()
					&& activity.getFileStreamPath("interstitialCache.2.html").length() > 0
					&& cacheNum == 2) {
				isCached = true;
			}
		} catch (Exception e) {
			AdCacheUtil.logMessage("キャッシュ確認時の例外です:" + e, LogLevel.ERROR);
		}

		InterstitialManager.loadCacheAsync(activity, movieEnabled, isDistributionFlag, isCached);
	}

	/**
	 * キャッシュデータの取得を非同期で行います。
	 * 
	 * @param activity Activity
	 * @param movieEnabled 動画配信フラグ
	 * @param isDistributionFlag 配信フラグ
	 * @param isCached キャッシュが既にあるかどうか
	 */
	static void loadCacheAsync(final Activity activity, final boolean movieEnabled,
			final boolean isDistributionFlag, final boolean isCached) {

		// CacheLoader is an inner class, so a new InterstitialManager instance hosts it; the four
		// params are passed in the fixed order the loader reads them: activity, movieEnabled,
		// isDistributionFlag, isCached.
		final InterstitialManager.CacheLoader task = new InterstitialManager().new CacheLoader();
		task.execute(activity, movieEnabled, isDistributionFlag, isCached);
	}

	/**
	 * キャッシュデータの取得を行います。 
	 * バックグラウンドで動作させるため、この処理自身では呼び出し元での非同期化などを行いません。
	 * 
	 * @param activity Activity
	 * @param movieEnabled 動画配信フラグ
	 * @param isDistributionFlag 配信フラグ
	 * @return 成功した場合は true、失敗した場合は false
	 */
	static boolean fetchCache(final Activity activity, final boolean movieEnabled,
			final boolean isDistributionFlag) {
		AdCacheUtil.logMessage( "広告キャッシュの取得:Start.", LogLevel.DEBUG);

		boolean ret = true;

		// Takes AdCacheUtil.lock, the same lock loadCacheFile takes, so fetching and loading a
		// cache file into the WebView do not run together.
		synchronized (AdCacheUtil.lock) {
			String cacheUrl = "";
			// キャッシュ取得元のURLを生成
			if (InterstitialController.getOrientation(activity, true) == 1) {
				cacheUrl = InterstitialManager.buildFullscreenUrl(activity, 1, movieEnabled, isDistributionFlag);
				cacheUrl += "&screenId=1";
			} else {
				cacheUrl = InterstitialManager.buildFullscreenUrl(activity, 2, movieEnabled, isDistributionFlag);
				cacheUrl += "&screenId=2";
			}
			// When the cacheFileEnabled preference is true, the download is skipped and ret stays
			// true, so success is reported without writing adTmpCache.html.
			if (!AdCacheUtil.getBooleanPref(activity, "cacheFileEnabled")) {
				ret = AdCacheUtil.saveCache(cacheUrl, "adTmpCache.html", activity);
			} else {
				AdCacheUtil.logMessage("既にキャッシュ取得済みのため、取得を回避しました。(TMP_CACHE_FILE_NAME)",
						LogLevel.INFO);
			}

			if (ret) {
				AdCacheUtil.logMessage("ADのキャッシュに成功しました。", LogLevel.INFO);
				AdCacheUtil.logMessage("Cache取得元 URL: " + cacheUrl, LogLevel.DEBUG);
				InterstitialManager.cacheState = ThreadState.EndThread;
			} else {
				// On failure the SDK listener is told to hide and cacheState becomes ErrorThread;
				// the caller then reports false to the cache-result callback.
				AdSdk.listener.dispatchHide();
				AdCacheUtil.logMessage("通信エラー、または空広告が返却されました。", LogLevel.DEBUG);
				AdCacheUtil.logMessage("ADのキャッシュに失敗しました。", LogLevel.WARN);
				InterstitialManager.cacheState = ThreadState.ErrorThread;
			}

		}
		AdCacheUtil.logMessage( "広告キャッシュの取得:End.", LogLevel.DEBUG);
		return ret;
	}

	/**
	 * 広告の表示用処理を開始することができるかを確認する
	 * 
	 * @param activity Activity
	 * @return 表示処理を開始することができる場合、true
	 */
	static boolean canShowAd(final Activity activity) {
		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
			return false;
		}

		final AdOverlayFragment fragment = AdOverlayFragment
				.getOrCreateInstance(activity);

		if (fragment == null) {
			AdCacheUtil.logMessage("fragmentがnullです。", LogLevel.ERROR);
			return false;
		} else {
			if (!fragment.isAdded()) {
				AdCacheUtil.logMessage("fragment no added", LogLevel.ERROR);
				return false;
			} else if (fragment.getActivity() == null
					|| fragment.getActivity().hashCode() != activity.hashCode()) {
				AdCacheUtil.logMessage("fragment different", LogLevel.ERROR);
				return false;
			} else if (!InterstitialManager.isWebViewBlank(activity)) {
				AdCacheUtil.logMessage("webview error", LogLevel.ERROR);
				return false;
			}

		}

		return true;
	}

	/**
	 * 広告が表示中であるかを確認する
	 * 
	 * @param activity Activity
	 * @return 広告表示中の場合、true
	 */
	static boolean isAdShowing(final Activity activity) {
		// 現在表示されているFragmentを取得します。
		AdOverlayFragment fragment = AdOverlayFragment.getInstance(activity, false);
		// When getInstance gives nothing, the fragment is looked up by tag; all four conditions
		// must hold, including the overlay not being flagged hidden.
		if (fragment == null) {
			// Fragmentが存在していない場合は、タグから情報を取得します。
			String fragTag = AdOverlayFragment.getTag(activity);
			fragment = (AdOverlayFragment) activity.getFragmentManager().findFragmentByTag(
					fragTag);
		}

		// 広告の表示かつWebViewのコンテンツが表示されている場合、広告表示中と判断する
		return fragment != null && fragment.isAdded() && fragment.isVisible()
				&& !AdOverlayFragment.isAdHidden();
	}

	/**
	 * フルスクリーン用の広告表示リクエスト用のURLを生成する
	 * 
	 * @param activity Activity
	 * @param cacheNum キャッシュ番号
	 * @param movieEnabled 動画配信フラグ
	 * @param isDistributionFlag 配信フラグ
	 * @return リクエスト用のURL文字列
	 */
	static String buildFullscreenUrl(final Activity activity, final int cacheNum,
			final boolean movieEnabled, final boolean isDistributionFlag) {

		// Example result: server URL +
		// "/iav1/fullscreen?os=android&movieDistributionFlag=true&isDistributionFlag=false" +
		// extra params + "&screenId=1&density=2.0&width=1080&height=1848"; with a null activity
		// the URL ends after the extra params.
		String urlString = "";

		urlString += AdSettingsLoader.getServerUrl();
		urlString += "/iav1/fullscreen?os=android&movieDistributionFlag=";
		urlString += movieEnabled;
		urlString += "&isDistributionFlag=";
		urlString += isDistributionFlag;

		// 追加パラメータの付与
		urlString += AdSettingsLoader.buildQueryParams(activity);

		if (activity != null) {

			// 画面の向き情報の設定
			urlString += "&screenId=" + cacheNum;

			// 画面解像度の設定
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			float density = metrics.density;

			urlString += "&density=" + density;
			AdCacheUtil.logDebug("density = " + density);
			AdCacheUtil.logMessage( "width = " + width, LogLevel.DEBUG);
			AdCacheUtil.logMessage( "height = " + height, LogLevel.DEBUG);
			urlString += "&width=" + width;

			// 上記のheightから、余計な領域の表示高さを引いてURLに追加
			try {
				// ステータスバーの高さを差し引く
				Rect rectangle = new Rect();
				Window window = activity.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
				// Example: heightPixels 1920, a visible frame top of 72 and a content top of 0
				// give height 1848; an exception keeps whatever was subtracted before it.
				int statusBarHeight = rectangle.top;
				if (statusBarHeight > 0) {
					height -= statusBarHeight;
				}

				// コンテンツ領域の上端位置を差し引く
				int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
				if (contentViewTop > 0) {
					height -= contentViewTop;
				}
			} catch (Exception e) {
				// エラーの場合、それまでに求めた高さを使用する
				AdCacheUtil.logDebug("Exception:" + e);
			}
			urlString += "&height=" + height;
		}
		return urlString;
	}

	/**
	 * キャッシュファイルを読み込む
	 * 
	 * @param activity Activity
	 * @param filePath キャッシュファイルのパス
	 * @return エラーを考慮しないため、常に true
	 */
	static boolean loadCacheFile(final Activity activity, final String filePath) {
		AdCacheUtil.logDebug("loadCache:Start.");

		synchronized (AdCacheUtil.lock) {
			final AdOverlayFragment fragment = AdOverlayFragment
					.getInstance(activity, false);

			// Returns true even when nothing was loaded; a WebView that is not blank is left
			// alone, so a showing ad is not replaced.
			if (fragment == null || fragment.webView == null) {
				AdCacheUtil.logMessage("WebViewもしくはFragmentがnullです。", LogLevel.WARN);
			} else if (InterstitialManager.isWebViewBlank(activity)) {
				fragment.webView.loadUrl("file://" + filePath);
				AdCacheUtil.logMessage("file://" + filePath, LogLevel.DEBUG);
			} else {
				AdCacheUtil.logMessage("webViewへの多重読み込みです。", LogLevel.WARN);
			}
		}

		AdCacheUtil.logDebug("loadCache:End.");
		return true;
	}

	/**
	 * WebViewのコンテンツが空であるかを判断する
	 * 
	 * @param activity Activity
	 * @return コンテンツが空である場合 true
	 */
	private static boolean isWebViewBlank(final Activity activity) {
		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
			return false;
		}

		final AdOverlayFragment fragment = AdOverlayFragment.getInstance(activity, false);
		if (fragment == null) {
			AdCacheUtil.logMessage("Fragmentがnullです。", LogLevel.ERROR);
			return false;
		}

		if (fragment.webView == null) {
			AdCacheUtil.logMessage("WebViewがnullです。", LogLevel.ERROR);
			return false;
		}

		// A WebView that has never loaded reports a null original URL, and closeAd loads
		// about:blank, so both count as blank.
		if (fragment.webView.getOriginalUrl() == null) {
			return true;
		} else if ("about:blank".equals(fragment.webView.getOriginalUrl())) {
			return true;
		}
		return false;
	}

	/**
	 * 広告を閉じます。
	 * 
	 * @param activity Activity
	 */
	static void closeAd(final Activity activity) {
		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
			return;
		}

		AdOverlayFragment fragment = AdOverlayFragment.getInstance(activity,
				false);

		// 現在表示されているFragmentを取得することができない場合、タグを使用して取得を試みます。
		if (fragment == null) {
			final String tag = AdOverlayFragment.getTag(activity);
			fragment = (AdOverlayFragment) activity.getFragmentManager().findFragmentByTag(tag);
		}

		// 表示されているFragmentを取得できず、広告非表示処理が出来ない場合、処理を中断します。
		if (fragment == null) {
			AdCacheUtil.logMessage("closeAd : 既に広告終了処理が行われていた為、処理を中断しました。", LogLevel.WARN);
			return;
		}

		// Hidden first and reset to about:blank last, which returns the WebView to the blank state
		// that canShowAd and loadCacheFile require.
		if (fragment.webView != null) {
			// 一旦非表示とする
			fragment.webView.setVisibility(View.INVISIBLE);
		}

		InterstitialController.lockOrientation(activity, false);

		AdOverlayFragment.hideAd(activity);

		AdOverlayFragment.adHidden = false;

		if (fragment != null && fragment.webView != null) {
			AdCacheUtil.logMessage("BLANKの読み込み", LogLevel.DEBUG);
			fragment.webView.loadUrl("about:blank");
		}
	}

	/**
	 * 取得済みのキャッシュを削除します。
	 * 
	 * @param activity Activity
	 */
	static void deleteCache(final Activity activity) {
		// Cleared before the null check, so the flag resets even when no files can be touched; if
		// adTmpCache.html exists only it is deleted, otherwise the work goes to
		// CacheCleaner.clearCache.
		noAdFlag = false;

		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullです", LogLevel.ERROR);
			return;
		}

		if (activity.getFileStreamPath("adTmpCache.html").exists()) {
			AdCacheUtil.logMessage( "削除 Cache File=" + activity.getFileStreamPath("adTmpCache.html").getAbsolutePath(),
					LogLevel.INFO);
			activity.getFileStreamPath("adTmpCache.html").delete();
		} else {
			CacheCleaner.clearCache(activity);
		}
	}

	/**
	 * 広告を表示する
	 * 
	 * @param activity Activity
	 * @return 処理の結果。成功した場合は true、失敗した場合は false
	 */
	static boolean showCachedAd(final Activity activity) {
		AdCacheUtil.logMessage( "広告を表示:Start.", LogLevel.DEBUG);

		final AdOverlayFragment fragment = AdOverlayFragment
				.getOrCreateInstance(activity);

		// 表示処理を行う状態であるかを確認
		if (fragment == null || fragment.isVisible()) {
			AdCacheUtil.logMessage("広告がない、もしくは表示中のため終了しました。", LogLevel.WARN);
			return false;
		}

		// 多重起動防止
		if (InterstitialManager.showState == ThreadState.StartThread) {
			AdCacheUtil.logMessage("広告反映処理の多重起動を回避しました。", LogLevel.WARN);
			return false;
		}
		InterstitialManager.showState = ThreadState.StartThread;

		// 表示するための広告キャッシュファイルを取得する
		String cacheFilePath = null;

		if (activity != null) {
			cacheFilePath = getCacheFilePath(activity);
		}

		boolean status = false;

		// True only means a path was found; loadCacheFile can still skip loading if the fragment,
		// WebView or blank check fails.
		if (cacheFilePath != null) {
			status = true;
			// 広告読み込み
			loadCacheFile(activity, cacheFilePath);
		} else {
			AdCacheUtil.logMessage("表示できる広告がありません。", LogLevel.WARN);
		}

		InterstitialManager.showState = ThreadState.EndThread;
		AdCacheUtil.logMessage( "広告を表示:End.", LogLevel.DEBUG);
		return status;
	}

	/**
	 * 取得済みのキャッシュファイルのパスを返します。
	 * 
	 * @param activity Activity
	 * @return キャッシュファイルのパス
	 */
	static String getCacheFilePath(final Activity activity) {
		AdCacheUtil.logMessage( "getCacheFilePath:Start.", LogLevel.DEBUG);
		String cacheFilePath = null;
		// The file for the current orientation wins if non-empty; adTmpCache.html is the fallback
		// and only needs to exist. Example: orientation 2 with an empty interstitialCache.2.html
		// and an existing adTmpCache.html returns the adTmpCache.html path.
		int cacheNum = InterstitialController.getOrientation(activity, true);

		try {
			if (activity.getFileStreamPath("interstitialCache.1.html").exists()
					&& activity.getFileStreamPath("interstitialCache.1.html").length() > 0
					&& cacheNum == 1) {
				cacheFilePath = activity.getFileStreamPath("interstitialCache.1.html")
						.getPath();
			}
			if (activity.getFileStreamPath("interstitialCache.2.html").exists()
					&& activity.getFileStreamPath("interstitialCache.2.html").length() > 0
					&& cacheNum == 2) {
				cacheFilePath = activity.getFileStreamPath("interstitialCache.2.html")
						.getPath();
			}

			// Records which orientation's cache this lookup used.
			CacheCleaner.cacheType = cacheNum;

			if ((cacheFilePath == null || cacheFilePath.isEmpty())
					&& activity.getFileStreamPath("adTmpCache.html").exists()) {
				cacheFilePath = activity.getFileStreamPath("adTmpCache.html")
						.getPath();
			}
		} catch (Exception e) {
			AdCacheUtil.logMessage("キャッシュ読込み時の例外です:" + e, LogLevel.ERROR);
		}
		AdCacheUtil.logDebug("getCacheFilePath:End.");
		return cacheFilePath;
	}

	/**
	 * 広告キャッシュの取得を行うタスク
	 */
	private class CacheLoader extends AsyncTask<Object, Void, Activity> {

		Boolean loaded = false;

		@Override
		protected Activity doInBackground(final Object... params) {
			return this.loadCacheInBackground(params);
		}

		@Override
		protected void onPostExecute(final Activity activity) {
			this.deliverResult(activity);
		}

		protected Activity loadCacheInBackground(final Object... params) {
			AdCacheUtil.logDebug("広告キャッシュ取得処理:Start");

			// 多重起動防止
			if (InterstitialManager.cacheState == ThreadState.StartThread) {
				AdCacheUtil.logMessage("多重起動防止のため、処理を終了します。", LogLevel.WARN);
				return null;
			}

			final Activity activity = AdCacheUtil.toActivity(params[0]);

			// The params are unboxed in the order loadCacheAsync passed them; a null from
			// asBoolean would throw here while unboxing.
			final boolean movieEnabled = AdCacheUtil.asBoolean(params[1]);
			final boolean isDistributionFlag = AdCacheUtil.asBoolean(params[2]);
			final boolean isCached = AdCacheUtil.asBoolean(params[3]);

			// Reusing an existing file skips fetchCache entirely, so cacheState is not updated on
			// this path.
			if (isCached) {
				// 前データあるため、メイン非同期処理をスキップ
				AdCacheUtil.logMessage( "過去のキャッシュがあるため使用", LogLevel.WARN);
				this.loaded = true;
			} else {
				this.loaded = InterstitialManager.fetchCache(activity, movieEnabled,
						isDistributionFlag);
			}
			return activity;
		}

		protected void deliverResult(final Activity activity) {

			// Runs on the UI thread via onPostExecute, so the callback's showCachedAd and WebView
			// calls happen on the main thread.
			if (activity != null && InterstitialManager.callback != null) {
				InterstitialManager.callback.onResult(activity, this.loaded);
			}

			InterstitialManager.unregisterCallback();
		}
	}
}
