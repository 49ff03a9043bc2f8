/*
 * Robolectric tests that drive the gamepad screens and the running game through their UI. They
 * cover the device list opened from settings, the key map it starts for a result, the key-detect
 * screen the key map starts in turn, and mapped pad keys reaching the game. The `detect` helper
 * chains a key-map row tap, the detect screen and the delivery of its result, so a test can map
 * one key in one call. The tests check results by reloading `GamePadDevice` preferences, which the
 * screens write, and by reading list rows, toasts and game fields.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.GamePadDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GamePadTest {
	// device id 0 is the pad the code names "Default", 5120 the one it names "Gametel Android mode"
	private static final int PAD = 0;
	/**
	 * Used only to send a key from a device other than the one the key map is already bound to.
	 */
	private static final int OTHER_PAD = 5120;
	/**
	 * Preferences read through this context are the ones the activities under test write, so
	 * `loadPreferences` sees their saves.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void deviceListAddsTicksEditsAndDeletesAfterConfirmation() throws Exception {
		// Robolectric records a started activity without running it, so each one the settings
		// screen asks for is started by hand from `getNextStartedActivity`.
		ActivityController<?> settings = SystemDriver.start(new Intent(app, SettingActivity.class));
		SettingActivityTest.click(SettingActivityTest.fragment(settings.get()), R.string.pref_key_gamepad_settings);
		Activity devices = SystemDriver.start(shadowOf(settings.get()).getNextStartedActivity()).get();
		View empty = devices.findViewById(R.id.gamepad_device_textview);
		// With no saved device, the empty-list text is shown.
		assertEquals(View.VISIBLE, empty.getVisibility());

		shadowOf(devices).clickMenuItem(R.id.menu_gamepad_device_add);
		ShadowActivity.IntentForResult add = shadowOf(devices).getNextStartedActivityForResult();
		// The add item opens the key map with save id -1, while editing the first row passes 0
		// below, so the id is the device's row index.
		assertEquals(-1, add.intent.getIntExtra(GamePadKeyMapActivity.INTENT_SAVEID, 0));
		detect(SystemDriver.start(add.intent).get(), 1, KeyEvent.KEYCODE_BUTTON_A, PAD);
		// The result comes back as CANCELED, yet the list shows the new device, so the list
		// reloads whatever the result code is.
		shadowOf(devices).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
		ListView list = devices.findViewById(R.id.gamepad_device_listview);
		assertEquals(View.GONE, empty.getVisibility());
		// Device id 0 gives the saved device the name "Default", and the new device starts
		// enabled.
		assertEquals("Default", list.getAdapter().getItem(0).toString());
		assertTrue(list.isItemChecked(0));

		// Tapping a checked row clears the saved enable flag straight away.
		tapRow(list, 0);
		assertFalse(GamePadDevice.loadPreferences(app)[0].getEnable());

		contextItem(list, 0, R.id.menu_gamepad_device_edit);
		assertEquals(0, shadowOf(devices).getNextStartedActivityForResult().intent.getIntExtra(GamePadKeyMapActivity.INTENT_SAVEID, -1));

		contextItem(list, 0, R.id.menu_gamepad_device_delete);
		// Deletion needs the dialog's positive button; only then does loading return null for no
		// devices and the empty text come back.
		SystemDriver.clickButton(DialogInterface.BUTTON_POSITIVE);
		assertNull(GamePadDevice.loadPreferences(app));
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void keyMapRenamesClearsAndNamesTheKeys() throws Exception {
		// Started with no save-id extra, the key map still saves a device at index 0 once a key is
		// stored (see the rename check below).
		Activity map = SystemDriver.start(new Intent(app, GamePadKeyMapActivity.class)).get();
		ListView list = map.findViewById(R.id.gamepad_keymap_listview);
		// one header row: this core has no second player
		assertEquals(1, list.getHeaderViewsCount());
		// Row 1 is the first key row, after the header, and shows the not-assigned text until a
		// key is detected.
		assertEquals(app.getString(R.string.text_key_not_assigned), keyText(list, 1));
		detect(map, 1, KeyEvent.KEYCODE_BUTTON_A, PAD);
		assertEquals("BUTTON A", keyText(list, 1));

		// Tapping the header row opens the rename dialog, whose view is the name field.
		tapRow(list, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(dialog).getView();
		// For each of these characters the positive button shows the invalid-character toast and
		// leaves the dialog open, so no name is saved.
		for (char c : ".*/\\\":?<>|".toCharArray()) {
			name.setText("Pad" + c);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals(app.getString(R.string.msg_gamepad_error_invalidchar), ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		// A name with a space is accepted and written to the device at index 0.
		name.setText("My pad");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("My pad", GamePadDevice.loadPreferences(app)[0].getName());

		contextItem(list, 1, R.id.menu_gamepad_keymap_clear);
		assertEquals(app.getString(R.string.text_key_not_assigned), keyText(list, 1));
		// Button index 0 is key row 1, because the header shifts rows by one; clearing stores key
		// code 0.
		assertEquals(0, GamePadDevice.loadPreferences(app)[0].getButtons().get(0).keyCode);
	}

	@Test
	public void keyDetectStoresAKeyOnceAndRefusesAnotherDevice() throws Exception {
		Activity map = SystemDriver.start(new Intent(app, GamePadKeyMapActivity.class)).get();
		detect(map, 1, KeyEvent.KEYCODE_BUTTON_A, PAD);
		// Detecting the same key for row 2 moves it: row 1 drops to 0 and row 2 gets BUTTON_A, so
		// a key is held by one button only.
		detect(map, 2, KeyEvent.KEYCODE_BUTTON_A, PAD);
		GamePadDevice pad = GamePadDevice.loadPreferences(app)[0];
		assertEquals(0, pad.getButtons().get(0).keyCode);
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, pad.getButtons().get(1).keyCode);

		// The key map is bound to PAD by now, so a key from OTHER_PAD is refused with a toast and
		// the detect screen stays open.
		Activity detect = detect(map, 3, KeyEvent.KEYCODE_BUTTON_B, OTHER_PAD);
		assertEquals(app.getString(R.string.msg_gamepad_different), ShadowToast.getTextOfLatestToast());
		assertFalse(detect.isFinishing());
		// Any touch on the detect screen closes it with RESULT_CANCELED; the arguments are down
		// time 0, now, ACTION_DOWN, x 10, y 10 and meta 0.
		detect.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(detect.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detect).getResultCode());
	}

	@Test
	public void keyDetectCountsDownAndGivesUpAfter15Seconds() throws Exception {
		Activity map = SystemDriver.start(new Intent(app, GamePadKeyMapActivity.class)).get();
		ListView list = map.findViewById(R.id.gamepad_keymap_listview);
		// Opens the detect screen without sending a key, so only the timer can end it.
		tapRow(list, 1);
		Activity detect = SystemDriver.start(shadowOf(map).getNextStartedActivityForResult().intent).get();
		TextView message = detect.findViewById(R.id.textView_gamepad_keydetect_msg);
		// The message starts at 15 seconds, formatted into the resource string.
		assertEquals(String.format(app.getString(R.string.msg_gamepad_keydetect), 15), message.getText().toString());
		// Fourteen one-second steps bring the count from 15 to 1; the fifteenth second ends the
		// screen.
		for (int s = 14; s > 0; s--) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals(String.format(app.getString(R.string.msg_gamepad_keydetect), 1), message.getText().toString());
		assertFalse(detect.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(detect.isFinishing());
	}

	@Test
	public void mappedGamepadKeysAndFunctionsReachTheGame() throws Exception {
		// The names pair in order with the key codes: A-BUTTON_A, Menu-MODE, ScreenShot-THUMBL,
		// QuickSave-L1, QuickLoad-R1, FastForward-R2.
		SystemDriver.mapGamepad("A Menu ScreenShot QuickSave QuickLoad FastForward", KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_MODE,
				KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2);

		ActivityController<?> controller = SystemDriver.launch();
		GameActivity game = (GameActivity) controller.get();
		// Waits up to 5000 ms until a screen bitmap exists, that is, until the game has drawn.
		assertTrue(SystemDriver.idleUntil(() -> game.mView.createScreenBitmap() != null, 5000));
		// Cursor value before any input; the quick save below stores it, and the quick load must
		// bring it back.
		int colour = SystemDriver.cursor(game);

		press(game, KeyEvent.KEYCODE_BUTTON_L1);
		// L1, the quick save, writes the state file for slot 0 of the current ROM.
		assertTrue(FileNameMan.getSaveStateFile(game, EmuEngine.getCurRomFile(), 8, 0).exists());
		SystemDriver.gamepad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(SystemDriver.idleUntil(() -> SystemDriver.cursor(game) != colour, 5000));
		// the first gamepad key hides the virtual pad
		assertTrue(SystemDriver.idleUntil(() -> game.mHideVPad, 5000));
		SystemDriver.gamepad(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
		// R1, the quick load, restores the state saved before A was held, so the cursor returns to
		// its first value.
		press(game, KeyEvent.KEYCODE_BUTTON_R1);
		assertTrue(SystemDriver.idleUntil(() -> SystemDriver.cursor(game) == colour, 5000));

		press(game, KeyEvent.KEYCODE_BUTTON_R2);
		// R2 sets the frame stabilizer to the game's fast-forward speed.
		assertEquals(game.mFFSpeed, game.mFrameStabilizer.getSpeed(), 0);
		press(game, KeyEvent.KEYCODE_BUTTON_THUMBL);
		// THUMBL saves a screenshot named after the ROM, here "rom.png", and reports it in a
		// toast.
		assertEquals(String.format(app.getString(R.string.msg_game_format_save_screenshot), "rom.png"), ShadowToast.getTextOfLatestToast());
		press(game, KeyEvent.KEYCODE_BUTTON_MODE);
		ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// MODE opens the game menu, whose first entry is load state.
		assertEquals(R.id.menu_game_load_state, menu.getAdapter().getItemId(0));
		// Ends the game's lifecycle before the test returns.
		controller.pause().stop().destroy();
	}

	/**
	 * One full press is a down event followed by an up event for the same key.
	 */
	private static void press(Activity a, int keyCode) {
		SystemDriver.gamepad(a, KeyEvent.ACTION_DOWN, keyCode);
		SystemDriver.gamepad(a, KeyEvent.ACTION_UP, keyCode);
	}

	/**
	 * Taps a row of the key map, presses the key on the device in the detect screen and hands its
	 * result back as the system does; returns the detect screen.
	 */
	private static Activity detect(Activity map, int row, int keyCode, int deviceId) throws Exception {
		ListView list = map.findViewById(R.id.gamepad_keymap_listview);
		tapRow(list, row);
		ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
		Activity detect = SystemDriver.start(request.intent).get();
		// Down time and event time are both now; repeat and meta are 0, and deviceId selects the
		// pad.
		long t = SystemClock.uptimeMillis();
		detect.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0, 0, deviceId, 0));
		// The detect screen finishes only when it accepts the key; a refused key delivers no
		// result, and the caller gets the screen to check it.
		if (detect.isFinishing()) {
			shadowOf(map).receiveResult(request.intent, shadowOf(detect).getResultCode(), shadowOf(detect).getResultIntent());
		}
		return detect;
	}

	private static void tapRow(ListView list, int row) {
		// Builds a fresh row view from the adapter instead of a list child, so rows not laid out
		// can still be clicked; the id comes from the adapter.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
	}

	private static String keyText(ListView list, int row) {
		View v = list.getAdapter().getView(row, null, list);
		// The key name is in the row's second text line, `text2`.
		return ((TextView) v.findViewById(android.R.id.text2)).getText().toString();
	}

	/** Long-presses a row of the list and picks an item of its context menu. */
	private static void contextItem(ListView list, int row, int id) {
		// Runs 100 ms of main-looper tasks before the child lookup, and converts the row index to
		// a child index by subtracting the first visible position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
		// Lets the long press bring up its context menu before an item is picked.
		shadowOf(Looper.getMainLooper()).idle();
		SystemDriver.pickContextItem(id);
	}
}
