package com.dormevex.utils;

import android.content.Context;
import android.view.KeyEvent;

import com.dormevex.emu.R;

import java.lang.reflect.Field;

// Readable names of Android key codes for the key map screen
public class KeyName {
	// KEYCODE_BUTTON_A gives "BUTTON A"; 0 (KEYCODE_UNKNOWN) means no key assigned
	public static String getKeyName(Context context, int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
			return context.getString(R.string.text_key_not_assigned);
		}
		// the public KEYCODE_ constants, since keyCodeToString needs the platform's native table
		for (Field field : KeyEvent.class.getFields()) {
			try {
				// The prefix check leaves out KeyEvent's other int fields; getInt(null) works
				// because these constants are static.
				if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class && field.getInt(null) == keyCode) {
					// substring(8) drops "KEYCODE_".
					return field.getName().substring(8).replace('_', ' ');
				}
			} catch (IllegalAccessException e) {
				// public constants only
			}
		}
		// Used for codes without a public constant.
		return KeyEvent.keyCodeToString(keyCode);
	}
}
