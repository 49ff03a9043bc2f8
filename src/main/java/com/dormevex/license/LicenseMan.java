/*
 * Provides license-check entry points whose bodies do nothing: init and startCheckLicense return
 * at once, the listener is never called, and isCheckLicenseEnabled always returns false.
 */
package com.dormevex.license;

import android.app.Activity;
import android.content.Context;

public class LicenseMan {

	public static interface Listener {
		public void onLicenseChecked(final boolean fIsLicensed);
	}

	public static void startCheckLicense(
		final Activity activity,
		final Listener listener
	) {}

	public static void init(
		final Context context
	) {}

	public static boolean isCheckLicenseEnabled(
		final Context context
	) {
		return false;
	}
}
