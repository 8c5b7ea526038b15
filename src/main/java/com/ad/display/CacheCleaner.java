/*
 * Deletes the cached interstitial HTML file for one orientation from the app's internal files and
 * turns off its enabled flag in preferences. clearCache passes the static cacheType to
 * deleteCacheFile and then resets it to 0.
 */
package com.ad.display;

import android.app.Activity;

/**
 * キャッシュの削除処理
 */
class CacheCleaner {

    /**
     * A value of 2 selects the 横型 (landscape) cache. Any other value, including the default 0,
     * selects the 縦型 (portrait) cache.
     */
    static int cacheType;

    /**
     * キャッシュをクリアする処理
     * @param activity
     */
    static void clearCache(Activity activity){
        if(activity == null){
            AdCacheUtil.logMessage("activityがnullです", LogLevel.ERROR);
            return;
        }

        //キャッシュの削除処理
        CacheCleaner.deleteCacheFile(activity, cacheType);

        //cacheTypeの初期化
        cacheType = 0;
    }

    /**
     * キャッシュファイル群の削除処理
     * @param activity
     */
    static void deleteCacheFile(Activity activity, int clearingCacheType) {

        // The flag is set to false only when the file existed. For example, cacheType 0 deletes
        // interstitialCache.1.html and clears cacheFileEnabledP.
        if(clearingCacheType == 2){

            //横型キャッシュの削除
            if (activity.getFileStreamPath("interstitialCache.2.html").exists()) {
                AdCacheUtil.logMessage("削除 Cache File=" + activity.getFileStreamPath("interstitialCache.2.html").getAbsolutePath(), LogLevel.INFO);
                activity.getFileStreamPath("interstitialCache.2.html").delete();
                //Cacheファイルの有効化フラグ更新
                AdCacheUtil.putBooleanPref(activity, "cacheFileEnabledL", false);
            }
        }else{
            //縦型キャッシュの削除
            if (activity.getFileStreamPath("interstitialCache.1.html").exists()) {
                AdCacheUtil.logMessage("削除 Cache File=" + activity.getFileStreamPath("interstitialCache.1.html").getAbsolutePath(), LogLevel.INFO);
                activity.getFileStreamPath("interstitialCache.1.html").delete();
                //Cacheファイルの有効化フラグ更新
                AdCacheUtil.putBooleanPref(activity, "cacheFileEnabledP", false);
            }
        }
    }
}
