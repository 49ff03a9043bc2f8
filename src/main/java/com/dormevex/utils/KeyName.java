// SKELETON (signatures only)
package com.dormevex.utils;

import android.content.Context;

public class KeyName {
	public static String getKeyName(Context context, int keyCode) { return ""; }
}
