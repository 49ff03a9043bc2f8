/*
 * Drives GbaCheatListActivity the way a user reaches it from a running GameActivity, through
 * SystemDriver, shadow dialogs and the main looper. The tests cover adding, editing and deleting
 * cheats, refusing bad codes, the back confirmation, saving to the cheat file on pause, and the
 * game taking the enabled codes back on resume. openCheatList sets mGame, mList and mListIntent,
 * reopen replaces mList from the same intent, and closeAll destroys whichever activities are still
 * alive after each test.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class CheatListActivityTest {
	private ActivityController<?> mGame;
	private ActivityController<?> mList;
	private Intent mListIntent;

	/**
	 * mList can still be null if openCheatList stopped before starting the list.
	 */
	@After
	public void closeAll() {
		if (mList != null && !mList.get().isDestroyed()) {
			mList.pause().stop().destroy();
		}
		if (!mGame.get().isDestroyed()) {
			mGame.pause().stop().destroy();
		}
	}

	@Test
	public void addNormalisesChecksAndRefuses() throws Exception {
		GbaCheatListActivity list = openCheatList();
		// A space or a colon between address and value and any line break are accepted; the row
		// text is the name followed by one normalised code per line.
		add("Money", "02000000 63\r\n0200000164", 0);
		add("Lives", "0123456789ab", 4);
		assertEquals("Money\n02000000:63\n02000001:64", row(list, 0));
		assertEquals("Lives\n01234567 89AB", row(list, 1));
		// A newly added cheat is ticked, which means enabled.
		assertTrue(rows(list).isItemChecked(1));

		// For type 4 the code has ten hex digits instead of twelve: the dialog stays open and a
		// toast names the error.
		AlertDialog dlg = add("Bad", "0123456789", 4);
		assertTrue(dlg.isShowing());
		assertEquals(list.getString(R.string.msg_error_invalid_cheat_code), ShadowToast.getTextOfLatestToast());
		dlg.dismiss();
		// With type 0, letters outside hex and a blank code are refused with the GBA-specific
		// message.
		for (String code : new String[] {"XYZ", " "}) {
			ShadowToast.reset();
			dlg = add("Bad", code, 0);
			assertTrue(dlg.isShowing());
			assertEquals(list.getString(R.string.cheat_gba_msg_error_invalid_code), ShadowToast.getTextOfLatestToast());
			dlg.dismiss();
		}
		// Refused adds leave only the two valid rows.
		assertEquals(2, rows(list).getCount());
	}

	@Test
	public void editAndDeleteKeepChecksOnTheirCheats() throws Exception {
		GbaCheatListActivity list = openCheatList();
		add("A", "02000000:01", 0);
		add("B", "02000000:02", 0);
		add("C", "02000000:03", 0);
		// Unticks B so the test can check that the ticks stay with their cheats.
		click(list, 1);

		context(list, 1, R.id.menu_cheatlist_edit);
		// add reuses the Edit dialog that is open, so this replaces row 1 instead of adding a row.
		add("B2", "0200000a ff", 0);
		assertEquals("B2\n0200000A:FF", row(list, 1));
		context(list, 1, R.id.menu_cheatlist_edit);
		// An empty code is refused in Edit as well, and the row keeps its earlier text.
		AlertDialog dlg = add("B3", "", 0);
		assertTrue(dlg.isShowing());
		dlg.dismiss();
		assertEquals("B2\n0200000A:FF", row(list, 1));

		// After deleting A, the unticked B2 moves to row 0 and the ticked C moves to row 1, so the
		// ticks moved with their cheats.
		context(list, 0, R.id.menu_cheatlist_delete);
		assertEquals(2, rows(list).getCount());
		assertFalse(rows(list).isItemChecked(0));
		assertTrue(rows(list).isItemChecked(1));
		assertEquals(1, rows(list).getCheckedItemCount());
	}

	@Test
	public void tickingAndBackWithCheatsEnabled() throws Exception {
		GbaCheatListActivity list = openCheatList();
		add("A", "02000000:01", 0);
		// With a cheat enabled, back asks for confirmation and finishes only after the positive
		// button.
		back(list);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.msg_cheat_confirm), shadowOf(dlg).getMessage().toString());
		assertFalse(list.isFinishing());
		SystemDriver.clickButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());

		list = reopen();
		// The reopened list shows A ticked; once it is unticked and no cheat is enabled, back
		// finishes without a dialog.
		click(list, 0);
		assertFalse(rows(list).isItemChecked(0));
		ShadowAlertDialog.reset();
		back(list);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(list.isFinishing());
	}

	@Test
	public void helpShowsTheGbaText() throws Exception {
		GbaCheatListActivity list = openCheatList();
		shadowOf(list).clickMenuItem(R.id.menu_cheatlist_help);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.cheat_gba_msg_help), shadowOf(dlg).getMessage().toString());
	}

	@Test
	public void listIsSavedOnPauseAndReadBack() throws Exception {
		GbaCheatListActivity list = openCheatList();
		add("A", "02000000:01", 0);
		add("B", "02000000:02", 0);
		click(list, 1);
		// Nothing is written before the list pauses.
		FileEx file = FileNameMan.getCheatFilePath(list, EmuEngine.getCurRomFile(), 8);
		assertFalse(file.exists());
		mList.pause();
		String xml = new String(Files.readAllBytes(Paths.get(file.getPath())), "UTF-8");
		assertTrue(xml, xml.contains("<item code=\"02000000:01\" name=\"A\" />"));
		// An unticked cheat is saved with disabled="true"; a ticked one has no such attribute.
		assertTrue(xml, xml.contains("<item disabled=\"true\" code=\"02000000:02\" name=\"B\" />"));

		list = reopen();
		assertEquals("A\n02000000:01", row(list, 0));
		assertEquals("B\n02000000:02", row(list, 1));
		assertTrue(rows(list).isItemChecked(0));
		assertFalse(rows(list).isItemChecked(1));
		context(list, 1, R.id.menu_cheatlist_delete);
		context(list, 0, R.id.menu_cheatlist_delete);
		mList.pause();
		// Once every cheat is deleted, pausing removes the file.
		assertFalse(file.exists());
	}

	@Test
	public void gameTakesTheEnabledCodesBack() throws Exception {
		GbaCheatListActivity list = openCheatList();
		add("A", "02000000:01", 0);
		add("B", "02000000:02", 0);
		// Unticks A and leaves B enabled.
		click(list, 0);
		back(list);
		SystemDriver.clickButton(DialogInterface.BUTTON_POSITIVE);
		mList.pause().stop().destroy();
		// Resuming the game makes it read the list back: A is disabled and B is enabled.
		mGame.restart().resume();

		GameActivity game = (GameActivity) mGame.get();
		assertEquals(2, game.mCheat.getCount());
		assertFalse(game.mCheat.getCheatCode(0).enabled);
		assertTrue(game.mCheat.getCheatCode(1).enabled);
	}

	// The user's way in: the on-screen menu button, then the game menu's Cheats item. The game
	// pauses while the list is in front.
	private GbaCheatListActivity openCheatList() throws Exception {
		mGame = SystemDriver.launch();
		SystemDriver.gameMenu((GameActivity) mGame.get(), R.id.menu_game_cheat);
		mListIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The game is paused and stopped, as it would be when the list covers it.
		mGame.pause().stop();
		mList = SystemDriver.start(mListIntent);
		return (GbaCheatListActivity) mList.get();
	}

	// Closes the list and opens it again from the game.
	private GbaCheatListActivity reopen() throws Exception {
		mList.pause().stop().destroy();
		mList = SystemDriver.start(mListIntent);
		return (GbaCheatListActivity) mList.get();
	}

	// Opens the Add dialog unless an Edit dialog is open, fills it and presses OK.
	private AlertDialog add(String name, String code, int type) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		if (dlg == null || !dlg.isShowing()) {
			shadowOf((GbaCheatListActivity) mList.get()).clickMenuItem(R.id.menu_cheatlist_add);
			dlg = ShadowAlertDialog.getLatestAlertDialog();
		}
		((EditText) dlg.findViewById(R.id.cheat_dialog_edit_name)).setText(name);
		((EditText) dlg.findViewById(R.id.cheat_dialog_edit_code)).setText(code);
		((Spinner) dlg.findViewById(R.id.cheat_dialog_spinner_type)).setSelection(type);
		// Runs the queued main-thread work, such as the spinner selection, before OK is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Returned so that callers can check that a refused input leaves the dialog showing.
		return dlg;
	}

	private void context(GbaCheatListActivity list, int pos, int itemId) {
		ListView lv = rows(list);
		shadowOf(Looper.getMainLooper()).idle();
		// A long click opens the context menu, and pickContextItem chooses its entry; the child
		// index equals the position only while every row is on screen.
		lv.getChildAt(pos).performLongClick();
		SystemDriver.pickContextItem(itemId);
	}

	private void click(GbaCheatListActivity list, int pos) {
		ListView lv = rows(list);
		shadowOf(Looper.getMainLooper()).idle();
		// An item click toggles the row's tick.
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
	}

	private void back(GbaCheatListActivity list) {
		// Sends a down and then an up event, as a key press does.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView rows(GbaCheatListActivity list) {
		return (ListView) list.findViewById(R.id.cheatlist_listview);
	}

	private static String row(GbaCheatListActivity list, int pos) {
		return rows(list).getItemAtPosition(pos).toString();
	}
}
