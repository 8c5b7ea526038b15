/*
 * Builds the settings screen from the prefs XML resource and routes every entry's clicks, plus the
 * rotation entry's changes, through this fragment's two listener methods. onAttach stores the host
 * activity, which must implement OnUpgradeListener, and onCreate then uses it to hide the purchase
 * entry once an upgrade is recorded; purchase taps are handed back to that host. Checkbox and
 * rotation values are written to the default SharedPreferences by hand, while other entries open
 * dialogs or mail, share or browser intents. Tapping the version entry repeatedly within a timed
 * window opens an upgrade code dialog, with the tap counter shared between the click handler and a
 * Timer task.
 */
package jp.co.tellelio.android.media.play.slowmotion.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.tellelio.android.media.play.slowmotion.R;
import jp.co.tellelio.android.media.play.slowmotion.realm.RealmRepository;
import jp.co.tellelio.android.util.AnalyticsTracker;
import jp.co.tellelio.android.util.AppLog;
import jp.co.tellelio.android.util.AppUtils;
import jp.co.tellelio.android.util.UnlockUtils;

/**
 * 設定画面
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Default SharedPreferences of the host, fetched in onCreate; the click and change handlers
     * write checkbox and rotation values here.
     */
    private SharedPreferences preferences;
    /**
     * Host activity cast to OnUpgradeListener in onAttach; it receives the SKU when the purchase
     * entry is tapped.
     */
    private OnUpgradeListener listener = null;
    /**
     * Host activity, set in onAttach before onCreate runs, so the upgrade check in onCreate and
     * the upgrade code dialog can use it as their context.
     */
    private Activity activity;
    /**
     * Reads a boolean from the default SharedPreferences of the given context, returning false
     * when the key is absent; onCreate uses it with "unlimited_pro".
     */
    public boolean readBooleanPreference(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AppLog.logCaller();
        super.onCreate(savedInstanceState);

        // The entries must be inflated first so that every findPreference lookup below finds its
        // entry.
        addPreferencesFromResource(R.xml.prefs);

        preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        // 会社情報
        findPreference(getString(R.string.key_company_information)).setSummary(getString(R.string.corporate_name));

        // バージョン情報
        String version_info = "Version: " + AppUtils.getVersionName(this.getActivity());
        findPreference(getString(R.string.key_version_information)).setSummary(version_info);

        // This fragment is the click listener for every entry, and onPreferenceClick tells them
        // apart by key.
        findPreference(getString(R.string.key_line_friend)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_has_purchase)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_show_startguide)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_show_save_image_btn)).setOnPreferenceClickListener(this);

        // 起動時画面回転指定
        findPreference(getString(R.string.key_screen_rotation)).setOnPreferenceClickListener(this);
        // Rotation also gets a change listener, because onPreferenceChange stores its value and
        // updates its summary itself.
        findPreference(getString(R.string.key_screen_rotation)).setOnPreferenceChangeListener(this);

        // アプリを評価してもらう
        findPreference(getString(R.string.key_review)).setOnPreferenceClickListener(this);

        // アプリへのご要望・ご感想
        findPreference(getString(R.string.key_evaluation_impressions)).setOnPreferenceClickListener(this);

        // アプリを薦める
        findPreference(getString(R.string.key_recommend_app)).setOnPreferenceClickListener(this);

        // バージョン情報
        findPreference(getString(R.string.key_version_information)).setOnPreferenceClickListener(this);

        // 企業情報
        findPreference(getString(R.string.key_company_information)).setOnPreferenceClickListener(this);

        // オープンソースライセンス表示
        findPreference(getString(R.string.key_licence_information)).setOnPreferenceClickListener(this);

        // Playストアが無い場合は購入ボタンを非表示に
        PackageManager pm = this.getActivity().getPackageManager();
        // The Play Store package's icon doubles as a presence check: a NameNotFoundException
        // leaves image null, which removes the purchase entry; otherwise the icon decorates that
        // entry.
        Drawable image = null;
        try {
            image = pm.getApplicationIcon("com.android.vending");
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (image == null) {
            getPreferenceScreen().removePreference(getPreferenceManager().findPreference(
                    getString(R.string.key_has_purchase)));
        } else {
            findPreference(getString(R.string.key_has_purchase)).setIcon(image);
        }
        // LINE友だち追加
        try {
            // Same check for the LINE app; image is reset to null on failure so the Play Store
            // icon from the step above is not reused for this entry.
            image = pm.getApplicationIcon("jp.naver.line.android");
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            image = null;
        }
        if (image == null) {
            getPreferenceScreen().removePreference(getPreferenceManager().findPreference(
                    getString(R.string.key_line_friend)));
        } else {
            findPreference(getString(R.string.key_line_friend)).setIcon(image);
        }
        // アップグレードコードの入力状態をチェック
        if(readBooleanPreference(activity,"unlimited_pro") || UnlockUtils.hasValidUnlockCode(activity)){
            getPreferenceScreen().removePreference(getPreferenceManager().findPreference(getString(R.string.key_has_purchase)));
        }

        // スタートガイド画面表示
        final CheckBoxPreference showStartguidePref = (CheckBoxPreference) findPreference(getString(R
                .string.key_show_startguide));
        showStartguidePref.setSummaryOn(R.string.pref_check_startguide_summary_on);
        showStartguidePref.setSummaryOff(R.string.pref_check_startguide_summary_off);
        // The start guide defaults to shown (true) when nothing has been stored yet.
        showStartguidePref.setChecked(preferences.getBoolean(getString(R.string.key_show_startguide), true));

        // 画像保存ボタン表示
        final CheckBoxPreference showSaveImageBtnPref = (CheckBoxPreference) findPreference(getString(R
                .string.key_show_save_image_btn));
        showSaveImageBtnPref.setSummaryOn(R.string.pref_check_save_image_use);
        showSaveImageBtnPref.setSummaryOff(R.string.pref_check_save_image_not_use);
        showSaveImageBtnPref.setChecked(preferences.getBoolean(getString(R.string.key_show_save_image_btn), true));
        final ListPreference rotation = (ListPreference) findPreference(getString(R.string.key_screen_rotation));
        // The summary shows the stored rotation value string, or pref_screen_left_rotation when
        // none is stored.
        rotation
                .setSummary(preferences.getString(getString(R.string.key_screen_rotation), getString(R
                        .string.pref_screen_left_rotation)));
    }

    @Override
    public void onResume() {
        AppLog.logCaller();
        super.onResume();
    }

    /**
     * アタッチイベント
     */
    @Override
    public void onAttach(final Activity activity) {
        // A host that does not implement OnUpgradeListener fails at once with
        // UnsupportedOperationException; otherwise the activity is kept both as the listener and
        // as the context for dialogs and toasts.
        AppLog.logCaller();
        super.onAttach(activity);
        // Listenerの再設定
        if (!(activity instanceof OnUpgradeListener)) {
            throw new UnsupportedOperationException("Listener is not Implementation.");
        } else {
            listener = (OnUpgradeListener) activity;
            this.activity = activity;
        }
    }

    /**
     * Callback to the host for purchase requests; this fragment passes only the SKU string, and
     * what happens next is up to the host.
     */
    public interface OnUpgradeListener {
        public void onUpgradeRequested(String skuTarget);
    }

    /**
     * リスナーメソッド
     */
    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // Dispatches on the tapped entry's key, and each branch logs an analytics event first;
        // keys matched by no branch fall through to return false.
        if (preference.getKey().equals(getString(R.string.key_line_friend))) {
            AnalyticsTracker.trackEvent(getActivity(), "設定", "LINE友だち追加");
            final Uri uri = Uri.parse("https://line.me/R/ti/p/%40example");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else if (preference.getKey().equals(getString(R.string.key_has_purchase))) {
            AnalyticsTracker.trackEvent(getActivity(), "設定", "アップグレード", "unlimited_pro");
            listener.onUpgradeRequested("unlimited_pro");
        } else if(preference.getKey().equals(getString(R.string.key_show_startguide))) {
            AnalyticsTracker.trackEvent(getActivity(), "設定", "スタートガイド表示");

            final CheckBoxPreference showStartguidePref = (CheckBoxPreference) findPreference(getString(R.string.key_show_startguide));
            // By the time the click listener runs, the checkbox has already toggled, so isChecked
            // is the new state; it is written under the same key that onCreate reads.
            preferences.edit().putBoolean(getString(R.string.key_show_startguide), showStartguidePref.isChecked()).apply();
        } else if(preference.getKey().equals(getString(R.string.key_show_save_image_btn))) {
            AnalyticsTracker.trackEvent(getActivity(), "設定", "静止画保存ボタン表示");

            final CheckBoxPreference showStartguidePref = (CheckBoxPreference) findPreference(getString(R.string.key_show_save_image_btn));
            // Same pattern for the save image button flag, with the new checked state stored under
            // key_show_save_image_btn.
            preferences.edit().putBoolean(getString(R.string.key_show_save_image_btn), showStartguidePref.isChecked()).apply();
        } else if (preference.getKey().equals(getString(R.string.key_review))) {
            AnalyticsTracker.trackEvent(getActivity(), "設定", "スターをつける");
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(this.getString(R.string.apprate));
            builder.setMessage(this.getString(R.string.apprate_evaluation_contents));
            // The dialog is not cancelable, so only the rate or cancel button closes it, and each
            // button logs its own analytics label.
            builder.setTitle(this.getString(R.string.pref_more_go_review)).setCancelable(false)
                    .setPositiveButton(this.getString(R.string.apprate), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Opens the market details page for this package only when
                                    // AppUtils.isGooglePlayAvailable reports true; otherwise the
                                    // tap just closes the dialog.
                                    if (AppUtils.isGooglePlayAvailable(getActivity())) {
                                        final Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                        AnalyticsTracker.trackEvent(getActivity(), "設定", "スターをつける", "評価する");
                                    }
                                }
                            })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            AnalyticsTracker.trackEvent(getActivity(), "設定", "スターをつける", "キャンセル");
                        }
                    }).show();
        } else if (preference.getKey().equals(getString(R.string.key_evaluation_impressions))) {
            AnalyticsTracker.trackEvent(getActivity(), "設定", "ご要望・ご感想");
            // ACTION_SENDTO with a mailto data URI limits the handlers to mail apps; the body is
            // prefilled with app and device details, followed by a prompt for the user's comment.
            final Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:feedback@mail.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
            final StringBuilder builder = new StringBuilder();
            // The first line reads as "<app name> v<version name> (<version code>)" followed by a
            // blank line.
            builder.append(getString(R.string.app_name) + " v" + AppUtils.getVersionName(getActivity()) + " (" + AppUtils.getVersionCode(getActivity()) + ")\n\n");
            builder.append("[Device info]\nDevice information will be used to resolve your issue.\n");
            builder.append("MODEL :" + Build.MANUFACTURER + " " + Build.MODEL + "\n");
            builder.append("OS : " + Build.VERSION.RELEASE + "\n");
            // SUPPORTED_ABIS exists from API 21 (Lollipop) on; older devices report the two legacy
            // CPU_ABI fields instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    builder.append("ABI : " + abi + "\n");
                }
            } else {
                builder.append("ABI : " + Build.CPU_ABI + "\n");
                builder.append("ABI2: " + Build.CPU_ABI2 + "\n");
            }
            // Adds the number of stored favorites, read through RealmRepository.
            builder.append("FAVO : " + RealmRepository.getFavorites(getActivity()).size() + "\n");
            // DPI
            final Display disp = getActivity().getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            // Adds the display size in pixels from getSize, plus the density bucket in dpi and the
            // scale factor, for example "1080x1920" and "480dpi(3.0)".
            disp.getSize(size);
            final Resources rsc = getResources();
            final int densityDPI = rsc.getDisplayMetrics().densityDpi;
            final float density = rsc.getDisplayMetrics().density;
            builder.append("DISPLAY : " + size.x + "x" + size.y + "\n");
            builder.append("DENSITY : " + densityDPI + "dpi(" + density + ")\n");
            builder.append("\nここにご意見・ご要望をご記入ください\n(Add a comment here)\n\n");
            intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            // When no mail app is installed, the ActivityNotFoundException is only logged, so the
            // tap does nothing visible.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppLog.info("No mail app: " + e.getMessage());
            }
        } else if (preference.getKey().equals(getString(R.string.key_recommend_app))) {
            AnalyticsTracker.trackEvent(getActivity(), "設定", "友達に薦める");
            final String str = getString(R.string.pref_more_recommend_message);
            // Shares plain text: the recommend message directly followed by the store listing
            // address built from this package name.
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.pref_more_recommend_title));
            intent.putExtra(Intent.EXTRA_TEXT,
                    (str + "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
            startActivity(intent);
        } else if (preference.getKey().equals(this.getString(R.string.key_company_information))) {
            AnalyticsTracker.trackEvent(getActivity(), "設定", "企業情報");
            final Uri uri = Uri.parse("http://www.company.example/");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else if (preference.getKey().equals(getString(R.string.key_licence_information))) {
            AnalyticsTracker.trackEvent(getActivity(), "設定", "オープンソース・ソフトウェア");
            // The licences come from the bundled licenses.html asset, shown in a WebView inside
            // the dialog; the close button's handler is empty because AlertDialog dismisses itself
            // on a button press.
            final WebView webview = new WebView(this.getActivity());
            webview.loadUrl("file:///android_asset/licenses.html");
            final AlertDialog.Builder opensource = new AlertDialog.Builder(this.getActivity());
            opensource.setView(webview)
                    .setTitle(R.string.pref_more_open_source);
            opensource.setPositiveButton(getString(R.string.common_close),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    });
            final AlertDialog dialog = opensource.create();
            dialog.show();
        } else if(preference.getKey().equals(getString(R.string.key_version_information))){
            // バージョン情報を連続タップするとアップグレードコード入力ダイアログを表示
            if(versionTapCount == 0){
                final Timer timer = new Timer();
                final ResetTimerTask resetTimerTask = new ResetTimerTask();
                timer.schedule(resetTimerTask, 4000);
            }
            if(versionTapCount == 7){
                LayoutInflater factory = LayoutInflater.from(activity);
                final View loginDialog = factory.inflate(R.layout.dialog_serial_input, null);
                // The input is prefilled with the string stored under key_upgrade_code, or left
                // empty when none is stored.
                String upgradeCode = preferences.getString("key_upgrade_code", "");

                final EditText editText = (EditText) loginDialog.findViewById(R.id.serial_inputView);
                editText.setText(upgradeCode);

                AlertDialog.Builder sdialog = new AlertDialog.Builder(activity);
                sdialog.setView(loginDialog);
                sdialog.setTitle(R.string.unlock_dialog_button_neutral);
                sdialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final String code = editText.getText().toString();
                        // UnlockUtils decides whether the code is valid; on success the purchase
                        // entry is removed and a long toast confirms it, otherwise a short toast
                        // reports an invalid code.
                        if (UnlockUtils.applyUnlockCode(activity, code)) {
                            getPreferenceScreen().removePreference(getPreferenceManager().findPreference(getString(R.string.key_has_purchase)));
                            Toast.makeText(activity, activity.getString(R.string.unlock_message), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.unlock_message_invalid), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                sdialog.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                // Not cancelable, so back presses and outside taps do not close it; only OK or
                // Cancel do.
                sdialog.setCancelable(false);
                sdialog.show();
            }
            versionTapCount++;
        }
        // Returning false lets the framework continue its own click handling, such as launching an
        // intent attached to the preference.
        return false;
    }

    /**
     * Number of taps on the version entry in the current window; it is incremented in
     * onPreferenceClick and reset to 0 by ResetTimerTask on the Timer's thread.
     */
    private int versionTapCount = 0;

    /**
     * Scheduled once per tap series; after it fires, the next tap starts a new series with a new
     * Timer.
     */
    private class ResetTimerTask extends TimerTask {

        @Override
        public void run() {
            AppLog.debug("タイマー発火");
            versionTapCount = 0;
        }
    }

    /**
     * リスナーメソッド
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Only the rotation entry is handled: its new value becomes the summary and is set and
        // saved manually.
        if (preference.getKey().equals(getString(R.string.key_screen_rotation))) {
            final ListPreference keyScreenRotation = (ListPreference) preference;
            final String s = (String) newValue;
            keyScreenRotation.setSummary(s);
            keyScreenRotation.setValue(s);
            preferences.edit().putString(getString(R.string.key_screen_rotation), s).apply();
        }

        // Returning false tells the framework not to apply newValue itself, which is why the value
        // is set and persisted above.
        return false;
    }
}
