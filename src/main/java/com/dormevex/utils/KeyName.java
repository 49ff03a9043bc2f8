package com.dormevex.utils;

import android.content.Context;
import android.view.KeyEvent;

import com.dormevex.emu.R;

// Readable names of Android key codes for the key map screen
public class KeyName {
	// "KEYCODE_BUTTON_A" gives "BUTTON A"; 0 (KEYCODE_UNKNOWN) means no key assigned
	public static String getKeyName(Context context, int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
			return context.getString(R.string.text_key_not_assigned);
		}
		String name = KeyEvent.keyCodeToString(keyCode);
		if (name.startsWith("KEYCODE_")) {
			name = name.substring(8);
		}
		return name.replace('_', ' ');
	}
}
