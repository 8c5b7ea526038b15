/*
 * Caches the device's advertising id in private shared preferences. fetchIdfa queries Play
 * services at most once per refresh interval, then stores the id Base64-encoded, its
 * limit-ad-tracking flag and the fetch time. getIdfa reads it back as an empty string when
 * tracking is limited, nothing is stored or decoding fails.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;

public class AdvertisingIdHelper {
	public static void fetchIdfa(final Context context) {
		SharedPreferences pref = context.getSharedPreferences("adfurikun_adpref.dat", Context.MODE_PRIVATE);
		
		// Skip the lookup while the cached id is still fresh
		long last_fetch = pref.getLong("idfa_time", -1);
		long now = (new Date()).getTime();
		// A missing timestamp (-1) always forces a fetch, as does an elapsed time equal to or past
		// the interval.
		if (last_fetch != -1 && AdConstants.IDFA_REFRESH_INTERVAL > (now - last_fetch)) {
			return;
		}

		try {
			if (Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient") == null) {
				return;
			}
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if (adInfo == null) {
				return;
			}
			String adId = adInfo.getId();
			boolean isLAT = adInfo.isLimitAdTrackingEnabled();
			// An empty id leaves the old cache and timestamp untouched, so the next call retries.
			if (!TextUtils.isEmpty(adId)) {
				
				String key = new String(Base64.encode(adId.getBytes(), Base64.NO_WRAP));
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("idfa", key);
				edit.putBoolean("idfa_limit", isLAT);
				edit.putLong("idfa_time", now);
				edit.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getIdfa(final Context context) {
		SharedPreferences pref = context.getSharedPreferences("adfurikun_adpref.dat", Context.MODE_PRIVATE);
		// The limit flag overrides any stored id.
		if (pref.getBoolean("idfa_limit", false)) {
			return "";
		}
		String adId = pref.getString("idfa","");
		if (!TextUtils.isEmpty(adId)) {
			try {
				byte[] key = Base64.decode(adId, Base64.NO_WRAP);
				return new String(key);
			} catch(Exception e) {
				return "";
			}
		}
		return "";
	}
}
