/*
 * Fills AdConfig's static fields in stages and keeps identifiers and counters in AdCacheUtil
 * preferences. loadSettings is the entry point. It reads the bundled properties asset while no
 * slot key is known, then loads the advertising ID, a device UUID and the stored impsId, each only
 * while still unset. It then refreshes today's show count and finally runs the server settings
 * step. fetchSettingsFromServer passes the settings URL and the cache file name to
 * AdCacheUtil.saveCache, and loadLocalSettings parses that file back through
 * AdConfig.applySettings. loadSettings and loadSettingsWithRefresh are static synchronized and so
 * share the class lock; SettingsLoadTask runs loadSettingsWithRefresh on an AsyncTask thread.
 */
package com.ad.display;

import android.app.Activity;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

class AdSettingsLoader
{
	/**
	 * Returns false only when the asset read or the server step fails; the identifier loads report
	 * errors only in the log and leave their field null, so they are tried again on the next call.
	 */
	static synchronized boolean loadSettings(Activity activity)
	{
		boolean loadSettingsResult = true;
		AdCacheUtil.logDebug("メタファイル読み込み:Start.");
		
		// Skipped once adSlotKey has been set by the asset file or a server response containing
		// "sak"; a failed read returns false before any identifier is loaded.
		if(AdConfig.adSlotKey == null)
		{
			AdCacheUtil.logMessage("設定ファイルを読み込みます。", LogLevel.INFO);
			loadSettingsResult =  loadConfigFromAssets(activity);
			
			// ロード結果による制御
			if(!loadSettingsResult) return false;
		}

		// Also stays null when tracking is limited or the lookup fails, so in those cases the
		// lookup repeats on every call.
		if(AdConfig.advertisingId == null)
		{
			AdCacheUtil.logMessage("AdvertisingIdを読み込みます。", LogLevel.INFO);
			loadAdvertisingId(activity);
		}

		if(AdConfig.deviceUuid == null)
		{
			AdCacheUtil.logMessage("保存データを読み込みます。", LogLevel.INFO);
			loadDeviceUuid(activity);
		}
		
		// Stays null when no impsId was saved, so the preference is read again on the next call.
		if(AdConfig.impsId == null)
		{
			AdCacheUtil.logMessage("impsIdを読み込みます。", LogLevel.INFO);
			restoreImpsId(activity);
		}
		
		// Runs on every call so that a day change resets the count even after settings are loaded.
		AdConfig.showCount = getShowCount(activity);
		
		// The server step runs until a load succeeds and again on every later call while enabled
		// is false; once both are true, a call only refreshes the identifiers and the count.
		if(!AdConfig.settingsLoaded || ! AdConfig.enabled )
		{
			AdCacheUtil.logMessage("中間サーバー設定を読み込みます。", LogLevel.INFO);
			loadSettingsResult = loadSettingsWithRefresh(activity, false);
		}

		// ロード結果による制御
		if(!loadSettingsResult) return false;

		AdCacheUtil.logMessage("メタファイル読み込み:End.", LogLevel.DEBUG);
		// Set only after every step passed, so a failed server step makes the next call repeat it.
		AdConfig.settingsLoaded = true;
		return true;
	}

	/*
		広告サーバーIDを保存情報から読み込みます。

		@param		activity		Activity
	*/
	static void restoreImpsId(Activity activity)
	{
		if(activity == null) return;
		String dfpUuid = AdCacheUtil.getStringPref(activity , "dfpUuid");
		AdCacheUtil.logMessage("保存されていたimpsId = " + dfpUuid, LogLevel.DEBUG);

		// Stored empty text counts as no value, leaving impsId unchanged.
		if(dfpUuid != null && dfpUuid.length() > 0)
		{
			AdConfig.impsId = dfpUuid;
		}
	}
	
