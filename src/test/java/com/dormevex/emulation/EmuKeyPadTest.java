package com.dormevex.emulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.dormevex.utils.GamePadDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmuKeyPadTest {
	@Test
	public void turboKeysAlternateByFrameAndUntickedPadsAreIgnored() {
		Context app = RuntimeEnvironment.getApplication();
		GamePadDevice pad = new GamePadDevice(app);
		// device id 0 is the pad the code names "Default"
		pad.setDeviceName("Default");
		for (GamePadDevice.Button b : pad.getButtons()) {
			if (b.name.equals(GamePadDevice.BUTTON_TURBOA)) {
				b.keyCode = KeyEvent.KEYCODE_BUTTON_A;
			}
		}
		pad.savePreferences(app);
		EmuKeyPad keys = new EmuKeyPad(app, new Handler(Looper.getMainLooper()));
		keys.init(app);
		KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 0);
		assertTrue(keys.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, down));
		assertEquals(0, keys.getKeyState());
		assertEquals(1, keys.getKeyState());
		assertEquals(0, keys.getKeyState());

		pad.setEnable(false);
		pad.savePreferences(app);
		keys.init(app);
		assertFalse(keys.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, down));
	}
}
