/*
 * Holds SDK-wide configuration and runtime state as static fields shared across the package; the
 * class is never instantiated. applySettings copies values from a string map into these fields by
 * fixed keys, converting text to boolean or int. AdSettingsLoader builds that map from the bundled
 * properties asset or from the cached server response. AdSettingsLoader also writes other fields
 * directly, such as the identifiers and the daily show count. Because the fields are plain
 * statics, values last for the process and each later applySettings overwrites only the keys it
 * finds.
 */
package com.ad.display;

import java.util.HashMap;

/**
 * 広告関連のパラメータ設定、管理を行います。
 */
class AdConfig {
	/**
	 * Integer read from the key "mci" and appended unchanged as the mci query parameter of
	 * settings requests.
	 */
	static int mci;

	/**
	 * Integer read from the key "mfi" and appended unchanged as the mfi query parameter.
	 */
	static int mfi;

	static HashMap<String,Object> convertedPackages = new HashMap<String,Object>();
	static HashMap<String,Object> pendingPackages = new HashMap<String,Object>();

	/**
	 * 配信元
	 */
	static String environment = "REAL";
	/**
	 * AdvertisingId
	 */
	static String advertisingId;
	/**
	 * 通信タイムアウト情報(msec)
	 */
	static int timeoutInterval = 5000;
	/**
	 * AdvertisingId
	 */
	static String idfa;

	/**
	 * Set only from the key "success"; Boolean.parseBoolean turns any text other than a
	 * case-insensitive "true" into false.
	 */
	static boolean success;

	/**
	 * While this is false, AdSettingsLoader reruns the server step on every loadSettings call and
	 * fetches again after reading the cache.
	 */
	static boolean enabled;

	/**
	 * Weekday flags, one per day, each set from its own key such as "mondayF"; each stays false
	 * until a source supplies it.
	 */
	static boolean mondayFlag;

	static boolean tuesdayFlag;

	static boolean wednesdayFlag;

	static boolean thursdayFlag;

	static boolean fridayFlag;

	static boolean saturdayFlag;

	static boolean sundayFlag;

	/**
	 * Starts true, unlike the other flags, so it stays on unless a source supplies "movieF".
	 */
	static boolean movieEnabled = true;
		static boolean isFlag;
		/**
		 * トラッキング制限有無
		 */
		static boolean limitAdTracking;
		/**
		 * 設定読み込み済みフラグ
		 */
		static boolean settingsLoaded;

		static boolean alertEnabled;

		/**
		 * 本日の広告表示回数
		 */
		static int showCount;

		static int maxCount;
		/**
		 * impsId
		 */
		static String impsId;
		/**
		 * uuid
		 */
		static String deviceUuid;

		static int counter = 0;

		static int freq;

		static int minExecCount;

		/**
		 * Set from "fromHHMM1" by Integer.parseInt, so "0930" is stored as 930, while text like
		 * "09:30" throws and stops the remaining keys.
		 */
		static int fromTime1;

		static int toTime1;

		static int fromTime2;

		static int toTime2;

		/**
		 * While this is null, AdSettingsLoader.loadSettings reads the asset properties file; once
		 * any source sets "sak", that read is skipped.
		 */
		static String adSlotKey;

		/**
		 * 回転(初期値:AUTO)
		 */
		static String rotation = "AUTO";
		/**
		 * グレー背景表示:TRUE/FALSE
		 */
		static String showGrayBack = "FALSE";

		static String pauseAppVersion;

