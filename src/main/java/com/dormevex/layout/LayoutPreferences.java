/*
 * Stores a LayoutSettings record in private SharedPreferences files and reads it back into a
 * caller's rect array. When the multiple-layouts option is on, each view size gets its own file
 * named from its width and height; otherwise one file per orientation is used. load falls back to
 * the orientation file when the size-specific one lacks width or height. Rect coordinates are kept
 * as flat keys with the item index appended, so the array order given by the INDEX_ constants has
 * to match between save and load.
 */
package com.dormevex.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

import com.dormevex.emu.R;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.PreferencesMan;

public class LayoutPreferences {
	/**
	 * Example: a width of 1920 and a height of 1080 give the file name layout_1920_1080.
	 */
	private static final String PREFS_MULTI_FORMAT = "layout_%1$d_%2$d";
	private static final String PREFS_LANDSCAPE = "layout_default_landscape";
	private static final String PREFS_PORTRAIT = "layout_default_portrait";

	private static final String PREF_KEY_DISPLAY_WIDTH = "display_width";
	private static final String PREF_KEY_DISPLAY_HEIGHT = "display_height";
	private static final String PREF_KEY_WIDTH = "width";
	private static final String PREF_KEY_HEIGHT = "height";
	private static final String PREF_KEY_VPADENABLED = "vpad_enabled";
	private static final String PREF_KEY_QUICKSAVE_ENABLED = "quicksave_enabled";
	private static final String PREF_KEY_QUICKLOAD_ENABLED = "quickload_enabled";
	private static final String PREF_KEY_FASTFORWARD_ENABLED = "fastforward_enabled";
	private static final String PREF_KEY_DENSITY = "density";
	private static final String PREF_KEY_BASEVPADSIZE = "base_vpad_size";
	private static final String PREF_KEY_SCREENSCALE = "game_screen_scale";
	private static final String PREF_KEY_ASPECTRATIO = "screen_aspect_ratio";

	/**
	 * Per-item keys get the rect index appended, for example left3.
	 */
	private static final String PREF_KEY_TYPE = "type";
	private static final String PREF_KEY_LEFT = "left";
	private static final String PREF_KEY_TOP = "top";
	private static final String PREF_KEY_BOTTOM = "bottom";
	private static final String PREF_KEY_RIGHT = "right";

	/**
	 * Plain record passed between EmuLayout and this class; zero display size, size or density
	 * mean unknown, and the caller must supply rects.
	 */
	static public class LayoutSettings {
		public int displayWidth = 0;
		public int displayHeight = 0;
		public int width = 0;
		public int height = 0;
		public int baseVPadSize = EmuLayout.DEF_VPAD_SIZE_PORTRAIT;
		public float screenScale = EmuLayout.DEF_FRAME_SCALE;
		public boolean vpadEnabled = true;
		public boolean quickSaveEnabled = true;
		public boolean quickLoadEnabled = true;
		public boolean fastForwardEnabled = true;
		public int screenAspectRatio = EmuLayout.DEF_ASPECT_RATIO;
		public float density = 0.0f;
		public Rect[] rects = null;
	}

	private static SharedPreferences getDefaultLayoutPreferences(Context context, boolean landscape) {
		return context.getSharedPreferences(landscape ? PREFS_LANDSCAPE : PREFS_PORTRAIT, Context.MODE_PRIVATE);
	}

	private static SharedPreferences getLayoutPreferences(Context context, int width, int height) {
		return context.getSharedPreferences(String.format(PREFS_MULTI_FORMAT, width, height), Context.MODE_PRIVATE);
	}

	/**
	 * Off by default; save and load must see the same value to reach the same file.
	 */
	public static boolean isEnabledSaveMultiple(Context context) {
		return PreferencesMan.getBoolean(context, R.string.pref_key_layout_save_multiple, false);
	}

