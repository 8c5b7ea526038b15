/*
 * Hosts a full-screen WebView interstitial ad inside a Fragment placed in the activity's
 * android.R.id.content, and offers static helpers to add, show, hide and remove it. All helpers
 * share one static instance, which the lifecycle callbacks also replace or clear. The static
 * adHidden flag tracks backgrounding: onStop sets it, a successful addFragment clears it, and
 * onResume closes the ad and runs conversion checks while it is set. The expected order is
 * addFragment (adds the fragment hidden), then showAd, hideAd and removeFragment. Each helper's
 * FragmentTransaction work runs inside runOnUiThread and is executed at once with
 * executePendingTransactions.
 */
package com.ad.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 広告オーバーレイWebView保持用Fragment
 */
public class AdOverlayFragment extends Fragment {
	static String tagPrefix;

	/**
	 * 広告非表示状態のフラグ
	 * */
	static boolean adHidden = true;
	public static boolean isAdHidden(){return adHidden;};

	/**
	 * Shared fragment handed out by getInstance. It is set in onCreateView, in onResume when null,
	 * and in addFragment when a tagged fragment already exists. It is cleared in onDestroyView, so
	 * the next getOrCreateInstance builds a fresh one.
	 */
	private static AdOverlayFragment instance = null;
	/**
	 * Assigned in onCreateView; addFragment makes it visible again when it reuses an existing
	 * fragment.
	 */
	WebView webView = null;

	/**
	 * 保持済みのFragmentを返却
	 * 未保持の場合、createNewがtrueであればFragmentを生成
	 * 
	 * @param activity 呼び元Activity
	 * @param createNew 未保持時に生成するかどうか
	 * @return インスタンス
	 */
	static AdOverlayFragment getInstance(Activity activity, boolean createNew) {
		// With createNew false and nothing held, returns null, which hideAd checks for. The
		// activity argument is not used in the lookup.
		if(!createNew && instance == null){return null;}

		if (instance == null) {
			//未保持の場合は新規インスタンスを生成
			instance = new AdOverlayFragment();

			AdCacheUtil.logMessage("FMCommonAdFragmentの生成",LogLevel.FRAGMENT);
		}else{
			//再利用のケース
			AdCacheUtil.logMessage("FMCommonAdFragment、Fragmentを使いまわす",LogLevel.FRAGMENT);
		}

		return instance;
	}

	/**
	 * 保持済みのFragmentを返却
	 * 未保持の場合、Fragmentを生成
	 * 
	 * @param activity 呼び元Activity
	 * @return インスタンス
	 */
	static AdOverlayFragment getOrCreateInstance(Activity activity) {
		return getInstance(activity, true);
	}