	/*
		設定ファイルからの読み込み処理です。
		
		@param	activity	Activity
		@return	処理結果
	*/
	static boolean loadConfigFromAssets(Activity activity)
	{
		HashMap <String,String> configData = new HashMap <String,String>();
		
		AssetManager as = activity.getResources().getAssets();
		InputStream inputS = null;
		BufferedReader buffR = null;
		
		try
		{
			try
			{
				String lineStr = "";
				// Opened from the app's assets; if it can't be opened, the catch returns false and
				// no key is applied.
				inputS = as.open("goodADSDK.properties");
				buffR = new BufferedReader(new InputStreamReader(inputS));
				
				while ((lineStr = buffR.readLine()) != null)
				{
					// Splitting on every "=" keeps only the first two pieces: "a=b=c" stores a→b,
					// while "key=" and lines with no "=" are skipped. Keys and values keep any
					// surrounding spaces.
					String[] tmpArray = lineStr.split("=");
					if (tmpArray.length < 2) continue;
					// A repeated key keeps the value from its last line.
					configData.put(tmpArray[0], tmpArray[1]);
					AdCacheUtil.logDebug(lineStr);
				}
			}
			finally
			{
				/*
					*ファイル(Reader)が開いている場合は閉じる
				 */
				if (buffR != null) {
					// Closing the BufferedReader also closes the asset stream; an exception from
					// close reaches the outer catch and returns false.
					buffR.close();
				}
			}
		}
		catch (Exception ex)
		{
			AdCacheUtil.logMessage("設定データの読み込みで異常処理です。：" + ex, LogLevel.ERROR);
			return false;
		}
		
		// 設定データを反映
		AdConfig.applySettings(configData);
		
		// Reached only after the whole file was read; the result of applySettings is ignored
		// because it is always true.
		return true;
	}

	
	/*
		AdvertisingIdとトラッキング制限の有無を取得します。
		
		@param	activity	Activity
		@return	処理結果
	*/
	static boolean loadAdvertisingId(Activity activity)
	{
		try
		{
			AdvertisingIdClient.Info adInfo = null;
					
			// Asks Google Play services through the base context; each caught failure is logged
			// and returns false, leaving advertisingId and idfa unchanged.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getBaseContext());
					
			AdCacheUtil.logMessage("androidAdvertisingId:"+AdConfig.advertisingId, LogLevel.DEBUG);
			AdConfig.limitAdTracking = adInfo.isLimitAdTrackingEnabled();
			AdCacheUtil.logMessage("isLimitAdTrackingEnabled:"+Boolean.toString(AdConfig.limitAdTracking), LogLevel.DEBUG);
			// isLimitAdTrackingEnabledの値が false(制限なし) の場合のみ保存する
			if(!AdConfig.limitAdTracking){
				// advid carries the SHA-256 hex of the ID while idfa keeps the raw ID; both come
				// from the same getId result.
				AdConfig.advertisingId = AdCacheUtil.sha256Hex(adInfo.getId());
				AdConfig.idfa = adInfo.getId();
			}else{
				AdCacheUtil.logMessage("トラッキング制限のため、AdvertisingIdの取得を中断しました。", LogLevel.INFO);
			}
			
			return true;
		}
		
		catch(com.google.android.gms.common.GooglePlayServicesRepairableException ex)
		{
			AdCacheUtil.logMessage("GooglePlayServicesRepairableException:" + ex, LogLevel.ERROR);
			return false;
		}

		catch(IllegalStateException ex)
		{
			AdCacheUtil.logMessage("IllegalStateException:" + ex, LogLevel.ERROR);
			return false;
		}

		catch(IOException ex)
		{
			AdCacheUtil.logMessage("IOException:" + ex, LogLevel.ERROR);
			return false;
		}

		catch(com.google.android.gms.common.GooglePlayServicesNotAvailableException ex)
		{
			AdCacheUtil.logMessage("GooglePlayServicesNotAvailableException:" + ex, LogLevel.ERROR);
			return false;
		}
		
		catch(Exception ex)
		{
			AdCacheUtil.logMessage("Exception:" + ex, LogLevel.ERROR);
			return false;
		}
	}

