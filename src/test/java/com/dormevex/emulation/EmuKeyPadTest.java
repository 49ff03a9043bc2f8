package com.dormevex.emulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.dormevex.activity.SystemDriver;
import com.dormevex.utils.GamePadDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EmuKeyPadTest {
	@Test
	public void turboButtonAlternatesAndFunctionKeySendsOneMessage() {
		Context context = RuntimeEnvironment.getApplication();
		// TurboA on X and Menu on MODE, saved for the gamepad "Default".
		GamePadDevice pad = SystemDriver.mapGamepad("TurboA Menu", KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_MODE);
		ArrayList<Integer> messages = new ArrayList<Integer>();
		// Messages are recorded only when the main looper runs, as at 420.
		EmuKeyPad keyPad = new EmuKeyPad(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
		// init reads the saved pads, so mapGamepad must come first.
		keyPad.init(context);

		// a key the pad does not map goes on to the activity
		assertFalse(keyPad.onKeyDown(KeyEvent.KEYCODE_BUTTON_Y, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y)));

		// TurboA held gives A on every other frame, and nothing once released
		assertTrue(keyPad.onKeyDown(KeyEvent.KEYCODE_BUTTON_X, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)));
		// Each call is one frame: A is bit value 1 and alternates, starting off.
		assertEquals(Arrays.asList(0, 1, 0, 1), Arrays.asList(keyPad.getKeyState(), keyPad.getKeyState(), keyPad.getKeyState(), keyPad.getKeyState()));
		keyPad.onKeyUp(KeyEvent.KEYCODE_BUTTON_X, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
		// The OR of two frames is 0, so neither frame holds any key.
		assertEquals(0, keyPad.getKeyState() | keyPad.getKeyState());

		// Menu is used on press and release, and asks for the menu once
		assertTrue(keyPad.onKeyDown(KeyEvent.KEYCODE_BUTTON_MODE, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE)));
		assertTrue(keyPad.onKeyUp(KeyEvent.KEYCODE_BUTTON_MODE, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_MODE)));
		shadowOf(Looper.getMainLooper()).idle();
		// the first key of the game (the pad's auto-hide), then the menu
		assertEquals(Arrays.asList(EmuKeyPad.HANDLER_ID_KEYDOWN, EmuKeyPad.HANDLER_ID_SHOWMENU), messages);

		// an unticked pad is ignored
		pad.setEnable(false);
		pad.savePreferences(context);
		// init again reads the saved change; without it the pad read earlier stays enabled.
		keyPad.init(context);
		assertFalse(keyPad.onKeyDown(KeyEvent.KEYCODE_BUTTON_X, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)));
	}

	// an event of the gamepad the system names "Default" (device id 0)
	private static KeyEvent key(int action, int keyCode) {
		// Times 0, no repeat, no meta state, device id 0.
		return new KeyEvent(0, 0, action, keyCode, 0, 0, 0, 0);
	}
}
