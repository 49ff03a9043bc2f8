/*
 * Launches the app as the launcher would and follows it from the ROM list into the game, which
 * must run the rom.gba file in the app's files directory and keep producing frames. One test
 * touches a pad item and waits until the pixel where the cursor block sits changes colour. Another
 * leaves the launcher before a game starts and checks that no activity start gets queued. The
 * third exits through back and the positive dialog button, then looks up the auto state, its
 * bitmap and the battery save for that ROM. Each test ends by driving its activity through pause,
 * stop and destroy.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.FileNameMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherRunsTheBundledGameWithThePad() throws Exception {
		ActivityController<?> controller = SystemDriver.launch();
		GameActivity game = (GameActivity) controller.get();

		// Launching alone must have opened this path in the engine, so the launcher found the game
		// and handed its path on.
		assertEquals(new File(game.getFilesDir(), "rom.gba").getPath(), EmuEngine.getCurROMFullPath());
		// The frame count is sampled before the wait, so the check proves the core is still
		// running and did not just run once: more than ten new frames within five seconds of
		// idling.
		long frames = EmuEngine.getTotalFrames();
		assertTrue(SystemDriver.idleUntil(() -> EmuEngine.getTotalFrames() > frames + 10, 5000));

		// A finger on the pad's A button: the core steps the background colour, and the cursor
		// block in the middle of the picture is drawn in its inverse.
		int cursor = SystemDriver.cursor(game);
		// The cursor colour is read before the touch so the wait has a baseline to compare
		// against; only ACTION_DOWN is sent, so the button stays held while the core runs.
		SystemDriver.touch(game, 1, MotionEvent.ACTION_DOWN);
		// The picture is re-rendered on each poll, so the wait ends on the first frame drawn with
		// the new colour.
		assertTrue(SystemDriver.idleUntil(() -> SystemDriver.cursor(game) != cursor, 5000));
		controller.pause().stop().destroy();
	}

	@Test
	public void launcherLeftBeforeTheGameStartsStartsNone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Notifications are granted as in launch, so only the early exit decides whether a game is
		// started.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ActivityController<?> list = SystemDriver.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		list.pause().stop().destroy();
		// The expected result is false: the wait runs its full three seconds, and no start may be
		// queued at any point in that time.
		assertFalse(SystemDriver.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 3000));
	}

	@Test
	public void exitWithSaveWritesAutoStateAndBatterySave() throws Exception {
		ActivityController<?> controller = SystemDriver.launch();
		GameActivity game = (GameActivity) controller.get();
		assertTrue(SystemDriver.idleUntil(() -> EmuEngine.getTotalFrames() > 10, 5000));

		// A back press and release must open the exit dialog; its positive button is the exit with
		// saving.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		SystemDriver.clickButton(DialogInterface.BUTTON_POSITIVE);
		// The activity must be finishing before the controller destroys it, so the exit came from
		// the dialog and not from the teardown.
		assertTrue(game.isFinishing());
		controller.pause().stop().destroy();

		// The FileEx is built from the same path the engine ran, so the file-name helpers derive
		// the same save names the game wrote.
		FileEx rom = FileEx.fromPath(game, new File(game.getFilesDir(), "rom.gba").getPath());
		assertTrue(FileNameMan.getAutoSaveStateFile(game, rom, 8).exists());
		assertTrue(FileNameMan.getAutoSaveBitmapFile(game, rom, 8).exists());
		assertTrue(FileNameMan.getSaveFilePath(game, rom, 8).exists());
	}
}
