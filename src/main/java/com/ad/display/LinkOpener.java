package com.ad.display;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;

class LinkOpener {
    LinkOpener() {}

    /**
     * Reports the click, starts the 30-minute conversion polling, then opens linkUrl with a VIEW
     * intent. Any null argument is logged and nothing is sent or opened.
     */
    static void openLink(Activity activity, String str, String linkUrl) {
        if (activity == null) {
            AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
            return;
        } else if (str == null) {
            AdCacheUtil.logMessage("パラメータ文字列がnullです。", LogLevel.ERROR);
            return;
        } else if (linkUrl == null) {
            AdCacheUtil.logMessage("linkUrlがnullです。", LogLevel.ERROR);
            return;
        } else {
            sendClick(activity, str, linkUrl);
            CvTracker.startCvTimer(activity);
            Uri uri = Uri.parse(linkUrl);
            AdCacheUtil.logMessage(new StringBuilder("遷移先URL = ").append(uri.toString()).toString(), LogLevel.DEBUG);
            activity.startActivity(new Intent("android.intent.action.VIEW", uri));
            return;
        }
    }

    /**
     * Builds the click URL from the tab-separated parameter string and sends it on a background
     * task. dcul and the landing URL str2 are URI-encoded. cid, ck, ccrid, pid and ax are appended
     * raw, so a missing key adds the text null.
     */
    static void sendClick(Activity activity, String str, String str2) {
        if (activity == null || str == null) {
            AdCacheUtil.logMessage("引数の値がnullです。", LogLevel.ERROR);
            return;
        }
        // The parameter string holds tab-separated key/value pairs
        HashMap parseKeyValuePairs = AdCacheUtil.parseKeyValuePairs(str, "\t");
        String str3 = new StringBuilder(String.valueOf("")).append(AdSettingsLoader.getServerUrl()).toString();
        str3 = new StringBuilder(String.valueOf(str3)).append("/iav1/click?os=android").toString();
        str3 = new StringBuilder(String.valueOf(str3)).append(AdSettingsLoader.buildQueryParams(activity)).toString();
        str3 = new StringBuilder(String.valueOf(str3)).append("&dcul=").append(Uri.encode((String) parseKeyValuePairs.get("dcul"))).toString();
        str3 = new StringBuilder(String.valueOf(str3)).append("&cid=").append((String) parseKeyValuePairs.get("cid")).toString();
        str3 = new StringBuilder(String.valueOf(str3)).append("&ck=").append((String) parseKeyValuePairs.get("ck")).toString();
        str3 = new StringBuilder(String.valueOf(str3)).append("&ccrid=").append((String) parseKeyValuePairs.get("ccrid")).toString();
        str3 = new StringBuilder(String.valueOf(str3)).append("&pid=").append((String) parseKeyValuePairs.get("pid")).toString();
        str3 = new StringBuilder(String.valueOf(str3)).append("&ax=").append((String) parseKeyValuePairs.get("ax")).toString();
        str3 = new StringBuilder(String.valueOf(str3)).append("&lul=").append(Uri.encode(str2)).toString();
        // An outer instance is created only because ClickSendTask is an inner class.
        new LinkOpener().new ClickSendTask().execute(new Object[]{activity, str3});
    }

    private class ClickSendTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... objArr) {
            return runInBackground(objArr);
        }

        /**
         * Runs off the main thread. The server response is ignored, and the activity is returned
         * only as the task result.
         */
        protected Activity runInBackground(Object... objArr) {
            AdCacheUtil.logMessage("クリックを送信:Start.", LogLevel.DEBUG);
            Activity activity = AdCacheUtil.toActivity(objArr[0]);
            String asString = AdCacheUtil.asString(objArr[1]);
            if (asString == null || activity == null) {
                AdCacheUtil.logMessage("引数の値がnullです。", LogLevel.ERROR);
                return null;
            }
            AdCacheUtil.fetchUrlContent(asString);
            AdCacheUtil.logMessage("クリックを送信:End.", LogLevel.DEBUG);
            return activity;
        }
    }
}
