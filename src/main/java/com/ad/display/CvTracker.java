/*
 * Works out which installed apps count as conversions and reports each one to the ad server.
 * fetchCvList downloads the server's package list and records every installed, not yet converted
 * match in AdConfig.pendingPackages. checkCv starts one CvSendTask per pending non-system package,
 * and each success moves that package into AdConfig.convertedPackages. Both maps are static state
 * shared with these background tasks and the timer thread. Checks run either every 10 seconds for
 * 30 minutes after startCvTimer, or at most once per 86400 seconds through runCvCheck and
 * checkCvDaily.
 */
package com.ad.display;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks conversions. Installed packages named by the server stay pending in pendingPackages until
 * a send succeeds, then move to convertedPackages. Both key sets persist as string lists in
 * preferences.
 */
class CvTracker {
    /**
     * Unix-seconds deadline for timer-driven checks. It is overwritten on each startCvTimer, so a
     * later start moves the deadline for every task already on the shared timer.
     */
    static int checkEndTime = 0;
    /**
     * One timer is shared by every startCvTimer call. Once the deadline has passed it is cancelled
     * and replaced, so that a later startCvTimer can schedule again.
     */
    private static Timer timer = new Timer();

    CvTracker() {
    }

    /**
     * Fetches first and then loads either map from preferences only if it is still null, so maps
     * filled by the fetch are kept. It returns true whatever happens.
     */
    static boolean refreshCvLists(Activity activity) {
        fetchCvList(activity);
        if (AdConfig.convertedPackages == null) {
            AdConfig.convertedPackages = AdCacheUtil.listToMap(AdCacheUtil.loadStringList(activity, "cvListKey"));
        }
        if (AdConfig.pendingPackages == null) {
            AdConfig.pendingPackages = AdCacheUtil.listToMap(AdCacheUtil.loadStringList(activity, "nonCvListKey"));
        }
        return true;
    }

    static void fetchCvList(Activity activity) {
        if (activity == null) {
            AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
            return;
        }

        // Taken before the network call, so the stored update time is the moment the request
        // started.
        int toUnixSeconds = AdCacheUtil.toUnixSeconds(new Date());

        String fetchUrlContent = AdCacheUtil.fetchUrlContent(buildCvListUrl(activity));
        // Any response that does not begin with "success" leaves both maps and the saved lists
        // unchanged.
        if (fetchUrlContent == null || !fetchUrlContent.startsWith("success")) {
            AdCacheUtil.logMessage("CVリストの取得文字列が異常です。", LogLevel.ERROR);
            return;
        }
        HashMap<String, Object> csvToMap = AdCacheUtil.csvToMap(fetchUrlContent);
        AdConfig.pendingPackages.clear();
        // Replaces the in-memory converted map with the saved copy, so packages that CvSendTask
        // already persisted are excluded from pending.
        AdConfig.convertedPackages = AdCacheUtil.listToMap(AdCacheUtil.loadStringList(activity, "cvListKey"));
        PackageManager packageManager = activity.getPackageManager();
        List<ApplicationInfo> applicationInfoList = new ArrayList<>();
        try {
            applicationInfoList = packageManager.getInstalledApplications(0);
        } catch (Exception e) {
            AdCacheUtil.logMessage("インストール済パッケージ情報の取得に失敗.スキップします.", LogLevel.ERROR);
            // In this case pending stays empty in memory, while the saved lists and the last
            // update time keep their earlier values.
            return;
        }
        // Remember installed packages from the server list that have not converted yet
        for (ApplicationInfo applicationInfo : applicationInfoList) {
            // System apps are not filtered here, unlike in checkCv.
            String packageName = applicationInfo.packageName;
            if (csvToMap.get(packageName) != null && AdConfig.convertedPackages.get(packageName) == null) {
                AdCacheUtil.logMessage("未CVPackage:" + packageName, LogLevel.DEBUG);
                AdConfig.pendingPackages.put(packageName, new Object());
            }
        }

        saveCvLists(activity);
        // Written only after both lists are saved, so it marks a completed refresh.
        AdCacheUtil.putIntPref(activity, "cvHashmapLastUpdatedTime", toUnixSeconds);
    }

