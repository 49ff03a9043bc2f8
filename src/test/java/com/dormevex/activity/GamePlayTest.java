/*
 * Robolectric tests that launch the game through `SystemDriver`, wait for its first frame and then
 * drive it with pad touches, gamepad keys, the Back key and the game menu. They check outcomes
 * through the cursor value, toasts, files on storage, preferences and window flags.
 * `ShadowAudioEngine` stands in for the native audio stretch calls only in the test configured
 * with it, and it keeps the last arguments in static fields. After each test `EmuEngine.closeROM`
 * runs, and each test ends its own controller with pause, stop and destroy.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dormevex.audioengine.AudioEngine;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.PreferencesMan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
	/** The native audio library: records the stretch calls. */
	@Implements(AudioEngine.class)
	public static class ShadowAudioEngine {
		/**
		 * Sample rate and channel count of the last open call; static because the shadowed methods
		 * are static and the test reads them directly.
		 */
		static int[] sOpened;
		static float sStretch;

		@Implementation
		protected static boolean audioStretchOpen(int sampleRate, int nChannels) {
			sOpened = new int[] {sampleRate, nChannels};
			// Reports the open as successful to the game.
			return true;
		}

		@Implementation
		protected static void audioStretchSetStretch(float stretchFactor) {
			// Last stretch factor the game set; at speed 0.5 it is 2, and at 1x it is 1.
			sStretch = stretchFactor;
		}
	}

	@After
	public void closeGameOfFailedTest() {
		// Runs after every test, passing or not, so a game left open by a failed assertion is
		// closed.
		EmuEngine.closeROM();
	}

	@Test
	public void menuOpensFromThePadButtonAndFromBackWithoutTouchScreen() throws Exception {
		ActivityController<?> controller = play();
		GameActivity game = (GameActivity) controller.get();
		SystemDriver.openGameMenu(game);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		// A position of 0 or more means the exit item is in the menu.
		assertTrue(SystemDriver.menuPosition(menu, R.id.menu_game_exit) >= 0);
		menu.dismiss();

		// With the touchscreen feature off, Back opens a new menu dialog instead of the exit
		// prompt.
		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(second != menu && second.isShowing());
		assertTrue(SystemDriver.menuPosition(second, R.id.menu_game_exit) >= 0);
		controller.pause().stop().destroy();
	}

	@Test
	public void resetAfterConfirmationKeepsAnUndoState() throws Exception {
		ActivityController<?> controller = play();
		GameActivity game = (GameActivity) controller.get();
		int cursor = SystemDriver.cursor(game);
		// Holding pad item 1 changes the cursor value, so the reset has something to undo.
		SystemDriver.touch(game, 1, MotionEvent.ACTION_DOWN);
		assertTrue(SystemDriver.idleUntil(() -> SystemDriver.cursor(game) != cursor, 5000));
		SystemDriver.touch(game, 1, MotionEvent.ACTION_UP);

		SystemDriver.gameMenu(game, R.id.menu_game_reset);
		// Reset needs confirmation; afterwards the cursor is back at its start, and an undo state
		// holds the play before the reset.
		SystemDriver.clickButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(SystemDriver.idleUntil(() -> SystemDriver.cursor(game) == cursor, 5000));
		assertTrue(FileNameMan.getUndoSaveStateFile(game, EmuEngine.getCurRomFile()).exists());
		controller.pause().stop().destroy();
	}

	@Test
	@Config(shadows = ShadowAudioEngine.class)
	public void speedDialogAndFastForwardKey() throws Exception {
		ActivityController<?> controller = play();
		GameActivity game = (GameActivity) controller.get();
		// The game opens audio stretching at 44100 Hz with 2 channels.
		assertArrayEquals(new int[] {44100, 2}, ShadowAudioEngine.sOpened);

		SystemDriver.gameMenu(game, R.id.menu_game_fastforward);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Seven speed choices; item 1 is x0.5, which sets the stabilizer to 0.5, the stretch to 1
		// / 0.5 = 2, saves the preference and shows the speed toast.
		assertEquals(7, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(1);
		assertEquals(0.5f, game.mFrameStabilizer.getSpeed(), 0);
		assertEquals(2f, ShadowAudioEngine.sStretch, 0);
		assertEquals(0.5f, PreferencesMan.getFloat(game, R.string.pref_key_other_ff_speed, 0), 0);
		assertEquals("Speed: x0.5", SystemDriver.gameToast(game));

		// the pad's button toggles 1x and the saved speed
		SystemDriver.touch(game, 12, MotionEvent.ACTION_DOWN);
		// The first press goes from the saved 0.5 to 1x, and the stretch follows to 1.
		assertTrue(SystemDriver.idleUntil(() -> game.mFrameStabilizer.getSpeed() == 1f, 5000));
		assertEquals(1f, ShadowAudioEngine.sStretch, 0);
		SystemDriver.touch(game, 12, MotionEvent.ACTION_UP);
		SystemDriver.touch(game, 12, MotionEvent.ACTION_DOWN);
		// Released and pressed again, the button goes back to the saved 0.5.
		assertTrue(SystemDriver.idleUntil(() -> game.mFrameStabilizer.getSpeed() == 0.5f, 5000));
		controller.pause().stop().destroy();
	}

	@Test
	public void screenshotFromMenuAndGamepadKey() throws Exception {
		// Maps only the screenshot function, on L1.
		SystemDriver.mapGamepad("ScreenShot", KeyEvent.KEYCODE_BUTTON_L1);
		ActivityController<?> controller = play();
		GameActivity game = (GameActivity) controller.get();

		SystemDriver.gameMenu(game, R.id.menu_game_screenshot);
		File dir = new File(Environment.getExternalStorageDirectory(), "screenshot");
		File png = new File(dir, EmuEngine.getCurRomFile().getDisplayName() + ".png");
		// Bytes 1 to 3 of any PNG file read "PNG", so this checks that an image was written, not
		// just a file.
		assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3));
		assertEquals("Screenshot saved: " + png.getName(), ShadowToast.getTextOfLatestToast());

		// a file stands where the folder should be: the error toast
		png.delete();
		// The folder can only be removed once its png is gone, because it must be empty.
		dir.delete();
		dir.createNewFile();
		SystemDriver.gamepad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1);
		SystemDriver.gamepad(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L1);
		// Polls up to 5000 ms for the error toast after the gamepad press.
		assertTrue(SystemDriver.idleUntil(() -> "The screenshot could not be saved.".equals(ShadowToast.getTextOfLatestToast()), 5000));
		controller.pause().stop().destroy();
	}

	@Test
	public void turboFromTheControllerDialogHoldsForTheGamepad() throws Exception {
		SystemDriver.mapGamepad("A", KeyEvent.KEYCODE_BUTTON_A);
		ActivityController<?> controller = play();
		GameActivity game = (GameActivity) controller.get();

		SystemDriver.gameMenu(game, R.id.menu_game_controller);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Drops focus while the dialog is up and gives it back after OK, as the window would with
		// a dialog over it.
		controller.windowFocusChanged(false);
		// hide the pad, turbo A, turbo B, toggle L/R: the core has L/R but no X/Y and no player 2
		assertEquals(4, dialog.getListView().getCount());
		// Item 0 hides the pad, item 1 sets turbo A; the positive button applies both.
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		controller.windowFocusChanged(true);
		assertTrue(game.mHideVPad);
		// and after a visit to another screen
		controller.pause().resume();

		// A held on the gamepad steps the colour again and again
		HashSet<Integer> colours = new HashSet<Integer>();
		SystemDriver.gamepad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		// `add` is true only for a new value, so this passes once a poll reads a new colour while
		// at least four distinct colours have been seen; a single press would give at most one
		// step.
		assertTrue(SystemDriver.idleUntil(() -> colours.add(SystemDriver.cursor(game)) && colours.size() > 3, 5000));
		controller.pause().stop().destroy();
	}

	@Test
	public void exitWithoutSavePutsBackThePreviousAutoState() throws Exception {
		ActivityController<?> controller = play();
		GameActivity game = (GameActivity) controller.get();
		FileEx rom = EmuEngine.getCurRomFile();
		// The first session ends normally, leaving an auto state whose bytes serve as the
		// reference.
		controller.pause().stop().destroy();
		File auto = new File(FileNameMan.getAutoSaveStateFile(game, rom, 8).getRawPath());
		byte[] before = Files.readAllBytes(auto.toPath());

		controller = play();
		game = (GameActivity) controller.get();
		long frames = EmuEngine.getTotalFrames();
		// The second session runs more than 10 frames before leaving.
		assertTrue(SystemDriver.idleUntil(() -> EmuEngine.getTotalFrames() > frames + 10, 5000));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The exit prompt shows play time as minutes and two-digit seconds, such as "0:03".
		assertTrue(shadowOf(dialog).getMessage().toString().matches("Exit the game\\? Play time: \\d+:\\d\\d"));
		SystemDriver.clickButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(game.isFinishing());
		controller.pause().stop().destroy();
		// Exiting without saving through the neutral button leaves the auto state byte-for-byte as
		// the first session wrote it.
		assertArrayEquals(before, Files.readAllBytes(auto.toPath()));
	}

	@Test
	public void screenFollowsItsPreferences() throws Exception {
		ActivityController<?> controller = play();
		GameActivity game = (GameActivity) controller.get();
		// Defaults: fullscreen, hidden navigation, a visible clock and unspecified orientation.
		assertScreen(game, true, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, View.VISIBLE, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		controller.pause();
		PreferencesMan.setBoolean(game, R.string.pref_key_layout_hide_navbar, false);
		PreferencesMan.setBoolean(game, R.string.pref_key_layout_clock_battery, false);
		PreferencesMan.setInt(game, R.string.pref_key_layout_orientation, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Preferences changed while paused take effect on resume.
		controller.resume();
		// Navbar off gives LOW_PROFILE instead of HIDE_NAVIGATION, the clock pref off makes it
		// INVISIBLE, and the orientation follows the pref.
		assertScreen(game, true, View.SYSTEM_UI_FLAG_LOW_PROFILE, View.INVISIBLE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		controller.pause();
		PreferencesMan.setBoolean(game, R.string.pref_key_layout_fullscreen, false);
		PreferencesMan.setBoolean(game, R.string.pref_key_layout_clock_battery, true);
		controller.resume();
		// Without fullscreen neither system-UI flag is set, and the clock stays invisible even
		// with its pref back on.
		assertScreen(game, false, 0, View.INVISIBLE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		controller.pause().stop().destroy();
		// the clock no longer ticks once the game screen is gone
		for (int i = 0; i < game.mFrame.getChildCount(); i++) {
			if (game.mFrame.getChildAt(i) instanceof TextView) {
				((TextView) game.mFrame.getChildAt(i)).setText("gone");
			}
		}
		// Six seconds of main-looper time, after which every clock text must still read "gone".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		for (int i = 0; i < game.mFrame.getChildCount(); i++) {
			if (game.mFrame.getChildAt(i) instanceof TextView) {
				assertEquals("gone", ((TextView) game.mFrame.getChildAt(i)).getText().toString());
			}
		}
	}

	// The launcher's start, until the game shows its first frame.
	private static ActivityController<?> play() throws Exception {
		ActivityController<?> controller = SystemDriver.launch();
		GameActivity game = (GameActivity) controller.get();
		// Waits up to 5000 ms for the first drawable frame before the test uses the game.
		assertTrue(SystemDriver.idleUntil(() -> game.mView.createScreenBitmap() != null, 5000));
		return controller;
	}

	private static void assertScreen(GameActivity game, boolean fullscreen, int systemUi, int clock, int orientation) throws Exception {
		// Waits for the game thread to be alive again after resume, before the window state is
		// read.
		assertTrue(SystemDriver.idleUntil(() -> game.mThread.isAlive(), 5000));
		assertEquals(fullscreen, (game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Masks to the two flags under test, so other system-UI bits do not matter.
		assertEquals(systemUi, game.mFrame.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE));
		// Every TextView child of the frame is treated as the clock.
		for (int i = 0; i < game.mFrame.getChildCount(); i++) {
			if (game.mFrame.getChildAt(i) instanceof TextView) {
				assertEquals(clock, game.mFrame.getChildAt(i).getVisibility());
			}
		}
		assertEquals(orientation, game.getRequestedOrientation());
	}
}
