/*
 * Package-private callback receiving an Activity plus an untyped result value.
 */
package com.ad.display;

import android.app.Activity;

interface ResultCallback
{
	void onResult(Activity activity, Object value);
}
