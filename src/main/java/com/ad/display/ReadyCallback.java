/*
 * Callback taking an Activity; AdSdk forwards it to InterstitialController.
 */
package com.ad.display;

import android.app.Activity;

public interface ReadyCallback
{
	void onReady(Activity activity);
}