		/**
		 * 指定したデータから広告関連のパラメータの設定を行います。
		 *
		 * @param configData	設定内容
		 * @return true:処理結果
		 */
		static boolean applySettings(HashMap <String,String> configData) {

			// One try wraps every key, so a NumberFormatException on an integer key keeps the keys
			// checked before it and skips all later ones; e.g. maxCount="ten" keeps the day flags
			// and mci but drops pauseAppVer through rotation. A null map fails on the first get
			// and is caught the same way.
			try
			{
				// An absent key leaves the field's previous value, so repeated calls merge sources
				// rather than reset fields.
				if (configData.get("success") != null)
				{
					AdConfig.success = Boolean.parseBoolean(configData.get("success"));
				}
				if (configData.get("enabled") != null)
				{
					AdConfig.enabled = Boolean.parseBoolean(configData.get("enabled"));
				}
				if (configData.get("mondayF") != null)
				{
					AdConfig.mondayFlag = Boolean.parseBoolean(configData.get("mondayF"));
				}
				if (configData.get("tuesdayF") != null)
				{
					AdConfig.tuesdayFlag = Boolean.parseBoolean(configData.get("tuesdayF"));
				}
				if (configData.get("wednesdayF") != null)
				{
					AdConfig.wednesdayFlag = Boolean.parseBoolean(configData.get("wednesdayF"));
				}
				if (configData.get("thursdayF") != null)
				{
					AdConfig.thursdayFlag = Boolean.parseBoolean(configData.get("thursdayF"));
				}
				if (configData.get("fridayF") != null)
				{
					AdConfig.fridayFlag = Boolean.parseBoolean(configData.get("fridayF"));
				}
				if (configData.get("saturdayF") != null)
				{
					AdConfig.saturdayFlag = Boolean.parseBoolean(configData.get("saturdayF"));
				}
				if (configData.get("sundayF") != null)
				{
					AdConfig.sundayFlag = Boolean.parseBoolean(configData.get("sundayF"));
				}
				if (configData.get("env") != null)
				{
					AdConfig.environment = configData.get("env");
				}
				if (configData.get("mci") != null)
				{
					AdConfig.mci = Integer.parseInt(configData.get("mci"));
				}
				if (configData.get("mfi") != null)
				{
					AdConfig.mfi = Integer.parseInt(configData.get("mfi"));
				}
				if (configData.get("movieF") != null)
				{
					AdConfig.movieEnabled = Boolean.parseBoolean(configData.get("movieF"));
				}
				if (configData.get("isF") != null)
				{
					AdConfig.isFlag = Boolean.parseBoolean(configData.get("isF"));
				}
				if (configData.get("alertF") != null)
				{
					AdConfig.alertEnabled = Boolean.parseBoolean(configData.get("alertF"));
				}
				if (configData.get("maxCount") != null)
				{
					AdConfig.maxCount = Integer.parseInt(configData.get("maxCount"));
				}
				if (configData.get("pauseAppVer") != null)
				{
					AdConfig.pauseAppVersion = configData.get("pauseAppVer");
				}
				if (configData.get("fromHHMM1") != null)
				{
					AdConfig.fromTime1 = Integer.parseInt(configData.get("fromHHMM1"));
				}
				if (configData.get("toHHMM1") != null)
				{
					AdConfig.toTime1 = Integer.parseInt(configData.get("toHHMM1"));
				}
				if (configData.get("fromHHMM2") != null)
				{
					AdConfig.fromTime2 = Integer.parseInt(configData.get("fromHHMM2"));
				}
				if (configData.get("toHHMM2") != null)
				{
					AdConfig.toTime2 = Integer.parseInt(configData.get("toHHMM2"));
				}
				if (configData.get("freq") != null)
				{
					AdConfig.freq = Integer.parseInt(configData.get("freq"));
				}
				if (configData.get("minExecCount") != null)
				{
					AdConfig.minExecCount = Integer.parseInt(configData.get("minExecCount"));
				}
				if(configData.get("sak") != null)
				{
					AdConfig.adSlotKey = configData.get("sak");
				}
				// Only positive values replace the 5000 msec default or the previous value, so "0"
				// or "-5" is ignored; LoadingDialog uses this value as the delay before its
				// timeout check.
				if( configData.get("timeoutInterval") != null )
				{
					int timeout = Integer.parseInt(configData.get("timeoutInterval"));
					if(timeout > 0)
					timeoutInterval = timeout;
				}
				if( configData.get("showGrayBack") != null)
				{
					String showGrayBackValue = configData.get("showGrayBack");
					// Empty text is ignored; only the exact text "TRUE" later lets LoadingDialog
					// hide itself on timeout.
					if(showGrayBackValue != null && !showGrayBackValue.isEmpty()) {
						AdConfig.showGrayBack = showGrayBackValue;
					}
				}
				if( configData.get("rotation") != null)
				{
					// Any value replaces the "AUTO" default as given, including empty text.
					AdConfig.rotation = configData.get("rotation");
				}

			}
			catch (Exception ex)
			{
				AdCacheUtil.logDebug("Exception:" + ex);
			}

			// Returns true even after an exception, so callers can't detect a partial apply from
			// the result.
			return true;
		}
}
