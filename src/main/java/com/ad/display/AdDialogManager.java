/*
 * Fetches a dialog ad from the server in the background and shows it as an AlertDialog that cannot
 * be cancelled from outside. showDialog dismisses any open dialog, registers one DialogCallback in
 * the singleton and starts a DialogDataLoader. The loader stores the response in cachedHtml. On
 * the UI thread the callback parses that text into key-value pairs and builds the dialog. The
 * singleton's callback slot lets only one request run at a time until deliverResult clears it, and
 * the state field stops a second loader from fetching while one is running.
 */
package com.ad.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;

/**
 * ダイアログ広告を管理するクラス
 */
class AdDialogManager {

	/**
	 * Created lazily by getInstance without synchronization; the static helpers and both nested
	 * classes share this one instance's fields.
	 */
	private static AdDialogManager instance;

	/**
	 * Set to StartThread while a fetch runs, then EndThread or ErrorThread; only StartThread
	 * blocks a new fetch, so a failed run does not block the next one.
	 */
	private ThreadState state = ThreadState.UnKnown;

	/**
	 * Set while a request is in flight; registerCallback refuses a second one until deliverResult
	 * clears it, even when the load produced nothing.
	 */
	private ResultCallback callback = null;

	/**
	 * Response text from the dialog endpoint, written by the background loader and read on the UI
	 * thread by the callback and by the OK button's LinkOpener call.
	 */
	private String cachedHtml = null;

	/**
	 * The dialog last built by DialogCallback; isDialogShowing and dismissDialog read it through
	 * the singleton.
	 */
	AlertDialog dialog = null;

	static AdDialogManager getInstance() {
		if (AdDialogManager.instance == null) {
			AdDialogManager.instance = new AdDialogManager();
		}
		return AdDialogManager.instance;
	}

	/**
	 * ダイアログ広告が表示中であるかを返します。
	 * 
	 * @return ダイアログ広告が表示中の場合は true、そうでない場合は false
	 */
	static boolean isDialogShowing() {
		AdDialogManager dialogManager = AdDialogManager.getInstance();
		// False both when no dialog was ever created and when the last one has already been
		// dismissed.
		return dialogManager.dialog != null && dialogManager.dialog.isShowing();
	}

	/**
	 * ダイアログの表示処理を開始します。
	 * @param activity 対象のActivity
	 */
	static void showDialog(final Activity activity) {

		// 前処理

		if (activity == null) {
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
			return;
		}

		// No dialog is fetched while an interstitial is on screen, so the two ads never overlap
		// from this entry point.
		if (InterstitialController.isAdShowing(activity)) {
			AdCacheUtil.logMessage("広告を表示中のため、ダイアログ広告の処理を中断しました。", LogLevel.WARN);
			return;
		}

		final AlertDialog dialog = AdDialogManager.getInstance().dialog;
		if (dialog != null && dialog.isShowing()) {
			// Any exception from dismissing the previous dialog is swallowed so the new request
			// still proceeds.
			try {
				dialog.dismiss();
			} catch (Exception tmpE) {
				// 無視
			}
		}

		final ResultCallback callback = new AdDialogManager.DialogCallback();
		// A registered callback means an earlier request is still loading, so this call returns
		// without starting a second loader.
		if (!AdDialogManager.registerCallback(callback)) {
			return;
		}

		// ダイアログ広告表示用データの取得処理開始。
		// ダイアログ広告表示処理へ進む場合は、スレッドでの取得に成功した時のみ。
		AdDialogManager.DialogDataLoader task = AdDialogManager.getInstance().new DialogDataLoader();
		// The activity is the task's only parameter and is read back as params[0] in
		// loadDialogData.
		task.execute(activity);
	}

