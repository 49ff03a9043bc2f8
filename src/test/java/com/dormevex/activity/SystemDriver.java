package com.dormevex.activity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.utils.GamePadDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The system's part of a start under Robolectric: a phone with a touch screen whose user allows
 * notifications, the launcher's intent, the start of each activity the app asks for with the
 * intent it gave, the end of finished ones, window focus and the passing of time; and the user's
 * hands and eyes on the game, its menus and a gamepad.
 */
public final class SystemDriver {
	/**
	 * Static helpers only.
	 */
	private SystemDriver() {
	}

	/** Launches the app as the launcher does and follows it from RomListActivity to the game. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both are set before the first activity exists, so its create already sees them.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

		ActivityController<? extends Activity> list = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// the system ends an activity that finishes, without waiting for what it started
		idleUntil(() -> {
			// The isDestroyed guard ends the list only once across the polls.
			if (list.get().isFinishing() && !list.get().isDestroyed()) {
				list.pause().stop().destroy();
			}
			return shadowOf(app).peekNextStartedActivity() != null;
		}, 5000);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// When nothing starts within 5 s, the list itself is returned; idleUntil's result is not
		// checked.
		return intent == null ? list : start(intent);
	}

	/** Creates, resumes and focuses the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component; with none, getComponent() is null and this
		// throws.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// Focus comes after setup's create, start and resume, as the system gives it once the
		// window shows.
		return Robolectric.buildActivity(c, intent).setup().windowFocusChanged(true);
	}

	/** Runs the main looper with the clock for up to timeoutMs until done holds. */
	public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		// Wall-clock time, not the looper's clock, so the timeout bounds real time while other
		// threads work.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Each round moves the looper clock 10 ms, runs what is due, and sleeps 10 ms for
			// other threads; 5000 ms gives at most about 500 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		return true;
	}

	/** The colour at 120,80 of the game's picture, where the test game draws its cursor block. */
	public static int cursor(GameActivity game) {
		// 120,80 is the middle of the 240 by 160 GBA picture.
		return game.mView.createScreenBitmap().getPixel(120, 80);
	}

	/** Puts a finger down on (or lifts it from) the middle of the pad item of the game's layout. */
	public static void touch(GameActivity game, int item, int action) {
		Rect r = game.mLayout.getItemRect(item);
		long t = SystemClock.uptimeMillis();
		// Single pointer, downTime equal to eventTime, no meta state.
		game.mView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, r.exactCenterX(), r.exactCenterY(), 0));
	}

	/** Sends a key of the gamepad the system names "Default" (device id 0) and idles. */
	public static void gamepad(Activity a, int action, int keyCode) {
		long t = SystemClock.uptimeMillis();
		a.dispatchKeyEvent(new KeyEvent(t, t, action, keyCode, 0, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves a pad "Pad" for the gamepad "Default" with the named buttons (space-separated) on these keys. */
	public static GamePadDevice mapGamepad(String buttons, int... keyCodes) {
		Application app = RuntimeEnvironment.getApplication();
		GamePadDevice pad = new GamePadDevice(app);
		pad.setName("Pad");
		pad.setDeviceName("Default");
		for (GamePadDevice.Button b : pad.getButtons()) {
			// A button named in the list gets the key at the same index: "TurboA Menu" gives
			// TurboA keyCodes[0] and Menu keyCodes[1]. Unnamed buttons keep their keys, and too
			// few key codes throw.
			int i = Arrays.asList(buttons.split(" ")).indexOf(b.name);
			if (i >= 0) {
				b.keyCode = keyCodes[i];
			}
		}
		pad.savePreferences(app);
		return pad;
	}

	/** Presses and releases the pad's menu button once the game runs, which opens the game menu. */
	public static void openGameMenu(GameActivity game) throws InterruptedException {
		View button = game.mView.getMenuButton();
		// A press while the game is paused wouldn't open the menu, so wait up to 5 s for it to
		// run.
		assertTrue(idleUntil(() -> !game.mPaused, 5000));
		long t = SystemClock.uptimeMillis();
		// 1,1 is in the button's own coordinates, just inside its top-left corner.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the game menu from the pad's menu button and picks the item with this id. */
	public static void gameMenu(GameActivity game, int itemId) throws InterruptedException {
		openGameMenu(game);
		pickMenuItem(itemId);
	}

	/** The position of the item with this id in a MenuDialog of the app, or -1. */
	public static int menuPosition(AlertDialog menu, int itemId) {
		// Only a dialog whose view is a ListView will do; anything else throws ClassCastException.
		ListView list = (ListView) shadowOf(menu).getView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by adapter id, not position, so the order of the menu doesn't
			// matter.
			if (list.getAdapter().getItemId(i) == itemId) {
				return i;
			}
		}
		return -1;
	}

	/** Picks the item with this id of the latest MenuDialog of the app. */
	public static void pickMenuItem(int itemId) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		int i = menuPosition(menu, itemId);
		// An id missing from the menu fails here, before any click.
		assertTrue(i >= 0);
		((ListView) shadowOf(menu).getView()).performItemClick(null, i, itemId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the item with this id of the latest context menu. */
	public static void pickContextItem(int itemId) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		Adapter adapter = shadowOf(d).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The context menu's adapter holds MenuItems.
			if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
				shadowOf(d).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// No item with this id.
		fail();
	}

	/** Presses the button of the latest dialog and idles. */
	public static void clickButton(int which) {
		// A dialog without this button gives null here and the click throws.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the GameToast showing in the game's window, or null. */
	public static String gameToast(GameActivity game) {
		TextView t = game.getWindow().getDecorView().findViewById(R.id.textMessage);
		// Null when no GameToast view is in the window.
		return t == null ? null : t.getText().toString();
	}
}