    /**
     * Stores only the keys; the map values are placeholder objects. A null map is skipped, so its
     * stored list keeps its previous contents.
     */
    private static void saveCvLists(Activity activity) {
        AdCacheUtil.logMessage("SharedPreferencesの更新", LogLevel.DEBUG);
        if (AdConfig.convertedPackages != null) {
            AdCacheUtil.saveStringList(activity, "cvListKey", AdCacheUtil.setToList(AdConfig.convertedPackages.keySet()));
        }
        if (AdConfig.pendingPackages != null) {
            AdCacheUtil.saveStringList(activity, "nonCvListKey", AdCacheUtil.setToList(AdConfig.pendingPackages.keySet()));
        }
    }

    /**
     * Server base URL, then the fixed path, then the shared query parameters from
     * AdSettingsLoader.
     */
    private static String buildCvListUrl(Activity activity) {
        String updateUrl = AdSettingsLoader.getServerUrl();
        updateUrl += "/iav1/cvurlscheme?os=android";
        return updateUrl + AdSettingsLoader.buildQueryParams(activity);
    }

    /**
     * Synchronized on the class, together with checkCvDaily. When fromTimer is true the call comes
     * from the timer, which is cancelled and replaced once checkEndTime has passed. When fromTimer
     * is false the deadline is not checked.
     */
    static synchronized void checkCv(Activity activity, boolean fromTimer) {
        PackageManager packageManager;
        AdCacheUtil.logMessage("CV計測:Start.", LogLevel.DEBUG);
        if (activity == null) {
            AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
            return;
        }
        if (fromTimer) {
            AdCacheUtil.logMessage("CVチェック：" + checkEndTime + " <= " + AdCacheUtil.toUnixSeconds(new Date()), LogLevel.DEBUG);
            // Example: a start at 1000 sets the deadline to 2800, so the run at 2800 or later
            // cancels instead of checking.
            if (checkEndTime <= AdCacheUtil.toUnixSeconds(new Date())) {
                // Cancelling drops every task on this timer. The new Timer is needed because a
                // cancelled Timer rejects further scheduling.
                timer.cancel();
                timer = new Timer();
                AdCacheUtil.logMessage("CVチェック終了時刻を過ぎているので終了", LogLevel.DEBUG);
                AdCacheUtil.logMessage(String.valueOf(checkEndTime), LogLevel.DEBUG);
                return;
            }
        }
        packageManager = activity.getPackageManager();
        List<ApplicationInfo> applicationInfoList = new ArrayList<>();
        try {
            applicationInfoList = packageManager.getInstalledApplications(0);
        } catch (Exception e) {
            AdCacheUtil.logDebug("インストール済みパッケージ情報取得に失敗したため終了");
            return;
        }
        for (ApplicationInfo applicationInfo : applicationInfoList) {
            // Skip system apps
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                String packageName = applicationInfo.packageName;
                // Lookup in pendingPackages, which is shared with the send tasks and filled by
                // fetchCvList.
                if (AdConfig.pendingPackages.get(packageName) != null) {
                    AdCacheUtil.logMessage("CV送信:" + packageName, LogLevel.DEBUG);
                    // Sends are not awaited, so "End" is logged before they finish. A package
                    // still pending at the next 10-second tick can be queued again.
                    new CvTracker().new CvSendTask().execute(activity, packageName);
                }
            }
        }
        AdCacheUtil.logMessage("CV計測:End.", LogLevel.DEBUG);
    }

    static String buildCvUrl(Activity activity, String packageName) {
        String cvUrl = AdSettingsLoader.getServerUrl();
        cvUrl += "/iav1/cv?os=android";
        cvUrl += AdSettingsLoader.buildQueryParams(activity);
        // The package name is appended without URI encoding.
        return cvUrl + "&cvs=" + packageName;
    }

    /**
     * An inner class, so it needs a CvTracker instance to create. It expects params in the order
     * activity, then package name.
     */
    private class CvSendTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            return runInBackground(params);
        }

        protected Activity runInBackground(Object... params) {
            AdCacheUtil.logDebug("CV送信:Start.");
            Activity activity = AdCacheUtil.toActivity(params[0]);
            String packageName = AdCacheUtil.asString(params[1]);
            if (activity == null || packageName == null) {
                return null;
            }
            String fetchUrlContent = AdCacheUtil.fetchUrlContent(buildCvUrl(activity, packageName));
            AdCacheUtil.logMessage("Conversion送信", LogLevel.DEBUG);
            // A null or empty body counts as a failure. The package stays pending so that a later
            // check retries it.
            if (fetchUrlContent == null || fetchUrlContent.length() == 0) {
                AdCacheUtil.logDebug("Conversion送信に失敗");
                return activity;
            }
            // The package moves from pending to converted before saving, so the persisted lists
            // agree with memory.
            AdConfig.convertedPackages.put(packageName, new Object());
            AdConfig.pendingPackages.remove(packageName);
            saveCvLists(activity);
            AdCacheUtil.logMessage("CV送信:End.", LogLevel.DEBUG);
            return activity;
        }
    }

    static void startCvTimer(final Activity activity) {
        if (activity == null) {
            AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
            return;
        }
        // The first run happens at once (delay 0) and then every 10000 ms. Each call adds another
        // task to the same timer, so repeated calls run several checks per period until the shared
        // deadline.
        if (timer != null) {
            TimerTask checkTask = new TimerTask() {
                @Override
                public void run() {
                    checkCv(activity, true);
                }
            };
            // Check every 10 seconds for the next 30 minutes
            checkEndTime = AdCacheUtil.toUnixSeconds(new Date()) + 1800;
            try {
                timer.scheduleAtFixedRate(checkTask, 0, 10000);
            } catch (Exception e) {
                // The task is not scheduled, but checkEndTime has already been moved.
                AdCacheUtil.logMessage("Timer例外を観測しました。", LogLevel.ERROR);
            }
        }
    }

    /**
     * The stored time is widened to long before adding 86400, so the sum cannot overflow int.
     * Example: stored 100000 and now 186400 gives 186400 <= 186400, so the check runs. The new
     * timestamp is written only after checkCv returns.
     */
    static synchronized void checkCvDaily(Activity activity) {
        if (activity == null) {
            AdCacheUtil.logMessage("activityがnullのため処理を中断しました。", LogLevel.ERROR);
        } else {
            int toUnixSeconds = AdCacheUtil.toUnixSeconds(new Date());
            if (((long) AdCacheUtil.getIntPref(activity, "cvCheckUpdatedTimeThenBack")) + 86400 <= ((long) toUnixSeconds)) {
                checkCv(activity, false);
                AdCacheUtil.putIntPref(activity, "cvCheckUpdatedTimeThenBack", toUnixSeconds);
            }
        }
    }

    /**
     * Runs the daily check on an AsyncTask background thread instead of the calling thread.
     */
    static void runCvCheck(Activity activity) {
        if (activity == null) {
            AdCacheUtil.logMessage("activityがnullのため処理を中断しました。", LogLevel.ERROR);
        } else {
            new CvTracker().new CvCheckTask().execute(activity);
        }
    }

    private class CvCheckTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            return runInBackground(params);
        }

        /**
         * Returns the activity, or null when the argument was not an Activity.
         */
        protected Activity runInBackground(Object... params) {
            Activity activity = AdCacheUtil.toActivity(params[0]);
            if (activity == null) {
                AdCacheUtil.logMessage("activityがnullのため処理を中断しました", LogLevel.ERROR);
            } else {
                checkCvDaily(activity);
            }
            return activity;
        }
    }
}