	/**
	 * ダイアログを閉じます。
	 */
	static void dismissDialog() {
		AlertDialog dialog = AdDialogManager.getInstance().dialog;
		// isDialogShowing reads the same field, so dialog is non-null whenever dismiss is
		// reached.
		if (AdDialogManager.isDialogShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * コールバックを登録します。
	 * 
	 * @param callback 登録するコールバック
	 * @return コールバックが未登録の場合は true、そうでない場合は false
	 */
	private static boolean registerCallback(final ResultCallback callback) {
		// Only the first registration succeeds; showDialog treats false as a request already
		// running.
		if (AdDialogManager.getInstance().callback == null) {
			AdCacheUtil.logDebug("CallBackの登録:Success.");
			AdDialogManager.getInstance().callback = callback;
			return true;
		}
		AdCacheUtil.logDebug("CallBackの登録:Failed.");
		return false;
	}

	/**
	 * コールバックの登録を解除します。
	 */
	static void unregisterCallback() {
		if (AdDialogManager.getInstance().callback != null) {
			AdDialogManager.getInstance().callback = null;
			AdCacheUtil.logMessage("CallBackの削除:Success.", LogLevel.DEBUG);
		}
	}

	/**
	 * ダイアログ広告用のデータ取得を行うタスク
	 */
	private class DialogDataLoader extends AsyncTask<Activity, Void, Activity> {

		/**
		 * True when cachedHtml is non-null after the fetch; passed to the callback as its result
		 * object.
		 */
		Boolean loaded = false;

		@Override
		protected Activity doInBackground(final Activity... params) {
			return this.loadDialogData(params);
		}

		@Override
		protected void onPostExecute(final Activity activity) {
			this.deliverResult(activity);
		}

		/**
		 * The synchronized modifier locks only this task object, and each showDialog creates a new
		 * task, so overlap between requests is prevented by the state check instead.
		 */
		protected synchronized Activity loadDialogData(final Activity... params) {

			AdCacheUtil.logMessage( "ダイアログ広告用データ取得:Start.", LogLevel.DEBUG);
			Activity activity = null;

			try {
				if (AdDialogManager.this.state == ThreadState.StartThread) {
					AdCacheUtil.logMessage("多重起動防止のため、ダイアログ広告情報読み込み処理を中断します。",
							LogLevel.WARN);
					return null;
				}
				// Marked before fetching so an overlapping loader sees StartThread and returns
				// null, which makes its deliverResult skip the callback.
				AdDialogManager.this.state = ThreadState.StartThread;

				activity = AdCacheUtil.toActivity(params[0]);
				String urlString = this.buildDialogUrl(activity);
				AdDialogManager.this.cachedHtml = AdCacheUtil.fetchUrlContent(urlString);

			} catch (Exception e) {
				AdDialogManager.this.state = ThreadState.ErrorThread;
				AdCacheUtil.logDebug("Exception:" + e);
			}

			// A run that did not throw ends as EndThread, which frees the guard for the next
			// request.
			if (AdDialogManager.this.state != ThreadState.ErrorThread) {
				AdDialogManager.this.state = ThreadState.EndThread;
			}

			if (AdDialogManager.this.cachedHtml != null) {
				this.loaded = true;
			}

			AdCacheUtil.logMessage("ダイアログ広告用データ取得:End.", LogLevel.DEBUG);
			return activity;
		}

		/**
		 * Builds the request URL in three parts: getServerUrl(), then the fixed path with
		 * os=android, then the string from buildQueryParams appended with no separator added.
		 */
		private String buildDialogUrl(final Activity activity) {

			String urlString = "";

			urlString += AdSettingsLoader.getServerUrl();
			urlString += "/iav1/dialogue?os=android";
			urlString += AdSettingsLoader.buildQueryParams(activity);

			return urlString;
		}

		/**
		 * Runs on the UI thread; a null activity means no callback, but the registration is always
		 * cleared so the next showDialog can register again.
		 */
		protected void deliverResult(final Activity activity) {

			if (activity != null && AdDialogManager.this.callback != null) {
				AdDialogManager.this.callback.onResult(activity, this.loaded);
			}

			AdDialogManager.unregisterCallback();
		}

	}

	/**
	 * ダイアログ広告表示用のコールバック
	 */
	static class DialogCallback implements ResultCallback {

		@Override
		public void onResult(final Activity activity, final Object result) {

			// Only a true Boolean goes on; a failed load stops here without calling
			// navigateAfterAd.
			final Boolean isLoaded = AdCacheUtil.asBoolean(result);
			if (isLoaded == null || !isLoaded) {
				return;
			}

			// メインスレッドで処理を行う
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (AdDialogManager.getInstance().cachedHtml == null) {
						// 結果の取得が異常です。
						AdCacheUtil.logMessage("結果の取得が異常です。", LogLevel.ERROR);
						InterstitialController.navigateAfterAd(activity);
						return;
					}

					if (InterstitialController.isAdShowing(activity)) {
						// 表示直前に、どこかで広告が表示された場合
						AdCacheUtil.logMessage("広告を表示中のため、ダイアログ広告の処理を中断しました。", LogLevel.WARN);
						return;
					}

					// 表示データをパースする
					final HashMap<String, String> map = AdCacheUtil.parseKeyValuePairs(AdDialogManager.getInstance().cachedHtml,
							"	");

					// The response is split by parseKeyValuePairs with a tab as separator; this
					// method reads the keys success, title, body, dfpUuid, lul, okBtn and
					// cancelBtn.
					if ("false".equals(map.get("success"))) {
						// 表示できるダイアログ広告がないため、ダイアログ表示の処理を中断しました。
						AdCacheUtil.logMessage("表示できるダイアログ広告がないため、ダイアログ表示の処理を中断しました。", LogLevel.INFO);
						InterstitialController.navigateAfterAd(activity);
						return;
					}

					AdCacheUtil.logMessage("Dialog広告の生成:Start.", LogLevel.DEBUG);

					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

					// ダイアログ以外の操作で閉じられないようにする
					builder.setCancelable(false);

					builder.setTitle(map.get("title"));
					String body = map.get("body");

					// The id is saved before the body is checked, so it is stored even when a
					// missing body aborts the dialog.
					AdSettingsLoader.saveImpsId(activity, map.get("dfpUuid"));

					if (body != null) {
						String tmp = "";
						// 本文の改行は「¥n」で区切られている
						String ary[] = body.split("¥n");
						// The split is on the two-character sequence "¥n", not a real newline; for
						// example "A¥nB" becomes "A", separator, "B", separator, so every piece,
						// the last one included, ends with a line separator.
						for (String string : ary) {
							tmp = tmp + string + System.getProperty("line.separator");
						}
						body = tmp;
					} else {
						// サーバーから受け取った文字列が異常です。
						AdCacheUtil.logMessage("サーバーから受け取った文字列が異常です。", LogLevel.WARN);
						InterstitialController.navigateAfterAd(activity);
						return;
					}

					// 表示用に向きを固定する
					InterstitialController.lockOrientation(activity, true);

					// Captured for the OK listener; when it is null the OK button only logs and
					// the dialog stays open.
					final String lul = map.get("lul");

					// レイアウトをセット
					builder.setMessage(body);
					// No listeners go to the builder, because builder listeners dismiss the dialog
					// on click; the real listeners are set on the Buttons after show(), since
					// getButton returns null before the dialog is shown.
					builder.setPositiveButton(map.get("okBtn"), null);
					builder.setNegativeButton(map.get("cancelBtn"), null);

					AdDialogManager.getInstance().dialog = builder.create();
					final AlertDialog dialog = AdDialogManager.getInstance().dialog;
					dialog.show();

					// 表示回数に加算
					AdSettingsLoader.incrementShowCount(activity);
					// ボタンリスナーの設定
					final Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {

							AdCacheUtil.logMessage("肯定が採択", LogLevel.DEBUG);

							if (lul != null) {

								// The dialog is dismissed only when hasResultActivity is false;
								// otherwise it stays open while the link is opened.
								if (!InterstitialController.hasResultActivity(activity)) {
									dismissDialog();
								}

								// リンク先に遷移
								LinkOpener.openLink(activity,
										AdDialogManager.getInstance().cachedHtml, lul);
							}
						}
					});

					final Button cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {

							AdCacheUtil.logMessage("否定が採択", LogLevel.DEBUG);
							// 広告終了時のActivity処理を行う
							dismissDialog();
							// Releases the orientation lock taken before show(), then continues
							// the app's post-ad navigation.
							InterstitialController.lockOrientation(activity, false);

							InterstitialController.navigateAfterAd(activity);
						}
					});
					
					AdCacheUtil.logMessage("Dialog広告の生成:End.", LogLevel.DEBUG);

				}
			});
		}
	}
}
