/*
 * Checks the settings screen reached from the favorites toolbar: row summaries, stored
 * preferences, the intents and dialogs that rows open, the purchase flow, and the hidden
 * upgrade-code dialog. openSettings installs packages in Robolectric's package manager before
 * leaving the splash; the tests show the purchase and friend rows missing when none are installed.
 * reopenSettings picks the settings menu item and keeps the fragment found under the "settings"
 * tag, which row and click depend on. Values are read from the default SharedPreferences, so a
 * reopened fragment shows what an earlier click stored. Each step idles the main looper so
 * fragment transactions and posted work finish before asserting.
 */
package jp.co.tellelio.android.media.play.slowmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.tellelio.android.billing2.PlayBilling;
import jp.co.tellelio.android.media.play.slowmotion.fragments.FavoriteFragment;
import jp.co.tellelio.android.media.play.slowmotion.fragments.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private MainActivity activity;
    private SettingsFragment settings;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app with these packages installed and opens the settings from the favorites' menu. */
    private void openSettings(String... installed) {
        // setup() runs the lifecycle through to resumed and visible, so the splash is already
        // showing when the packages are added.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // Packages are installed after setup but before settings open, so the fragment can see
            // them when it builds its rows.
            shadowOf(activity.getPackageManager()).installPackage(info);
            shadowOf(activity.getPackageManager()).setApplicationIcon(name, new ColorDrawable(Color.GREEN));
        }
        activity.findViewById(R.id.button_start).performClick();
        idle();
        reopenSettings();
    }

    private void reopenSettings() {
        idle();
        // The settings item is chosen through the options-panel handler. The fragment is then
        // fetched by tag, which returns null if the transaction has not yet run, hence the idle
        // calls around it.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_settings));
        idle();
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settings");
    }

    /** Back, as the framework's Activity.onBackPressed does it (Robolectric's only finishes). */
    private void back() {
        // Pops the fragment back stack directly and asserts that an entry was there, so the test
        // fails if settings were not added to the back stack.
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        idle();
    }

    private Preference row(int key) {
        // Preference keys are string resources, resolved before the lookup; a missing row gives
        // null.
        return settings.findPreference(activity.getString(key));
    }

    private void click(int key) {
        // performClick takes the preference screen as its argument. Idling afterwards lets any
        // dialog or toast it posts appear.
        row(key).performClick(settings.getPreferenceScreen());
        idle();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Depth-first search that returns the first view of the given type, the view itself included,
     * or null if the tree has none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theMenuOpensTheSettingsWithTheirSummariesAndBackReturns() {
        openSettings();
        // Summaries are already filled when the screen opens: the company name, the build's
        // version and the default rotation choice.
        assertEquals("Tellelio Co., Ltd.", row(R.string.key_company_information).getSummary());
        assertEquals("Version: 1.0.0", row(R.string.key_version_information).getSummary());
        assertEquals("Landscape (left)", row(R.string.key_screen_rotation).getSummary());
        assertTrue(((CheckBoxPreference) row(R.string.key_show_startguide)).isChecked());
        // no Play Store and no LINE here
        assertNull(row(R.string.key_has_purchase));
        assertNull(row(R.string.key_line_friend));

        // Going back removes the settings fragment and leaves the favorites fragment visible in
        // the container.
        back();
        assertNull(activity.getFragmentManager().findFragmentByTag("settings"));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FavoriteFragment);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container).isVisible());
    }

    @Test
    public void checkBoxesAndTheRotationChoiceAreKept() {
        openSettings();
        click(R.string.key_show_startguide);
        click(R.string.key_show_save_image_btn);
        // The default of true passed to getBoolean would hide a missing write, so reading false
        // shows each unchecked value was stored.
        assertFalse(preferences().getBoolean(activity.getString(R.string.key_show_startguide), true));
        assertFalse(preferences().getBoolean(activity.getString(R.string.key_show_save_image_btn), true));

        click(R.string.key_screen_rotation);
        // Item index 2 of the rotation list is "Portrait"; the choice becomes both the summary and
        // the stored string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals("Portrait", row(R.string.key_screen_rotation).getSummary());
        assertEquals("Portrait", preferences().getString(activity.getString(R.string.key_screen_rotation), null));

        back();
        // After going back and reopening, the new fragment reads the stored values, so the summary
        // and checkbox keep their changed state.
        reopenSettings();
        assertEquals("Portrait", row(R.string.key_screen_rotation).getSummary());
        assertFalse(((CheckBoxPreference) row(R.string.key_show_save_image_btn)).isChecked());
    }

    @Test
    public void mailShareCompanyAndLineRowsOpenTheirPages() {
        // The installed package makes the friend row appear; the test uses it at the end.
        openSettings("jp.naver.line.android");
        click(R.string.key_evaluation_impressions);
        // The feedback mail's body starts with the app name, version name and code, then lists the
        // device model and the favorites count, zero here.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:feedback@mail.example"), mail.getData());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Slow Motion Player v1.0.0 (1)\n"));
        assertTrue(body, body.contains("MODEL :"));
        assertTrue(body, body.contains("FAVO : 0\n"));

        click(R.string.key_recommend_app);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text ends with a store details query for the app's own package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=jp.co.tellelio.android.media.play.slowmotion"));

        click(R.string.key_company_information);
        assertEquals(Uri.parse("http://www.company.example/"), shadowOf(activity).getNextStartedActivity().getData());

        click(R.string.key_line_friend);
        // Only the host of the friend link is compared.
        assertEquals("line.me", shadowOf(activity).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void reviewAndLicenceRowsOpenTheirDialogs() {
        // With the store package installed, the review dialog's positive button opens the market
        // URI for the app.
        openSettings("com.android.vending");
        click(R.string.key_review);
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        review.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=jp.co.tellelio.android.media.play.slowmotion"),
                shadowOf(activity).getNextStartedActivity().getData());

        click(R.string.key_licence_information);
        // The licence dialog holds a WebView somewhere in its view tree; find locates it, and the
        // shadow reports the asset page it loaded.
        WebView page = (WebView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void thePurchaseRowAsksForProAndShowsTheUnpaidAnswer() {
        openSettings("com.android.vending");
        assertNotNull(row(R.string.key_has_purchase));
        // Without a granted purchase, the billing flow reports the unpaid result in a toast, the
        // pro flag stays false and the row remains.
        click(R.string.key_has_purchase);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("was not paid"));
        assertFalse(preferences().getBoolean("unlimited_pro", false));
        assertNotNull(row(R.string.key_has_purchase));
    }

    @Test
    public void aGrantedPurchaseKeepsProAndDropsThePurchaseRow() {
        openSettings("com.android.vending");
        // Makes the next purchase of "unlimited_pro" succeed. The flag is stored and the row
        // removed, and it stays removed after reopening.
        PlayBilling.grantNextPurchase("unlimited_pro");
        click(R.string.key_has_purchase);
        assertTrue(preferences().getBoolean("unlimited_pro", false));
        assertNull(row(R.string.key_has_purchase));

        back();
        reopenSettings();
        assertNull(row(R.string.key_has_purchase));
    }

    @Test
    public void theEighthVersionTapOpensTheCodeDialogAndARefusedCodeIsInvalid() {
        openSettings("com.android.vending");
        // A saved code is written first so the test can check that the dialog's field is filled in
        // from it.
        preferences().edit().putString("key_upgrade_code", "ABCD-1234").apply();
        // Seven taps show no dialog; the eighth tap opens the code dialog.
        for (int i = 0; i < 7; i++) {
            click(R.string.key_version_information);
        }
        assertNull(ShadowDialog.getLatestDialog());

        click(R.string.key_version_information);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.serial_inputView);
        assertEquals("ABCD-1234", code.getText().toString());
        // A refused code shows the invalid toast, yet the entered text still replaces the saved
        // code, and the purchase row stays.
        code.setText("WXYZ-9876");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("The upgrade code is not valid.", ShadowToast.getTextOfLatestToast());
        assertEquals("WXYZ-9876", preferences().getString("key_upgrade_code", null));
        assertNotNull(row(R.string.key_has_purchase));
    }

    @Test
    public void theVersionTapsStartOverAfterFourSeconds() throws InterruptedException {
        openSettings();
        for (int i = 0; i < 7; i++) {
            click(R.string.key_version_information);
        }
        // Waits 4.3 s of real time, past four seconds, which starts the count over, so the next
        // tap counts as the first. Seven more taps bring the count to eight and open the dialog.
        Thread.sleep(4300);
        click(R.string.key_version_information);
        assertNull(ShadowDialog.getLatestDialog());
        for (int i = 0; i < 7; i++) {
            click(R.string.key_version_information);
        }
        // Comparing the exact class checks that the dialog is an appcompat AlertDialog and not a
        // subclass.
        assertSame(AlertDialog.class, ShadowDialog.getLatestDialog().getClass());
    }
}
