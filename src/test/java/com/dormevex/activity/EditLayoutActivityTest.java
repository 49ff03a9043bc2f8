/*
 * Tests the portrait layout editor, opened from its settings entry. Touches go to the editor's top
 * view to move and resize items, and menu items are chosen through the menu that BACK opens. open
 * also builds a separate EmuLayout at the editor's density and frame size, whose default rects
 * give the touch points and the expected values. Saving writes each item's rect and its options to
 * the layout_default_portrait preferences, and the first test then launches GameActivity to check
 * that the game uses them.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.layout.EmuLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditLayoutActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Item i's rect is stored as left i, top i, right i and bottom i; savedRect reads them back.
	 */
	private final SharedPreferences saved = app.getSharedPreferences("layout_default_portrait", Context.MODE_PRIVATE);
	private ActivityController<?> editor;
	private View view;
	private EmuLayout layout;

	@Test
	public void dragResizeSizeMenuItemsAndFrameSizeAreSavedAndTheGameUsesThem() throws Exception {
		open();
		Rect dpad = layout.getItemRect(0);
		// within the lower half, whose items the game places from the bottom edge
		drag(dpad.centerX(), dpad.centerY(), 40, 40);
		// the moved d-pad is still selected: its resize handle sits at its top right corner
		drag(dpad.right + 40 + 20, dpad.top + 40 - 20, 16, 0);
		// A is pressed and held past the long-press timeout so that its context menu opens; the
		// size is chosen before the finger lifts.
		Rect a = layout.getItemRect(1);
		touch(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		SystemDriver.pickContextItem(R.id.menu_editlayout_button_largest);
		touch(MotionEvent.ACTION_UP, a.centerX(), a.centerY());
		menu(R.id.menu_editlayout_items);
		// The assertions below expect this entry to turn off quicksave, which is item 10.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		menu(R.id.menu_editlayout_frame_size);
		// The assertions below expect this entry to give scale 1.0, which makes the game frame 240
		// px wide.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		menu(R.id.menu_editlayout_save);
		assertTrue(editor.get().isFinishing());

		// The move shifts the d-pad by 40 both ways; the resize then grows it by 16 both ways
		// while its bottom-left corner stays put.
		Rect moved = new Rect(dpad.left + 40, dpad.top + 40 - 16, dpad.right + 40 + 16, dpad.bottom + 40);
		assertEquals(moved, savedRect(0));
		// the largest button size is 80 px at this density (64 px for normal)
		assertEquals(80, savedRect(1).width());
		assertFalse(saved.getBoolean("quicksave_enabled", true));
		assertEquals(1.0f, saved.getFloat("game_screen_scale", 0), 0);
		editor.pause().stop().destroy();

		// a tap on the game frame gives it no resize handle: A, below its corner on the side
		// with more room, still drags
		open();
		Rect frame = layout.getItemRect(9);
		Rect a2 = new Rect(layout.getItemRect(1));
		drag(frame.centerX(), frame.centerY(), 0, 0);
		// This drag starts just outside the frame's bottom-right corner, and the save shows A
		// moved down by 40.
		drag(frame.right + 10, frame.bottom + 10, 0, 40);
		menu(R.id.menu_editlayout_save);
		assertEquals(a2.top + 40, savedRect(1).top);
		editor.pause().stop().destroy();

		ActivityController<?> controller = SystemDriver.launch();
		GameActivity game = (GameActivity) controller.get();
		// Waits up to 5000 ms for the emulation thread to start, so that the game's layout has
		// been built.
		assertTrue(SystemDriver.idleUntil(() -> game.mThread.isStarted(), 5000));
		// the editor's frame is the game's frame, so the item stands where it was put
		assertEquals(moved, game.mLayout.getItemRect(0));
		assertEquals(80, game.mLayout.getItemRect(1).width());
		assertFalse(game.mLayout.isItemEnabled(10));
		assertEquals(240, game.mLayout.getItemRect(9).width());
		controller.pause().stop().destroy();
	}

	@Test
	public void resetFixedScreenAndMenuButtonSize() throws Exception {
		open();
		menu(R.id.menu_editlayout_reset);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Refreshes the test's own layout so that its defaults match the editor after the reset.
		layout.restoreDefault(app, 0);
		Rect frame = new Rect(layout.getItemRect(9));
		// the game frame stays while the screen is fixed and moves once it is not
		drag(frame.left + 8, frame.top + 8, 0, 40);
		// The rect expected for the frame is taken from before both drags, so only the drag after
		// this toggle moves it.
		menu(R.id.menu_editlayout_fixed_screen);
		drag(frame.left + 8, frame.top + 8, 0, 40);
		menu(R.id.menu_editlayout_menu_button_size);
		SystemDriver.pickContextItem(R.id.menu_editlayout_button_largest);
		menu(R.id.menu_editlayout_save);

		// The reset entry chosen above stores "0" in the portrait pad size preference.
		assertEquals("0", defaultPref(R.string.pref_key_vpad_size_portrait));
		assertEquals(frame.top + 40, savedRect(9).top);
		// The saved menu button, item 8, must be wider than its default.
		assertTrue(savedRect(8).width() > layout.getItemRect(8).width());
		editor.pause().stop().destroy();
	}

	@Test
	public void cancelLeavesTheSavedLayout() throws Exception {
		open();
		Rect dpad = layout.getItemRect(0);
		drag(dpad.centerX(), dpad.centerY(), 40, -40);
		menu(R.id.menu_editlayout_cancel);
		assertTrue(editor.get().isFinishing());
		// Cancel writes nothing to the preferences file.
		assertTrue(saved.getAll().isEmpty());
		editor.pause().stop().destroy();
	}

	/** Opens the portrait editor from its settings entry; layout holds the default rects. */
	private void open() throws Exception {
		ActivityController<?> settings = SystemDriver.start(new Intent(app, SettingActivity.class));
		SettingActivityTest.click(SettingActivityTest.fragment(settings.get()), R.string.pref_key_vpad_edit_layout_landscape);
		// The landscape entry asks for orientation 0; only the portrait intent, with orientation
		// 1, is started.
		assertEquals(0, shadowOf(settings.get()).getNextStartedActivity().getIntExtra(EditLayoutActivity.INTENT_ORIENTATION, -1));
		SettingActivityTest.click(SettingActivityTest.fragment(settings.get()), R.string.pref_key_vpad_edit_layout_portrait);
		Intent intent = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra(EditLayoutActivity.INTENT_ORIENTATION, -1));
		editor = SystemDriver.start(intent);
		ViewGroup frame = editor.get().findViewById(R.id.FrameLayout_main);
		// The editor's touch view is the frame's last child.
		view = frame.getChildAt(frame.getChildCount() - 1);
		layout = new EmuLayout(editor.get(), EmuEngine.getSpecFlags(256) | 1);
		layout.init(((BaseActivity) editor.get()).getLayoutDensity());
		layout.updateLayout(app, frame.getWidth(), frame.getHeight());
	}

	private Rect savedRect(int i) {
		// A missing key gives -1, so an item that was not saved shows as a -1 rect.
		return new Rect(saved.getInt("left" + i, -1), saved.getInt("top" + i, -1), saved.getInt("right" + i, -1), saved.getInt("bottom" + i, -1));
	}

	private String defaultPref(int keyId) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(keyId), null);
	}

	private void drag(int x, int y, int dx, int dy) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	private void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// The event is sent straight to the editor view, and the looper is idled so that its
		// handlers run before the next event.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** BACK opens the editor's menu; picks an item of it. */
	private void menu(int id) {
		Activity a = editor.get();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		SystemDriver.pickMenuItem(id);
	}
}
