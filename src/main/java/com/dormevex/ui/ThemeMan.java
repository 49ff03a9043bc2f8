/*
 * Keeps the app's colour theme choice as an index into two parallel arrays of style resources and
 * display names, stored in default shared preferences. getThemeIndex falls back to an integer
 * resource when nothing is stored, and getThemeId turns the index into a style. showThemeDialog
 * lets the user pick a new index and then notifies a listener. The remaining helpers read colours
 * from the current theme, from a given style, or from a per-ROM-type colour resource.
 */
package com.dormevex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;

import com.dormevex.emu.R;

public class ThemeMan {

    /**
     * THEMES and NAMES must keep the same length and order, because one index selects both a style
     * and its label; valid indices are 0 to 8.
     */
    static final int THEMES[] = {
            R.style.NESTheme,
            R.style.SFCTheme,
            R.style.GBCTheme,
            R.style.GBATheme,
            R.style.BlueTheme,
            R.style.RedTheme,
            R.style.PurpleTheme,
            R.style.PinkTheme,
            R.style.BlackTheme
    };
    static final int NAMES[] = {
            R.string.theme_name_nes,
            R.string.theme_name_sfc,
            R.string.theme_name_gbc,
            R.string.theme_name_gba,
            R.string.theme_name_blue,
            R.string.theme_name_red,
            R.string.theme_name_purple,
            R.string.theme_name_pink,
            R.string.theme_name_black
    };

    private static final String PREF_THEMEINDEX = "Theme_Index";

    /**
     * ROM types 2, 4 and 8 each select their own colour; every other value falls to the default
     * NES colour.
     */
    public static int getRomThemeColor(Context context, int romType) {
        switch (romType) {
            default:
                return context.getColor(R.color.nes_normal);
            case 2:
                return context.getColor(R.color.sfc_normal);
            case 4:
                return context.getColor(R.color.gbc_normal);
            case 8:
                return context.getColor(R.color.gba_normal);
        }
    }

    public static int getThemeColor(Context context, int attrId) {
        // Reads one attribute from the context's current theme. getColor returns 0 when the
        // attribute is unset, and recycle hands the TypedArray back for reuse.
        TypedArray ta = context.obtainStyledAttributes(new int[]{attrId});
        int color = ta.getColor(0, 0);
        ta.recycle();
        return color;
    }

    public static int getThemeColor(Context context, int resId, int attrId) {
        // Same lookup, but against the style resId instead of the current theme, so a theme's
        // colour can be read without applying that theme.
        TypedArray ta = context.obtainStyledAttributes(resId, new int[]{attrId});
        int color = ta.getColor(0, 0);
        ta.recycle();
        return color;
    }

    public static int getThemeId(int index) {
        // No range check is made, so an index outside 0 to 8 throws
        // ArrayIndexOutOfBoundsException.
        return THEMES[index];
    }

    public static int getThemeIndex(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        // The default is resolved by name at run time, so each app package can supply its own
        // app_def_theme_index value.
        int id = res.getIdentifier("app_def_theme_index","integer",context.getPackageName());
        return sharedPref.getInt(PREF_THEMEINDEX, res.getInteger(id));
    }

    public static void setThemeIndex(Context context, int index) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPref.edit();
        // commit writes synchronously, so the new index is already stored by the time the dialog
        // below calls its listener.
        edit.putInt(PREF_THEMEINDEX, index).commit();
    }

    public interface OnThemeChangeListener {
        void onThemeChange();
    }

    public void showThemeDialog(final Context context, int titleId, final OnThemeChangeListener listener) {
        String names[] = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            names[i] = context.getString(NAMES[i]);
        }
        final int currentIndex = getThemeIndex(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setSingleChoiceItems(names, currentIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the current theme again only closes the dialog. Otherwise the index is
                // saved before onThemeChange, so the listener can read the new value.
                if (currentIndex != which) {
                    setThemeIndex(context, which);
                    listener.onThemeChange();
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