	/**
	 * The tag differs per Activity object through hashCode, so findFragmentByTag in addFragment
	 * only finds the fragment added to that activity. A null activity yields the empty tag.
	 */
	static String getTag(Activity activity) {

		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
			return "";
		} else {
			return "goodAdFMCommonAdFragment" + activity.hashCode();
		}
	}
	/**
	 * アクティビティにFragmentを追加
	 * 
	 * @param activity
	 */
	static void addFragment(final Activity activity) {

		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);

			return;
		}
		final String tag=getTag(activity);

		// Fragmentマネージャの取得
		final FragmentManager fragmentManager = activity.getFragmentManager();
		// Looks for a fragment already added to this activity under its tag, for example one
		// restored by the FragmentManager.
		final AdOverlayFragment fragment = (AdOverlayFragment) fragmentManager.findFragmentByTag(tag);

		// ログ出力
		AdCacheUtil.logMessage("addFragmentの実行:" + (fragment == null),LogLevel.FRAGMENT);
		
		//既に追加済みのFragmentがある場合はそのまま利用する。
		if (fragment != null) {
			// Adopts the found fragment as the shared instance and re-shows its WebView without
			// running any transaction.
			instance=fragment;
			// ログ出力
			AdCacheUtil.logMessage("fragment.isAdded = " + fragment.isAdded(),LogLevel.FRAGMENT);
			if(fragment.webView!=null){
				fragment.webView.setVisibility(View.VISIBLE);
			}
			return;
		}
		
		// The fragment is added and hidden in one transaction, so its view and WebView are built
		// but stay invisible until showAd.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AdCacheUtil.logMessage("FMCommonAdFragmentのcontentへの追加:Start.",LogLevel.DEBUG);
				try{
					FragmentTransaction ft = fragmentManager.beginTransaction();
					// Fragmentをandroid.R.id.contentに追加
					final AdOverlayFragment fragment = getOrCreateInstance(activity);

					// Skips the add when the shared instance is already attached, so the same
					// fragment is not added twice.
					if (!fragment.isAdded()) {
						ft.add(android.R.id.content, fragment, tag);
					}
					// コンテントに一旦追加の上、すぐに非表示にする
					ft.hide(fragment);

					ft.commit();
					// Cleared only after commit; if commit or executePendingTransactions throws,
					// the catch leaves adHidden true, so onResume will close the ad.
					adHidden = false;
					// Runs the commit immediately so onCreateView has produced the WebView before
					// callers such as showAd read getView.
					fragmentManager.executePendingTransactions();
				}catch(Exception e){
					adHidden=true;
					AdCacheUtil.logMessage("Fragment処理中(addFragment)に問題発生.Fragment処理回避."+"Exception#getMessage="+e.getMessage(), LogLevel.WARN);
				}
				AdCacheUtil.logMessage("FMCommonAdFragmentの追加:End.",LogLevel.DEBUG);
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		AdCacheUtil.logMessage("onAttach",LogLevel.FRAGMENT);
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AdCacheUtil.logMessage("onCreate",LogLevel.FRAGMENT);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AdCacheUtil.logMessage("onActivityCreated",LogLevel.FRAGMENT);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		AdCacheUtil.logMessage("onStart",LogLevel.FRAGMENT);
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(instance == null){
			AdCacheUtil.logMessage("Fragmentの付け直しを行いました。",LogLevel.FRAGMENT);
			// Rebinds the static reference when onDestroyView cleared it but this fragment resumed
			// again.
			instance = this;
		}
		
		AdCacheUtil.logMessage("onResume",LogLevel.FRAGMENT);

		//広告が非表示状態であれば、ここで広告を閉じる。
		if(adHidden){
			// adHidden still true means onStop ran, or a transaction failed, since the last
			// successful addFragment, so the ad is closed instead of resumed.
			AdCacheUtil.logMessage("広告がバックグラウンドに回っていたため、広告を閉じます。",LogLevel.INFO);
			InterstitialManager.closeAd(getActivity());
			CvTracker.runCvCheck(getActivity());
			CvTracker.checkCvDaily(getActivity());
		}
	}

	@Override
	public void onPause(){
		AdCacheUtil.logMessage("onPause",LogLevel.FRAGMENT);
		super.onPause();
	}
	@Override
	public void onStop(){
		AdCacheUtil.logMessage("onStop",LogLevel.FRAGMENT);
		super.onStop();
		// Set after super.onStop so that the next onResume closes the ad.
		adHidden = true;
	}

	@Override
	public void onDestroyView(){
		AdCacheUtil.logMessage("onDestroyView",LogLevel.FRAGMENT);
		super.onDestroyView();
		// After this, getInstance(activity, false) returns null and getOrCreateInstance creates a
		// new fragment.
		instance = null;
	}

	@Override
	public void onDestroy(){
		AdCacheUtil.logMessage("onDestroy",LogLevel.FRAGMENT);
		super.onDestroy();
	}

	@Override
	public void onDetach(){
		AdCacheUtil.logMessage("onDetach",LogLevel.FRAGMENT);
		super.onDetach();
		// Runs after the fragment leaves the activity, including after removeFragment.
		InterstitialController.navigateAfterAd(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		AdCacheUtil.logMessage("onCreateView",LogLevel.FRAGMENT);
		
		Activity activity = getActivity();
		// Each view creation builds a new WebView and makes this fragment the shared instance.
		instance = this;
		WebView webview = createWebView(activity);
		webView = webview;

		//WebViewを最前面に設定
		webview.bringToFront();

		return webView;
	}

	@SuppressLint("SetJavaScriptEnabled")
	static WebView createWebView(final Activity activity) {

		WebView newWebView = new WebView(activity);
		newWebView
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		// setMediaPlaybackRequiresUserGesture exists from API 17, so the check is strictly above
		// JELLY_BEAN (16).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			//動画自動再生
			newWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}

		// Fully transparent ARGB, so the activity shows through wherever the page draws nothing.
		newWebView.setBackgroundColor(0x00000000);

		// Together with setUseWideViewPort, zooms the page out to fit the WebView width.
		newWebView.getSettings().setLoadWithOverviewMode(true);
		newWebView.getSettings().setUseWideViewPort(true);

		newWebView.getSettings().setJavaScriptEnabled(true);

		//WebViewのキャッシュは不要なので、無効にする。
		newWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		newWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		newWebView.clearCache(true);

		newWebView.setVerticalScrollbarOverlay(true);
		newWebView.setFocusable(true);
		newWebView.setFocusableInTouchMode(true);
		newWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);

		newWebView.setPadding(0, 0, 0, 0);

		// The page answers alert(getDfpUuid()), so the alert's message is the id to store.
		// Confirming and returning true shows no dialog and lets the page's alert call return.
		newWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

				// DFPUUIDを保存する。
				AdSettingsLoader.saveImpsId(activity, message);
				
				result.confirm();

				return true;
			};
		});

		// Page loading is handled by InterstitialWebViewClient, which is also used through
		// evaluateScript in showAd.
		newWebView.setWebViewClient(new InterstitialWebViewClient());

		return newWebView;
	}

	/**
	 * Fragmentを表示
	 * 
	 * @param activity
	 */
	static void showAd(final Activity activity) {
		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
			return;
		}
		// Takes or creates the instance before posting. A freshly created one is not attached, so
		// the check below stops the show.
		final AdOverlayFragment fragment = getOrCreateInstance(activity);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// showAd only takes effect once addFragment has attached the fragment to an
				// activity.
				if (fragment.getActivity() == null) {
					return;
				}
				FragmentManager fragmentManager = activity.getFragmentManager();

				if (fragmentManager == null) {
					return;
				}

				//Fragment表示時の回転ロックを行う。（非表示時にアンロックする。）
				InterstitialController.lockOrientation(activity,true);
				
				// 一旦アタッチをかけたのち、再表示する。
				addFragment(activity);
				
				// addFragment above finds the tagged fragment and makes its WebView visible before
				// this show transaction is built.
				FragmentTransaction ft = fragmentManager.beginTransaction();
				
				AdCacheUtil.logMessage("Fragment表示", LogLevel.FRAGMENT);

				ft.show(fragment);

				try{
					ft.commit();
					// Any exception marks the ad as hidden, so the next onResume closes it.
					fragmentManager.executePendingTransactions();
				}catch(Exception e){
					adHidden=true;
					AdCacheUtil.logMessage("Fragment処理中(show)に問題発生.Fragment処理回避."+"Exception#getMessage="+e.getMessage(), LogLevel.WARN);
				}

				View view = fragment.getView();

				final View current = view;
				//rootViewの取得
				View rootView = current.getRootView();
				// Brings the root view to the front and takes focus, so the key and focus
				// listeners below receive events.
				if(rootView!=null){rootView.bringToFront();}
				current.requestFocus();

				// KeyEventハンドラの登録
				current.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {

						AdCacheUtil.logMessage("ボタンが押下されました。:" + keyCode, LogLevel.INFO);

						// Back closes the ad and consumes the key; every other key falls through
						// to default handling.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							AdCacheUtil.logMessage("BACKボタンが押下されました。", LogLevel.INFO);
							InterstitialManager.closeAd(activity);
							return true;
						}
						return false;
					}
				});

				// FocusChangeハンドラの登録
				current.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						// ログ出力
						AdCacheUtil.logMessage("FocusChangeを確認しました。", LogLevel.INFO);

						// Losing focus, such as when another window takes it, closes the ad and
						// continues navigation.
						if (hasFocus) {
							// フォーカス取得時は何もしない
						} else {
							// フォーカス喪失後の処理
							AdCacheUtil.logMessage("focusが外れたため、広告表示を終了します。", LogLevel.INFO);
							InterstitialManager.closeAd(activity);
							InterstitialController.navigateAfterAd(activity);
						}
					}

				});
				
				// Runs only after a show attempt: it bumps the show count, starts the page's
				// script and deletes the cache.
				AdSettingsLoader.incrementShowCount(activity);

				InterstitialWebViewClient.evaluateScript(activity,"start();");
				
				InterstitialManager.deleteCache(activity);
				AdCacheUtil.logMessage("キャッシュを削除", LogLevel.DEBUG);
			}
		});
	}

	/**
	 * 非表示
	 * 
	 * @param activity
	 */
	static void hideAd(final Activity activity) {
		
		AdCacheUtil.logMessage("広告の非表示：Start.",LogLevel.DEBUG);

		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
			return;
		}

		// Uses createNew false so hiding never creates a fragment. The orientation is unlocked
		// even when no fragment exists.
		final AdOverlayFragment fragment = getInstance(activity, false);

		//回転ロックを外す
		InterstitialController.lockOrientation(activity,false);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(fragment == null || fragment.getActivity() == null){
					return;
				}
				
				FragmentManager fragmentManager = activity.getFragmentManager();

				if(fragmentManager != null){

					try {
						FragmentTransaction ft = fragmentManager.beginTransaction();
						
						AdCacheUtil.logMessage("Fragment非表示", LogLevel.FRAGMENT);
						ft.hide(fragment);
							ft.commit();
						
							//リスナの解除
							View view = fragment.getView();
							// Detaching the listeners stops a hidden ad from closing itself on
							// back key or focus loss.
							view.setOnKeyListener(null);
							view.setOnFocusChangeListener(null);
							fragmentManager.executePendingTransactions();
					}catch(Exception e){
						adHidden=true;
						AdCacheUtil.logMessage("Fragment処理中(hide)に問題発生.Fragment処理回避."+"Exception#getMessage="+e.getMessage(), LogLevel.WARN);
					}
				}

		}});
	}

	/**
	 * Fragmentを削除
	 * 
	 * @param activity
	 */
	static void removeFragment(final Activity activity) {

		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {

				AdCacheUtil.logMessage("FMCommonAdFragmentの削除:Start.", LogLevel.DEBUG);

				try {
					// Fragmentマネージャの取得
					FragmentManager fragmentManager = activity.getFragmentManager();

					// getOrCreateInstance may create a new, unattached fragment here. The isAdded
					// check then stops the removal.
					AdOverlayFragment fragment = getOrCreateInstance(activity);

					if (!fragment.isAdded()) {
						AdCacheUtil.logMessage("広告表示枠がaddされていないため、対象のremoveを中断しました。", LogLevel.WARN);
						return;
					}

					FragmentTransaction ft = fragmentManager.beginTransaction();
					
					ft.remove(fragment);
					ft.commit();
					fragmentManager.executePendingTransactions();
				} catch (Exception e) {
					// Failure marks the ad hidden, so onResume will close it.
					adHidden=true;
					AdCacheUtil.logMessage("Fragment処理中に問題発生(removeFragment).Fragment処理回避."+"Exception#getMessage="+e.getMessage(), LogLevel.WARN);
				}
				AdCacheUtil.logMessage("FMCommonAdFragmentの削除:End.", LogLevel.DEBUG);
			}
		});
	}
}
