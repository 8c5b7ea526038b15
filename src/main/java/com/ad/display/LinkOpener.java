/*
 * Handles an ad tap. After validating its inputs, openLink reports the click to the server, starts
 * CvTracker's conversion timer and then opens the link with an ACTION_VIEW intent. The click
 * report goes out on a ClickSendTask, so opening the link does not wait for it.
 */
package com.ad.display;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;

class LinkOpener {
    LinkOpener() {}

    /**
     * Any null argument logs an error and returns before anything is sent or opened.
     */
    static void openLink(Activity activity, String params, String linkUrl) {
        if (activity == null) {
            AdCacheUtil.logMessage("activityがnullです。", LogLevel.ERROR);
            return;
        } else if (params == null) {
            AdCacheUtil.logMessage("パラメータ文字列がnullです。", LogLevel.ERROR);
            return;
        } else if (linkUrl == null) {
            AdCacheUtil.logMessage("linkUrlがnullです。", LogLevel.ERROR);
            return;
        } else {
            sendClick(activity, params, linkUrl);
            // Runs on every open, adding another timer task and pushing the 30-minute deadline
            // forward from now.
            CvTracker.startCvTimer(activity);
            Uri uri = Uri.parse(linkUrl);
            AdCacheUtil.logMessage("遷移先URL = " + uri, LogLevel.DEBUG);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return;
        }
    }

    /**
     * Builds the click URL from the tab-separated parameter string and sends it on a background
     * task. dcul and linkUrl are URI-encoded. cid, ck, ccrid, pid and ax are appended
     * raw, so a missing key adds the text null.
     */
    static void sendClick(Activity activity, String params, String linkUrl) {
        if (activity == null || params == null) {
            AdCacheUtil.logMessage("引数の値がnullです。", LogLevel.ERROR);
            return;
        }
        // The parameter string holds tab-separated key/value pairs
        HashMap<String, String> pairs = AdCacheUtil.parseKeyValuePairs(params, "\t");
        // The result reads server/iav1/click?os=android, then the shared query parameters, then
        // dcul, cid, ck, ccrid, pid, ax and lul in that order.
        String clickUrl = AdSettingsLoader.getServerUrl();
        clickUrl += "/iav1/click?os=android";
        clickUrl += AdSettingsLoader.buildQueryParams(activity);
        clickUrl += "&dcul=" + Uri.encode(pairs.get("dcul"));
        clickUrl += "&cid=" + pairs.get("cid");
        clickUrl += "&ck=" + pairs.get("ck");
        clickUrl += "&ccrid=" + pairs.get("ccrid");
        clickUrl += "&pid=" + pairs.get("pid");
        clickUrl += "&ax=" + pairs.get("ax");
        clickUrl += "&lul=" + Uri.encode(linkUrl);
        // A new LinkOpener is needed because ClickSendTask is an inner class. params are the
        // activity, then the click URL.
        new LinkOpener().new ClickSendTask().execute(activity, clickUrl);
    }

    private class ClickSendTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            return runInBackground(params);
        }

        protected Activity runInBackground(Object... params) {
            AdCacheUtil.logMessage("クリックを送信:Start.", LogLevel.DEBUG);
            Activity activity = AdCacheUtil.toActivity(params[0]);
            String clickUrl = AdCacheUtil.asString(params[1]);
            if (clickUrl == null || activity == null) {
                AdCacheUtil.logMessage("引数の値がnullです。", LogLevel.ERROR);
                return null;
            }
            // The response is ignored, and a failed send is not retried.
            AdCacheUtil.fetchUrlContent(clickUrl);
            AdCacheUtil.logMessage("クリックを送信:End.", LogLevel.DEBUG);
            return activity;
        }
    }
}