	/*
		UUIDを設定します。

		@param		activity		Activity

	*/
	static void loadDeviceUuid(Activity activity)
	{
		// Reuses the persisted value so the UUID stays the same across launches; a new one is made
		// only when none, or empty text, is stored.
		String uuid = AdCacheUtil.getStringPref(activity , "uuid");
		
		if( (uuid == null) || uuid.length() == 0 )
		{
			// The stored value is the hex hash of a random UUID, not the dashed UUID form.
			uuid = AdCacheUtil.sha256Hex(UUID.randomUUID().toString());
			AdCacheUtil.putStringPref(activity, "uuid", uuid);
		}
		
		AdConfig.deviceUuid = uuid;
		
		AdCacheUtil.logMessage("UUID = " + AdConfig.deviceUuid, LogLevel.DEBUG);
	}
	
	
	/*
		中間サーバーへのアクセス時にクエリパラメータとして設定する内容を作成します。

		@param		activity		Activity
		@return		クエリパラメータ

	*/
	static String buildQueryParams(Activity activity)
	{
		if(activity == null)
		{
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
			return null;
		}

		// Each pair begins with "&" so the result can be appended directly after "os=android" in
		// buildSettingsUrl.
		String params = "";
		
		// These values are inserted without encoding, and a null field becomes the literal text
		// "null" through string concatenation.
		params = params + "&sak=" + AdConfig.adSlotKey;	// 設置する広告枠の種別
		params = params + "&uuid=" + AdConfig.deviceUuid;	// UUID
		params = params + "&advid=" + AdConfig.advertisingId;
		params = params + "&idfa=" + AdConfig.idfa;
		params = params + "&dfpUuid=" + AdConfig.impsId;
		params = params + "&mci=" + AdConfig.mci;
		params = params + "&mfi=" + AdConfig.mfi;
		// Fixed SDK version sent with every request.
		params = params + "&sdkver=" + "2.0";

		// Only the app version, the OS level and the Build fields go through Uri.encode, so a
		// space in a model name is sent as %20.
		params = params + "&appver=" + Uri.encode(AdCacheUtil.getAppVersionName(activity));		// アプリケーションのバージョン
		params = params + "&osver=" + Uri.encode(Integer.toString(Build.VERSION.SDK_INT)); // android osのバージョン
		
		AdCacheUtil.logMessage("Build.DEVICE = " + Build.DEVICE, LogLevel.DEBUG);
		AdCacheUtil.logMessage("Build.HARDWARE = " + Build.HARDWARE, LogLevel.DEBUG);
		AdCacheUtil.logMessage("Build.MODEL = " + Build.MODEL, LogLevel.DEBUG);
		AdCacheUtil.logMessage("Build.PRODUCT = " + Build.PRODUCT, LogLevel.DEBUG);
		
		params = params + "&device=" + Uri.encode(Build.DEVICE);
		params = params + "&hardware=" + Uri.encode(Build.HARDWARE);
		params = params + "&model=" + Uri.encode(Build.MODEL);
		params = params + "&product=" + Uri.encode(Build.PRODUCT);

		return params;
	}
	
	
	/*
		広告サーバーから設定を取得します。
		
		@param	activity	Activity
		@param	isForce		trueの場合はキャッシュの有無に関わらず再取得する
		@return true:設定取得成功 false：設定取得失敗
	*/
	static synchronized boolean loadSettingsWithRefresh(Activity activity, boolean isForce)
	{
		// Stays true unless the refetch near the end fails, so the earlier fetches never affect
		// the return value; a forced call always returns true.
		boolean result = true;
		File cacheFile = null;
		
		cacheFile = activity.getFileStreamPath("interstitialCache.meta.dat");
		
		// No cache file means a fetch; a file that exists is fetched again only when isForce is
		// set, and otherwise the cached file is reused. A null cacheFile takes the else branch.
		if ( (cacheFile != null) && !(cacheFile.exists()) )
		{
			AdCacheUtil.logMessage("中間サーバーから設定データを読み込みます。", LogLevel.INFO);
			AdSettingsLoader.fetchSettingsFromServer(activity);
		}
		else
		{
			if(isForce)
			{
				AdCacheUtil.logMessage("中間サーバーから設定データを読み直します。", LogLevel.INFO);
				AdSettingsLoader.fetchSettingsFromServer(activity);
			}
		}
		
		// Parses the cache file whether or not a fetch ran or succeeded.
		loadLocalSettings(activity);
		
		// 有効でない場合はサーバーから設定を取得し直す
		if( !AdConfig.enabled && (!isForce) )
		{
			// Skipped on forced calls, which already fetched above. The file this fetch writes is
			// not parsed here; the next loadSettings call reads it, since that call reruns this
			// method while enabled stays false. E.g. on a first run: fetch, parse enabled=false,
			// fetch again, return that fetch's result.
			result = AdSettingsLoader.fetchSettingsFromServer(activity);
			
			if(!result)
			{
				AdCacheUtil.logMessage("中間サーバーから設定データの取得に失敗しました。", LogLevel.WARN);
			}
		}

		return result;
	}
	
