/*
 * Static accessors for the ads-enabled flag kept in the default preferences.
 */
package com.dormevex.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*----------------------------------------------------------------------------------*/

public class AdPreferences {

	public static boolean getAdsEnabled(Context context) {
		// Returns false for every context without reading the stored value, so each ad path gated
		// on it stops early.
		return false;
	}

	public static void setAdsEnabled(Context context, boolean val) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		String key = context.getString(R.string.pref_key_ads_enabled);
		editor.putBoolean(key, val).commit();
	}

}
/*-------------------------------------END LINE---------------------------------------*/
