/*
 * Builds the emulator settings screen by stacking preference XML resources in a fixed order. It
 * picks one of two video and one of two virtual-pad variants from EmuEngine flag checks, and adds
 * the GBC and purchase sections only when EmuEngine and PurchaseMan allow them. Once the screen
 * exists, onCreate wires up several behaviours: opening the gamepad and layout-editor screens,
 * tying the navigation-bar and clock options to the fullscreen checkbox, starting a purchase, and
 * previewing the vibration length. checkPurchase runs last and greys out the remove-ads entry once
 * ads are off.
 */
package com.dormevex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dormevex.activity.EditLayoutActivity;
import com.dormevex.activity.GamePadDeviceActivity;
import com.dormevex.activity.SettingActivity;
import com.dormevex.ads.AdPreferences;
import com.dormevex.billing.PurchaseMan;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;

public class SettingFragment extends PreferenceFragment {

    /**
     * Assumes the host is a SettingActivity; any other host makes this cast throw
     * ClassCastException.
     */
    private SettingActivity getParent() {
        return (SettingActivity) getActivity();
    }

	/**
	 * Orientation extra: an ActivityInfo screen orientation, portrait or landscape, matching the
	 * two click listeners below.
	 */
	private void showEditLayoutActivity(int orientation) {
		Intent intent = new Intent(getParent(), EditLayoutActivity.class);
		intent.putExtra("Orientation", orientation);
		startActivity(intent);
	}

    private void startPurchase() {
        PurchaseMan.startPurchase(getActivity());
    }

    /**
     * Only ever disables the remove-ads entry and never re-enables it. Does nothing while ads are
     * still enabled, or when the purchase section was not added, because findPreference then
     * returns null.
     */
    public void checkPurchase() {
        if(!AdPreferences.getAdsEnabled(getContext())) {
            Preference pref = findPreference(getString(R.string.pref_key_purchase_remove_ads));
            if (pref != null) {
                pref.setEnabled(false);
                pref.setSummary(R.string.msg_already_purchased);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of these calls fixes the order of the sections on screen.
        addPreferencesFromResource(R.xml.pref_quality);
        addPreferencesFromResource(R.xml.pref_layout);
        if(EmuEngine.flagOn(256, 256)) {
            addPreferencesFromResource(R.xml.pref_video1);
        } else {
            addPreferencesFromResource(R.xml.pref_video2);
        }
        addPreferencesFromResource(R.xml.pref_audio);
        // Both virtual-pad variants must define the two edit-layout keys looked up below, because
        // those lookups are not null-checked.
        if(EmuEngine.flagOn(256, 32)) {
            addPreferencesFromResource(R.xml.pref_vpad1);
        } else {
            addPreferencesFromResource(R.xml.pref_vpad2);
        }
        addPreferencesFromResource(R.xml.pref_gamepad);
        // Value 4 is the same ROM type that ThemeMan.getRomThemeColor maps to the GBC colour; the
        // GBC section appears only when that bit is set.
        if((EmuEngine.getSupportedRomType() & 4) != 0) {
            addPreferencesFromResource(R.xml.pref_gbc);
        }
        addPreferencesFromResource(R.xml.pref_other);
        if(PurchaseMan.isPurchaseEnabled()) {
            addPreferencesFromResource(R.xml.pref_purchase);
        }

        //Action
        Preference prefJoy = findPreference(getString(R.string.pref_key_gamepad_settings));
        // The gamepad key must be defined in pref_gamepad because this result is used without a
        // null check. Clicking the entry then starts GamePadDeviceActivity through the attached
        // intent.
        prefJoy.setIntent(new Intent(getParent(), GamePadDeviceActivity.class));

        Preference.OnPreferenceClickListener listenerPort = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showEditLayoutActivity(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // Returning true marks the click as handled.
                return true;
            }
        };
        Preference prefPort = findPreference(getString(R.string.pref_key_vpad_edit_layout_portrait));
        prefPort.setOnPreferenceClickListener(listenerPort);

        Preference.OnPreferenceClickListener listenerLand = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showEditLayoutActivity(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return true;
            }
        };
        Preference prefLand = findPreference(getString(R.string.pref_key_vpad_edit_layout_landscape));
        prefLand.setOnPreferenceClickListener(listenerLand);

        // Null when the layout XML lacks the fullscreen key; the dependent options are then left
        // alone.
        final Preference prefFullScreen = findPreference(getString(R.string.pref_key_layout_fullscreen));
        if(prefFullScreen != null) {
            // When fullscreen exists, these two checkboxes are assumed to exist too, since they
            // are used without null checks.
            final CheckBoxPreference prefHideNavBar = (CheckBoxPreference) findPreference(getString(R.string.pref_key_layout_hide_navbar));
            final CheckBoxPreference prefClockBattery = (CheckBoxPreference) findPreference(getString(R.string.pref_key_layout_clock_battery));
            prefFullScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value arrives as an Object; toString followed by Boolean.valueOf
                    // turns "true" into true and any other text into false.
                    boolean flg = Boolean.valueOf(newValue.toString());
                    if(flg) {
                        prefHideNavBar.setEnabled(true);
                        prefClockBattery.setEnabled(true);
                    } else {
                        // Turning fullscreen off also unchecks the dependent options, so they
                        // never stay on while greyed out.
                        prefHideNavBar.setEnabled(false);
                        prefHideNavBar.setChecked(false);
                        prefClockBattery.setEnabled(false);
                        prefClockBattery.setChecked(false);
                    }
                    // Returning true lets the new fullscreen value itself be saved.
                    return true;
                 }
            });
            CheckBoxPreference fullscreen = (CheckBoxPreference)prefFullScreen;
            // Applies the same rule when the screen opens, because the change listener only fires
            // on later edits.
            if(!fullscreen.isChecked()) {
                prefHideNavBar.setChecked(false);
                prefHideNavBar.setEnabled(false);
                prefClockBattery.setChecked(false);
                prefClockBattery.setEnabled(false);
            }
        }
        Preference prefPurchase = findPreference(getString(R.string.pref_key_purchase_remove_ads));
        if(prefPurchase != null) {
            Preference.OnPreferenceClickListener listenerPurchase = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startPurchase();
                    return true;
                }
            };
            prefPurchase.setOnPreferenceClickListener(listenerPurchase);
        }
        Preference prefVibrateLength = findPreference(getString(R.string.pref_key_vpad_vibrate_length));
        if(prefVibrateLength != null) {
            prefVibrateLength.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The value must be a numeric string of milliseconds; anything else makes
                    // parseInt throw NumberFormatException.
                    int length = Integer.parseInt((String)newValue);
                    Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if(vibrator != null) {
                        if(vibrator.hasVibrator()) {
                            // Vibrates once for the chosen length as a preview. Devices without a
                            // vibrator skip this but still save the value.
                            vibrator.vibrate(length);
                        }
                    }
                    return true;
                }
            });
        }

        // Runs only after every preference has been added, so the remove-ads entry can be found.
        if(PurchaseMan.isPurchaseEnabled()) {
            checkPurchase();
        }
    }
}