	public static void load(Context context, boolean landscape, int width, int height, LayoutSettings settings) {
		SharedPreferences sp;

		if (isEnabledSaveMultiple(context)) {
			sp = getLayoutPreferences(context, width, height);

			// A size-specific file counts only when it holds both width and height.
			if (!sp.contains(PREF_KEY_HEIGHT) || !sp.contains(PREF_KEY_WIDTH)) {
				sp = getDefaultLayoutPreferences(context, landscape);
			}
		} else {
			sp = getDefaultLayoutPreferences(context, landscape);
		}

		settings.displayWidth = sp.getInt(PREF_KEY_DISPLAY_WIDTH, 0);
		settings.displayHeight = sp.getInt(PREF_KEY_DISPLAY_HEIGHT, 0);

		settings.height = sp.getInt(PREF_KEY_HEIGHT, 0);
		settings.width = sp.getInt(PREF_KEY_WIDTH, 0);
		settings.height = sp.getInt(PREF_KEY_HEIGHT, 0);
		settings.baseVPadSize = sp.getInt(PREF_KEY_BASEVPADSIZE, EmuLayout.DEF_VPAD_SIZE_PORTRAIT);
		// A missing scale yields INVALID_SCALE so EmuLayout can keep its own value.
		settings.screenScale = sp.getFloat(PREF_KEY_SCREENSCALE, EmuLayout.INVALID_SCALE);

		// Each missing switch defaults to whether the device has a touch screen.
		settings.vpadEnabled = sp.getBoolean(PREF_KEY_VPADENABLED, EnvironmentMan.isExistTouchScreen(context));
		settings.quickSaveEnabled = sp.getBoolean(PREF_KEY_QUICKSAVE_ENABLED, EnvironmentMan.isExistTouchScreen(context));
		settings.quickLoadEnabled = sp.getBoolean(PREF_KEY_QUICKLOAD_ENABLED, EnvironmentMan.isExistTouchScreen(context));
		settings.fastForwardEnabled = sp.getBoolean(PREF_KEY_FASTFORWARD_ENABLED, EnvironmentMan.isExistTouchScreen(context));

		settings.screenAspectRatio = sp.getInt(PREF_KEY_ASPECTRATIO, EmuLayout.DEF_ASPECT_RATIO);
		// A density of 0 marks it as unknown, which makes EmuLayout rescale by display size
		// instead.
		settings.density = sp.getFloat(PREF_KEY_DENSITY, 0.0f);

		for (int i = 0; i < settings.rects.length; i++) {
			// Only slots that already hold a non-empty rect are filled, so items the defaults left
			// empty stay empty.
			if (settings.rects[i] != null && !settings.rects[i].isEmpty()) {
				int l = sp.getInt(PREF_KEY_LEFT + i, -1);
				int t = sp.getInt(PREF_KEY_TOP + i, -1);
				int r = sp.getInt(PREF_KEY_RIGHT + i, -1);
				int b = sp.getInt(PREF_KEY_BOTTOM + i, -1);
			
				// -1 marks an absent coordinate; if any one is missing the whole default rect is
				// kept, and a stored value of exactly -1 is read as absent too.
				if (l == -1 || t == -1 || r == -1 || b == -1) {
					continue;
				}

				settings.rects[i].left = l;
				settings.rects[i].top = t;
				settings.rects[i].right = r;
				settings.rects[i].bottom = b;
			}
		}
	}

	/**
	 * The file is chosen by the same rule as in load but with no fallback; width and height only
	 * matter when multiple layouts are saved.
	 */
	public static void save(Context context, boolean landscape, int width, int height, LayoutSettings settings) {
		SharedPreferences.Editor editor;

		if (isEnabledSaveMultiple(context)) {
			editor = getLayoutPreferences(context, width, height).edit();
		} else {
			editor = getDefaultLayoutPreferences(context, landscape).edit();
		}

		editor.putInt(PREF_KEY_DISPLAY_WIDTH, settings.displayWidth);
		editor.putInt(PREF_KEY_DISPLAY_HEIGHT, settings.displayHeight);

		editor.putInt(PREF_KEY_WIDTH, settings.width);
		editor.putInt(PREF_KEY_HEIGHT, settings.height);
		editor.putInt(PREF_KEY_BASEVPADSIZE, settings.baseVPadSize);
		editor.putFloat(PREF_KEY_SCREENSCALE, settings.screenScale);
		editor.putBoolean(PREF_KEY_VPADENABLED, settings.vpadEnabled);
		editor.putBoolean(PREF_KEY_QUICKSAVE_ENABLED, settings.quickSaveEnabled);
		editor.putBoolean(PREF_KEY_QUICKLOAD_ENABLED, settings.quickLoadEnabled);
		editor.putBoolean(PREF_KEY_FASTFORWARD_ENABLED, settings.fastForwardEnabled);
		editor.putInt(PREF_KEY_ASPECTRATIO, settings.screenAspectRatio);
		editor.putFloat(PREF_KEY_DENSITY, settings.density);

		for (int i = 0; i < settings.rects.length; i++) {
			// Empty rects are skipped and keys from an earlier save for that index stay in the
			// file; the item name is stored alongside the coordinates.
			if (!settings.rects[i].isEmpty()) {
				editor.putString(PREF_KEY_TYPE + i, EmuLayout.ITEM_NAME[i]);
				editor.putInt(PREF_KEY_LEFT + i, settings.rects[i].left);
				editor.putInt(PREF_KEY_TOP + i, settings.rects[i].top);
				editor.putInt(PREF_KEY_RIGHT + i, settings.rects[i].right);
				editor.putInt(PREF_KEY_BOTTOM + i, settings.rects[i].bottom);
			}
		}

		// commit writes synchronously and returns only once the write has finished.
		editor.commit();
	}
}
