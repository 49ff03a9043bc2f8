/*
 * Fills every one of MAX_DEVICE save slots and expects one more save to fail. It then frees slot 5
 * and checks that the next save takes that slot and that loading returns MAX_DEVICE devices.
 */
package com.dormevex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GamePadDeviceTest {
	@Test
	public void devicesTakeTheFirstFreeOfSixtyFourSlots() {
		Context app = RuntimeEnvironment.getApplication();
		GamePadDevice[] pads = new GamePadDevice[GamePadDevice.MAX_DEVICE];
		for (int i = 0; i < pads.length; i++) {
			pads[i] = new GamePadDevice(app);
			// Each device gets its own name before saving.
			pads[i].setDeviceName("pad" + i);
			assertTrue(pads[i].savePreferences(app));
		}
		// With every slot used, the save reports false.
		assertFalse(new GamePadDevice(app).savePreferences(app));

		pads[5].clearPreferences(app);
		GamePadDevice added = new GamePadDevice(app);
		assertTrue(added.savePreferences(app));
		// The freed slot 5 is reused as the first free one, not a slot after the last.
		assertEquals(5, added.getSaveId());
		assertEquals(GamePadDevice.MAX_DEVICE, GamePadDevice.loadPreferences(app).length);
	}
}