	/*
		サーバーから設定を取得するためのurlを作成し、urlから設定内容を取得します。
		
		@param	activity	Activity
		@return true:設定取得成功 false：設定取得失敗
	*/
	static boolean fetchSettingsFromServer(Activity activity)
	{
		if(activity == null)
		{
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
			return false;
		}

		int updateSettingsTime = 0;
		// The full settings URL, passed to saveCache together with the cache file name.
		String queryParams = buildSettingsUrl(activity);
		boolean result = false;
		Date currentTime = new Date();
		
		// Captured before saving and stored as settingLastUpdatedTime only when the save succeeds.
		updateSettingsTime = AdCacheUtil.toUnixSeconds(currentTime);
		result = AdCacheUtil.saveCache(queryParams, "interstitialCache.meta.dat", activity);

		if (!result)
		{
			AdCacheUtil.logMessage("設定データの保存に失敗しました。", LogLevel.ERROR);
			return false;
		}

		AdCacheUtil.logMessage("中間サーバーから設定データの取得に成功しました。", LogLevel.INFO);
		AdCacheUtil.putIntPref(activity , "settingLastUpdatedTime" , updateSettingsTime);
		
		AdCacheUtil.logMessage("設定データの保存:Success.", LogLevel.DEBUG);
		
		// 毎回取得
		AdCacheUtil.logMessage("cvpを読み込みます。", LogLevel.INFO);
		// Runs after every successful save; a failure is only logged, and the method still returns
		// true.
		result = CvTracker.refreshCvLists(activity);
		
		if(!result)
		{
			AdCacheUtil.logMessage("cvpの読み込みに失敗しました", LogLevel.ERROR);
		}
		
		// InterstitialController.adLoaded is static, so checkCv runs once per process, after the
		// first successful save, and not on later fetches.
		if(!InterstitialController.adLoaded)
		{
			AdCacheUtil.logMessage("cvpのチェックを実行します。", LogLevel.INFO);
			CvTracker.checkCv(activity, false);
			InterstitialController.adLoaded = true;
		}
		
		return true;
	}

	
	/*
		設定内容をAdConfigクラスのメンバに保存します。
	*/
	static void loadLocalSettings(Activity activity)
	{
		HashMap<String,String> configMap = new HashMap<String,String>();
		String json = "";
		
		AdCacheUtil.logMessage("設定保存ファイルの読み込み:Start.", LogLevel.DEBUG);
		
		json = AdCacheUtil.readCacheFile(activity , "interstitialCache.meta.dat");
		AdCacheUtil.logMessage("キャッシュファイルの内容:" + json, LogLevel.DEBUG);

		// CRLF is first normalized and then every newline removed, so content spread over several
		// lines joins into one comma-separated string before parsing.
		json = json.replaceAll("\r\n", "\n");
		json = json.replaceAll("\n" , "");
		
		// Pairs are split on ","; applySettings keeps the current value of any field whose key is
		// absent.
		configMap = AdCacheUtil.parseKeyValuePairs(json, ",");
		AdConfig.applySettings(configMap);
		
		AdCacheUtil.logMessage("設定保存ファイルの読み込み:End.", LogLevel.DEBUG);
	}
	
	
	/*
		広告サーバーへ設定取得する為のurlを生成します。

		@param		activity		Activity
		@return		設定取得url

	*/
	static String buildSettingsUrl(Activity activity)
	{
		if(activity == null)
		{
			AdCacheUtil.logMessage("activityがnullです", LogLevel.ERROR);
			return null;
		}

		String urlStr = "";
		String params = "";
		
		params = params + "os=android";
		// With the default environment this gives getServerUrl() +
		// "/iav1/settings?os=android&sak=...&product=...".
		urlStr = urlStr + getServerUrl() + "/iav1/settings?" + params + buildQueryParams(activity);
		
		return urlStr;
	}
	
	/*
		広告サーバーIDを保存します。

		@param activity	Activity
		@param impsId	広告サーバーID
	*/
	static void saveImpsId(Activity activity, String impsId)
	{
		if(activity == null)
		{
			AdCacheUtil.logMessage("activityがnullです", LogLevel.ERROR);
			return;
		}

		// A null or empty ID leaves both the current impsId and the preference untouched.
		if(impsId == null || impsId.length() == 0)
		{
			AdCacheUtil.logMessage("広告サーバーIDが取得できませんでした。", LogLevel.DEBUG);
			return;
		}

		// Memory and the preference are updated together so restoreImpsId returns the same value
		// on the next launch.
		AdConfig.impsId= impsId;
		AdCacheUtil.putStringPref(activity, "dfpUuid", impsId);
	}
	
