/*
 * Robolectric tests for save states, the auto state and the battery save, driven through the game
 * and its state list. `openStateList` and `pick` play by hand the lifecycle Robolectric does not
 * run alone. The game is paused and then stopped around the list's start; afterwards it is
 * restarted, given the list's result, and then resumed. `tap` and `running` wait on the emulator's
 * frame count or cursor value, so checks happen only after the core has acted. The `controller`
 * field follows each new launch, so `closeGame` can end whichever game is still open.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.FileNameMan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
	/**
	 * Tests reassign this on every launch, so it always holds the game most recently started.
	 */
	private ActivityController<?> controller;

	// the core outlives a test: a failed test must not leave the game open for the next one
	@After
	public void closeGame() {
		// Skips a game that the test has already destroyed.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void saveStateToSlot() throws Exception {
		controller = SystemDriver.launch();
		GameActivity game = (GameActivity) controller.get();
		running(game);

		ActivityController<?> list = openStateList(controller, R.id.menu_game_save_state);
		// The save list gets save=true and the ROM's full path.
		assertTrue(list.getIntent().getBooleanExtra("save", false));
		assertEquals(EmuEngine.getCurROMFullPath(), list.getIntent().getStringExtra("path"));
		// In the save list, position 2 writes slot 2, both state and bitmap, so positions match
		// slot indexes there.
		pick(controller, list, 2);

		FileEx rom = EmuEngine.getCurRomFile();
		assertTrue(FileNameMan.getSaveStateFile(game, rom, 8, 2).exists());
		assertTrue(FileNameMan.getSaveStateBitmapFile(game, rom, 8, 2).exists());
		assertEquals(game.getString(R.string.msg_format_state_save), SystemDriver.gameToast(game));
	}

	@Test
	public void loadStateKeepsUndoAndSurvivesDamagedFile() throws Exception {
		controller = SystemDriver.launch();
		GameActivity game = (GameActivity) controller.get();
		running(game);
		// Saves slot 2, then moves the cursor away from the saved value.
		pick(controller, openStateList(controller, R.id.menu_game_save_state), 2);
		int saved = SystemDriver.cursor(game);
		tap(game, 1, () -> SystemDriver.cursor(game) != saved);
		int changed = SystemDriver.cursor(game);

		ActivityController<?> list = openStateList(controller, R.id.menu_game_load_state);
		assertFalse(list.getIntent().getBooleanExtra("save", true));
		// row 0 is Undo, row 1 the empty quick slot: it cannot be picked
		((ListView) list.get().findViewById(R.id.statelist_listview)).performItemClick(null, 1, 1);
		assertFalse(list.get().isFinishing());
		// The load list is shifted by the Undo row, so row 3 is slot 2, the state saved above.
		pick(controller, list, 3);
		assertTrue(SystemDriver.idleUntil(() -> SystemDriver.cursor(game) == saved, 5000));
		// Loading first keeps the pre-load play as an undo state.
		assertTrue(FileNameMan.getUndoSaveStateFile(game, EmuEngine.getCurRomFile()).exists());

		// Row 0, Undo, brings back the value from before the load.
		pick(controller, openStateList(controller, R.id.menu_game_load_state), 0);
		assertTrue(SystemDriver.idleUntil(() -> SystemDriver.cursor(game) == changed, 5000));

		FileEx slot3 = FileNameMan.getSaveStateFile(game, EmuEngine.getCurRomFile(), 8, 3);
		// Overwrites slot 3 with three bytes that cannot be loaded.
		Files.write(new File(slot3.getRawPath()).toPath(), new byte[] {1, 2, 3});
		pick(controller, openStateList(controller, R.id.menu_game_load_state), 4);
		// Row 4 is slot 3; the error toast names it by the slot title followed by 4.
		assertEquals(String.format(game.getString(R.string.msg_format_state_load_error), game.getString(R.string.title_state_slot) + 4), ShadowToast.getTextOfLatestToast());
		// The failed load leaves the cursor unchanged, and the following check shows that frames
		// still advance.
		assertEquals(changed, SystemDriver.cursor(game));
		running(game);
	}

	@Test
	public void deleteSlotFromContextMenu() throws Exception {
		controller = SystemDriver.launch();
		GameActivity game = (GameActivity) controller.get();
		running(game);
		FileEx rom = EmuEngine.getCurRomFile();
		FileEx state = FileNameMan.getSaveStateFile(game, rom, 8, 0);
		FileEx bitmap = FileNameMan.getSaveStateBitmapFile(game, rom, 8, 0);
		// One-byte files are enough to make slot 0 show as occupied.
		Files.write(new File(state.getRawPath()).toPath(), new byte[1]);
		Files.write(new File(bitmap.getRawPath()).toPath(), new byte[1]);

		ActivityController<?> list = openStateList(controller, R.id.menu_game_load_state);
		ListView view = list.get().findViewById(R.id.statelist_listview);
		// row 1 is the quick slot (row 0 is Undo)
		assertTrue(view.getChildAt(1).performLongClick());
		SystemDriver.pickContextItem(R.id.menu_statelist_delete);
		// Delete removes both the state file and its bitmap, and the row then shows the empty
		// text.
		assertFalse(state.exists());
		assertFalse(bitmap.exists());
		TextView time = view.getChildAt(1).findViewById(R.id.textView_state_time);
		assertEquals(game.getString(R.string.title_state_empty), time.getText().toString());
	}

	@Test
	public void quickSaveAndQuickLoadByPadButtons() throws Exception {
		controller = SystemDriver.launch();
		GameActivity game = (GameActivity) controller.get();
		running(game);

		int saved = SystemDriver.cursor(game);
		// Pad item 10 is quick save, writing slot 0; item 11, below, is quick load.
		tap(game, 10, () -> FileNameMan.getSaveStateFile(game, EmuEngine.getCurRomFile(), 8, 0).exists());
		assertEquals(game.getString(R.string.msg_format_state_save), SystemDriver.gameToast(game));
		tap(game, 1, () -> SystemDriver.cursor(game) != saved);
		tap(game, 11, () -> SystemDriver.cursor(game) == saved);

		// a second finger going down elsewhere does not press the held quick save again
		FileEx quick = FileNameMan.getSaveStateFile(game, EmuEngine.getCurRomFile(), 8, 0);
		SystemDriver.touch(game, 10, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idle();
		// Removes the file written by this first down, so any rewrite by the second finger would
		// be seen.
		assertTrue(new File(quick.getRawPath()).delete());
		// Centres of the save item and of item 1, where the second finger lands.
		Rect save = game.mLayout.getItemRect(10), a = game.mLayout.getItemRect(1);
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = save.exactCenterX();
		at[0].y = save.exactCenterY();
		at[1].x = a.exactCenterX();
		at[1].y = a.exactCenterY();
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		// Pointer 0 keeps the default id 0; the new finger gets id 1.
		ids[1].id = 1;
		// POINTER_DOWN with pointer index 1 shifted into the action, then 2 pointers, meta 0,
		// buttons 0, precision 1 and 1, and device, edge, source and flags all 0.
		game.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(quick.exists());
	}

	@Test
	public void autoStateWrittenOnPauseLoadedOnOpenAndGoneAfterDeleteData() throws Exception {
		controller = SystemDriver.launch();
		GameActivity game = (GameActivity) controller.get();
		running(game);
		int start = SystemDriver.cursor(game);
		tap(game, 1, () -> SystemDriver.cursor(game) != start);
		int first = SystemDriver.cursor(game);
		// Pausing writes the auto state for this ROM.
		controller.pause();
		assertTrue(FileNameMan.getAutoSaveStateFile(game, EmuEngine.getCurRomFile(), 8).exists());
		controller.stop().destroy();

		GameActivity game2 = (GameActivity) (controller = SystemDriver.launch()).get();
		// A new launch loads that auto state, so the cursor returns to the value reached before
		// the pause.
		assertTrue(SystemDriver.idleUntil(() -> SystemDriver.cursor(game2) == first, 5000));
		controller.pause().stop().destroy();

		// Delete data of the auto state in the list: the game that the list starts next begins fresh
		RomListActivity list = RomListActivityTest.open();
		RomListActivityTest.choose(list, "rom", R.id.menu_romlistctx_del_data, 0);
		// Waits for the list to start a game, then starts it by hand, since Robolectric only
		// records the start.
		assertTrue(SystemDriver.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null, 5000));
		GameActivity game3 = (GameActivity) (controller = SystemDriver.start(shadowOf(list).getNextStartedActivity())).get();
		running(game3);
		// The game begins at the cursor value of a fresh start.
		assertEquals(start, SystemDriver.cursor(game3));
	}

	@Test
	public void batterySaveImportedAtLaunchAndFlushedOnStop() throws Exception {
		// a save beside the ROM: START was pressed with the block at 10,20 and colour 3
		Application app = RuntimeEnvironment.getApplication();
		// The save sits in the files directory under the ROM's name with `.sav`, and the game
		// picks it up at launch.
		Files.write(new File(app.getFilesDir(), "rom.sav").toPath(), new byte[] {1, 10, 20, 3});
		controller = SystemDriver.launch();
		GameActivity game = (GameActivity) controller.get();
		// A steps the colour, START stores block and colour (the block is not under 120,80 here)
		long frames = EmuEngine.getTotalFrames();
		// Waits on frame counts, 5 and then 10 past the start, so each press has run in the core.
		tap(game, 1, () -> EmuEngine.getTotalFrames() > frames + 5);
		tap(game, 3, () -> EmuEngine.getTotalFrames() > frames + 10);
		controller.pause();
		FileEx save = FileNameMan.getSaveFilePath(game, EmuEngine.getCurRomFile(), 8);
		// After pausing, the save written to `getSaveFilePath` has the colour stepped once, from 3
		// to 4, while the other bytes stay as they were.
		assertArrayEquals(new byte[] {1, 10, 20, 4}, Files.readAllBytes(new File(save.getRawPath()).toPath()));
	}

	// A finger on the pad item of the layout until the result shows
	private static void tap(GameActivity game, int item, BooleanSupplier result) throws Exception {
		// Keeps the finger down until the result shows or 5000 ms pass, then lifts it.
		SystemDriver.touch(game, item, MotionEvent.ACTION_DOWN);
		assertTrue(SystemDriver.idleUntil(result, 5000));
		SystemDriver.touch(game, item, MotionEvent.ACTION_UP);
	}

	private static void running(GameActivity game) throws Exception {
		long frames = EmuEngine.getTotalFrames();
		// Passes once more than 5 frames have run since the call.
		assertTrue(SystemDriver.idleUntil(() -> EmuEngine.getTotalFrames() > frames + 5, 5000));
	}

	// Opens the game menu from the pad's menu button (the menu takes the window focus) and picks
	// the item; the game goes to the background while the state list is in front.
	private static ActivityController<?> openStateList(ActivityController<?> controller, int itemId) throws Exception {
		GameActivity game = (GameActivity) controller.get();
		SystemDriver.openGameMenu(game);
		controller.windowFocusChanged(false);
		SystemDriver.pickMenuItem(itemId);
		// The menu item starts the state list for a result.
		Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
		controller.pause();
		ActivityController<?> list = SystemDriver.start(intent);
		// The game is paused before the list starts and stopped after it, the order Android uses
		// when another activity comes to the front.
		controller.stop();
		// Runs pending main-looper work so the list is fully shown before the caller uses it.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private static void pick(ActivityController<?> controller, ActivityController<?> list, int position) {
		ListView view = list.get().findViewById(R.id.statelist_listview);
		// With a null view, the position also serves as the id.
		view.performItemClick(null, position, position);
		Activity a = list.get();
		// A pick finishes the list at once.
		assertTrue(a.isFinishing());
		list.pause();
		controller.restart();
		// The result is delivered after restart and before resume, the order Android uses for
		// `onActivityResult`.
		shadowOf((Activity) controller.get()).receiveResult(list.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		controller.resume().windowFocusChanged(true);
		// The list is torn down only after the game is back in front.
		list.stop().destroy();
	}
}
