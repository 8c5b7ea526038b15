package com.ad.display;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

class InterstitialWebViewClient extends WebViewClient {

	static ResultCallback callback = null;
	/**
	 * Succeeds only when no callback is pending; it is cleared after the first finished page.
	 */
	static boolean registerCallback(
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

	static void clearCallback() {
		if (callback != null) {
			AdCacheUtil.logMessage("CallBackの削除:Success.", LogLevel.DEBUG);
			callback = null;
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(
									WebView view, String url) {
		super.shouldOverrideUrlLoading(view, url);
		AdCacheUtil.logDebug("shouldOverrideUrlLoading interstitial : url = " + url);
		if (url.startsWith("safety://click") || url.startsWith("safety://clickVideo")) {
			String tempLul = null;
			try {
				tempLul = url.substring((url.startsWith("safety://clickVideo") ? "safety://clickVideo(" : "safety://click(").length(), url.length() - 1);
			} catch (Exception e) {
				AdCacheUtil.logMessage("Exception:" + e, LogLevel.ERROR);
			}
			String decLul = Uri.decode(tempLul);
			HashMap<String, String> params =
							AdCacheUtil.parseKeyValuePairs(decLul, "\t");
			evaluateScript(getActivity(view), "click();");
			AdCacheUtil.logMessage("lul = " + params.get("lul"), LogLevel.DEBUG);
			AdCacheUtil.logDebug("tab = " + Uri.encode("\t"));
			if (params.get("lul") != null) {
				// A pending result activity keeps the ad open; otherwise it is closed before the
				// link opens.
				if (!InterstitialController.hasResultActivity(getActivity(view))) {
					evaluateScript(getActivity(view), "close();");
					InterstitialManager.closeAd(getActivity(view));
					if (url.startsWith("safety://clickVideo")) {
						AdSdk.listener.dispatchClose();
					}
				}
				String surl = params.get("lul");
				String lul = Uri.decode(surl);
				LinkOpener.openLink(getActivity(view), decLul, lul);
			}
		}
		// closeVideo also begins with close, so it is excluded here and handled below with an
		// extra dispatchClose.
		if (url.startsWith("safety://close") && !url.startsWith("safety://closeVideo")) {
			evaluateScript(getActivity(view), "close();");
			InterstitialManager.closeAd(getActivity(view));
			AdCacheUtil.logMessage("広告を閉じる", LogLevel.DEBUG);
		}
		if (url.startsWith("safety://closeVideo")) {
			evaluateScript(getActivity(view), "close();");
			InterstitialManager.closeAd(getActivity(view));
			AdSdk.listener.dispatchClose();
			AdCacheUtil.logMessage("広告を閉じる", LogLevel.DEBUG);
		}
		if (url.startsWith("safety://goodAdMovieStart")) {
			AdSdk.listener.dispatchShow();
			AdCacheUtil.logMessage("動画広告が返却されました", LogLevel.DEBUG);
		}
		// Returning true for every URL keeps the WebView from navigating by itself.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		AdCacheUtil.logMessage("onPageFinished:" + url, LogLevel.DEBUG);
		// javascript: loads come from evaluateScript and are ignored. about:blank returns before
		// the loading dialog is hidden, while a null URL skips the callback but can still hide it.
		if (url == null || (!url.startsWith("javascript") && !url.startsWith("JavaScript"))) {
			if ("about:blank".equals(url)) {
				return;
			} else if (url != null) {
				if (InterstitialManager.showState != ThreadState.ErrorThread) {
					InterstitialManager.showState = ThreadState.EndThread;
				}
				evaluateScript(getActivity(view), "alert(getDfpUuid());");
				if (InterstitialWebViewClient.callback != null) {
					InterstitialWebViewClient.callback.
									onResult(getActivity(view), true);
				}
				clearCallback();
			}
			if ("TRUE".equals(AdConfig.showGrayBack)) {
				LoadingDialog.hide(getActivity(view));
			}
		} else {
			AdCacheUtil.logDebug("JavaScriptのため、onPageFinishedを回避");
		}
	}

	static void evaluateScript(Activity activity, String jsString) {
		if (activity == null || jsString == null) {
			AdCacheUtil.logMessage("引数が異常です。", LogLevel.ERROR);
			return;
		}
		AdOverlayFragment interstitialFragment =
						AdOverlayFragment.getInstance(activity, false);
		if (interstitialFragment == null) {
			AdCacheUtil.logMessage("Fragmentがnullです。", LogLevel.ERROR);
			return;
		}
		if (interstitialFragment.webView == null) {
			AdCacheUtil.logMessage("webViewがnullです。", LogLevel.ERROR);
			return;
		}
		// evaluateJavascript is used only on API 19 exactly; every other level runs the script
		// through loadUrl.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			interstitialFragment.webView.
							evaluateJavascript("javascript:" + jsString, null);
		} else {
			interstitialFragment.webView.
							loadUrl("javascript:" + jsString);
		}
	}

	private Activity getActivity(WebView webView) {
		return AdCacheUtil.getActivityFromView(webView);
	}
}