	/*
		広告の表示に成功した際にカウントアップし、表示回数を記録します。

		@param	activity	Activity
	 */
	static void incrementShowCount(Activity activity)
	{
		if(activity == null)
		{
			AdCacheUtil.logMessage("activityがnullです", LogLevel.ERROR);
			return;
		}

		// Rereads through getShowCount so a day change resets the count first: 5 shown yesterday
		// gives 1 today, not 6.
		AdConfig.showCount = getShowCount(activity);
		AdConfig.showCount++;
		AdCacheUtil.logMessage("本日の広告表示回数:" + AdConfig.showCount, LogLevel.INFO);
		AdCacheUtil.putIntPref(activity, "showCount", AdConfig.showCount);
	}
	
	/*
		広告表示回数を返却します。

		@param	activity	Activity
		@return		本日の広告表示回数
	 */
	static int getShowCount(Activity activity)
	{
		int imcrementShowCount = 0;
		String showCountLastUpdatedDate = "";
		String tagDateStr = "";

		if(activity == null)
		{
			AdCacheUtil.logMessage("activityがnullです", LogLevel.ERROR);
			return 0;
		}

		imcrementShowCount = AdCacheUtil.getIntPref(activity, "showCount");
		showCountLastUpdatedDate = AdCacheUtil.getStringPref(activity, "showCountLastUpdatedDay");
		tagDateStr = AdCacheUtil.buildTagString();

		/*
		 *最終更新日と異なる場合は表示回数をリセットする
		 */
		if(!tagDateStr.equals(showCountLastUpdatedDate))
		{
			// Any mismatch, including no stored day, resets the count to 0 and records today's
			// tag, so the reset happens only once per day.
			AdCacheUtil.logMessage("日の表示回数をリセットしました。", LogLevel.INFO);
			imcrementShowCount = 0;
			AdCacheUtil.putIntPref(activity, "showCount", imcrementShowCount );
			AdCacheUtil.putStringPref(activity, "showCountLastUpdatedDay", tagDateStr);
		}

		return imcrementShowCount;
	}
	
	
	/*
		サーバーからの設定取得処理を非同期で実行します。
	*/
	static void loadSettingsAsync(Activity activity, boolean isForce)
	{
		if(activity == null)
		{
			AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
			return;
		}

		// 非同期でサーバーから設定値を取得する
		AdSettingsLoader adSettingsLoader = new AdSettingsLoader();
		// SettingsLoadTask is a non-static inner class, so an outer instance is created only to
		// construct it; isForce must be set before execute.
		SettingsLoadTask task = adSettingsLoader.new SettingsLoadTask();
		task.isForce = isForce;
		task.execute(activity);
		
		// Logged as soon as execute returns, while the background load may still be running.
		AdCacheUtil.logMessage("設定データをリロードします。", LogLevel.INFO);
	}
	
	
	static String getServerUrl()
	{
		// Each named environment maps to a fixed base; any other value, including the default
		// "REAL" or null, falls through to the final return.
		if("TEST".equals(AdConfig.environment))
		{
			return "http://ads.example/test";
		}
		else if("ER".equals(AdConfig.environment))
		{
			return "http://dev.ads.example/ad-middle-server";
		}
		else if("ER_TEST".equals(AdConfig.environment))
		{
			return "http://dev.ads.example/ad-middle-server/test";
		}
		else if("DEV".equals(AdConfig.environment))
		{
			return "http://192.168.11.122:8080/ad-middle-server";
		}
		else if("DEV_TEST".equals(AdConfig.environment))
		{
			return "http://192.168.11.122:8080/ad-middle-server/test";
		}
		else
		{
			return "https://ads.example";
		}
	}
	
	
	private class SettingsLoadTask extends AsyncTask<Activity, Void, Activity>
	{
		/**
		 * Set by loadSettingsAsync before execute and read by doInBackground.
		 */
		boolean isForce;

		/*
			バックグラウンド処理です。非同期で中間サーバーから設定データを読み込みます。
		 */
		@Override
		protected Activity doInBackground(Activity... activities)
		{
			// Passes the argument through AdCacheUtil.toActivity; a null result skips the load and
			// is returned as is.
			Activity activity = AdCacheUtil.toActivity(activities[0]);
			
			if(activity == null)
			{
				AdCacheUtil.logMessage("activityがnullのため、中間サーバー設定読み込み処理を中断しました。", LogLevel.ERROR);
			}
			else
			{
				// The result is ignored; this thread waits on the class lock while loadSettings or
				// another synchronized load is running.
				loadSettingsWithRefresh(activity, isForce);
			}

			return activity;
		}
	}
	
}
