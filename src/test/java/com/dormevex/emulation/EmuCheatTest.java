/*
 * Checks that a cheat set rejects an entry containing an invalid line and holds at most 256 codes.
 */
package com.dormevex.emulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmuCheatTest {
	@Test
	public void addTakesOnlyValidCodesAndAtMost256() {
		EmuCheat cheat = new EmuCheat();
		// The first line is a valid code but the second is not, so one bad line rejects the whole
		// entry and adds nothing, leaving room for all 256 below.
		assertFalse(cheat.add("A", "02000000:01\nXYZ", true));
		for (int i = 0; i < 256; i++) {
			assertTrue(cheat.add("A", "02000000:01", true));
		}
		// The 257th add of a valid code fails, and the count stays at 256.
		assertFalse(cheat.add("A", "02000000:01", true));
		assertEquals(256, cheat.getCount());
	}
}
