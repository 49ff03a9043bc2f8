/*
 * Checks the settings screen through its own preference list. One test opens the game as the
 * launcher does, has it start SettingActivity for a result, picks values by clicking rows and
 * dialog entries, closes the screen, and checks that the resumed game applies them. fragment(),
 * click() and choose() run the main looper after each step so fragments and dialogs exist before
 * the next lookup. Two shorter tests start the screen on its own to check the vibration sample and
 * the remove-ads row.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dormevex.emu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void gameMenuSettingsReachTheGameWhenItResumes() throws Exception {
		ActivityController<?> controller = SystemDriver.launch();
		GameActivity game = (GameActivity) controller.get();

		SystemDriver.gameMenu(game, R.id.menu_game_preferences);
		// The game starts settings for a result with REQ_CODE_PREFERENCES and is paused while
		// settings is open.
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(SettingActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(GameActivity.REQ_CODE_PREFERENCES, started.requestCode);
		controller.pause();

		ActivityController<?> settings = SystemDriver.start(started.intent);
		PreferenceFragment f = fragment(settings.get());
		// this core: no aspect ratio, no X/Y buttons, no GB palette
		assertNull(f.findPreference(f.getString(R.string.pref_key_graphics_aspect_ratio)));
		assertNull(f.findPreference(f.getString(R.string.pref_key_vpad_enable_yb)));
		assertNull(f.findPreference(f.getString(R.string.pref_key_other_gb_palette)));
		// Values are given as the stored strings; choose() maps each to its entry index.
		choose(f, R.string.pref_key_layout_orientation, "1");
		choose(f, R.string.pref_key_other_ff_speed, "4.0");
		choose(f, R.string.pref_key_graphics_frame_size, "1.0");
		// Clicking fullscreen turns it off, which must uncheck and disable both the clock/battery
		// and the hide-navbar boxes.
		click(f, R.string.pref_key_layout_fullscreen);
		CheckBoxPreference clock = (CheckBoxPreference) f.findPreference(f.getString(R.string.pref_key_layout_clock_battery));
		CheckBoxPreference navBar = (CheckBoxPreference) f.findPreference(f.getString(R.string.pref_key_layout_hide_navbar));
		assertFalse(clock.isChecked() || clock.isEnabled() || navBar.isChecked() || navBar.isEnabled());
		settings.pause().stop().destroy();

		// On resume the game applies the settings; the frame scale may take several loop rounds,
		// so the test waits up to 5000 ms before checking speed, orientation and the fullscreen
		// flag.
		controller.resume();
		assertTrue(SystemDriver.idleUntil(() -> game.mLayout.getFrameScale() == 1.0f, 5000));
		assertEquals(4.0f, game.mFFSpeed, 0);
		assertEquals(1, game.getRequestedOrientation());
		assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		controller.pause().stop().destroy();
	}

	@Test
	public void choosingAVibrationLengthVibratesOnce() throws Exception {
		PreferenceFragment f = fragment(SystemDriver.start(new Intent(app, SettingActivity.class)).get());
		choose(f, R.string.pref_key_vpad_vibrate_length, "75");
		// Choosing 75 makes the device vibrate once for 75 ms.
		assertEquals(75, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void removeAdsIsDisabledWhileAdsAreOff() throws Exception {
		PreferenceFragment f = fragment(SystemDriver.start(new Intent(app, SettingActivity.class)).get());
		Preference ads = f.findPreference(f.getString(R.string.pref_key_purchase_remove_ads));
		// With ads off the row is disabled and its summary shows the already-purchased text.
		assertFalse(ads.isEnabled());
		assertEquals(app.getString(R.string.msg_already_purchased), ads.getSummary());
	}

	static PreferenceFragment fragment(Activity settings) {
		// Idling first lets the fragment transaction run, so the fragment is found in
		// setting_container.
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.setting_container);
	}

	/** Taps the preference's row in the settings list. */
	static void click(PreferenceFragment f, int keyId) {
		Preference pref = f.findPreference(f.getString(keyId));
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Matches the row by identity with the Preference object and passes the position as the id
		// too; a key with no row fails with the key's text.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(f.getString(keyId));
	}

	/** Opens a list preference and picks the entry with this value. */
	static void choose(PreferenceFragment f, int keyId, String value) {
		click(f, keyId);
		ListPreference pref = (ListPreference) f.findPreference(f.getString(keyId));
		// The entry index is looked up from the value, so an unknown value gives -1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pref.findIndexOfValue(value));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
