/*
 * Keeps the on-screen rectangles of the emulator view, the game frame and the virtual pad items,
 * indexed by the INDEX_ constants, for the current view size. updateLayout is the main entry
 * point. It records the size, refreshes the engine bitmap size and the preferences, and fills
 * mCurrentRects with defaults from the base layout. loadLayout then lays saved rects from
 * LayoutPreferences over them, rescales them when the display changed, re-centres the game frame,
 * rebuilds the combined AB and YB buttons and shifts edge-anchored items into the new size.
 * isLayoutChanged tells the caller when this must run again, and saveLayout writes the current
 * rects back.
 */
package com.dormevex.layout;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.PreferencesMan;

public class EmuLayout extends DefaultLayout {
	public static final float DEF_FRAME_SCALE = FRAME_SCALE_AUTO;
	public static final int DEF_ASPECT_RATIO = ASPECT_RATIO_DEF;
	public static final int DEF_VPAD_SIZE_LANDSCAPE = VPAD_SIZE_NORMAL;
	public static final int DEF_VPAD_SIZE_PORTRAIT = VPAD_SIZE_NORMAL;
	public static final boolean DEF_VPAD_ENABLE_AB = true;
	public static final boolean DEF_VPAD_ENABLE_YB = true;
	/**
	 * Sentinel that LayoutPreferences.load returns when no screen scale is stored; loadLayout then
	 * keeps the scale already read from preferences.
	 */
	public static final float INVALID_SCALE = 100000;

	public static final int PREF_VPAD_SIZE_LANDSCAPE = R.string.pref_key_vpad_size_landscape;
	public static final int PREF_VPAD_SIZE_PORTRAIT = R.string.pref_key_vpad_size_portrait;
	public static final int PREF_VPAD_ENABLE_AB = R.string.pref_key_vpad_enable_ab;
	public static final int PREF_FRAME_SCALE = R.string.pref_key_graphics_frame_size;
	public static final int PREF_ASPECT_RATIO = R.string.pref_key_graphics_aspect_ratio;
	public static final int PREF_VPAD_ENABLE_YB = R.string.pref_key_vpad_enable_yb;

	private float mDensity = 1.0f;
	/**
	 * Grid step in pixels, which init sets to 8 times the display density, so a density of 2.0
	 * gives 16.
	 */
	private int mLayoutUnit = 8;
	private int mLayoutFlags = 0;
	private boolean mKeepDefaultAspectRatio = false;
	private boolean mLREnabled = false;
	private boolean mXYEnabled = false;
	private int mPadSizePortrait = DEF_VPAD_SIZE_PORTRAIT;
	private int mPadSizeLandscape = DEF_VPAD_SIZE_LANDSCAPE;
	private boolean mABEnabled = DEF_VPAD_ENABLE_AB;
	private float mFrameScale = DEF_FRAME_SCALE;
	private int mAspectRatio = DEF_ASPECT_RATIO;
	private boolean mYBEnabled = DEF_VPAD_ENABLE_YB;
	private WindowManager mWindowManager = null;
	private int mVirtualPadTop = 0;
	private boolean mVPadEnabled = true;
	private boolean mQuickSaveEnabled = true;
	private boolean mQuickLoadEnabled = true;
	private boolean mFastForwardEnabled = true;
	private boolean mRestrictionEnabled = false;

	/**
	 * Current view size in pixels; both are 0 after init until updateLayout runs, and isLandscape
	 * compares them.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Engine bitmap size seen at the last init or updateLayout; isLayoutChanged compares it with
	 * the engine's current size to notice a change in the emulated output.
	 */
	private int mFrameWidth = 0;
	private int mFrameHeight = 0;
	/**
	 * Live rectangles indexed by the INDEX_ constants; getItemRect hands out these same objects,
	 * and LayoutPreferences reads into them and writes from them in place.
	 */
	private Rect[] mCurrentRects = new Rect[MAX_RECT];

	/**
	 * Preferences are read first; flag bits 64, 32 and 128 then switch on L/R, X/Y and keeping the
	 * default aspect ratio, and the last one selects which bitmap size init and updateLayout ask
	 * the engine for.
	 */
	public EmuLayout(Activity activity, int flags) {
		loadPreferences(activity);

		mLayoutFlags = flags;
		mLREnabled = flagOn(flags, 64);
		mXYEnabled = flagOn(flags, 32);
		mKeepDefaultAspectRatio = flagOn(flags, 128);
		mWindowManager = activity.getWindowManager();
	}

	/**
	 * Moves items saved for a layout of realWidth x realHeight into the current size:
	 * items nearer the right/bottom edge keep their distance to that edge, centred items stay centred.
	 */
	private void adjustButtonPositions(int realWidth, int realHeight) {
		// Zero is what LayoutPreferences returns when no size was saved, so there is no old edge
		// to measure from and the rects stay as loaded.
		if (realWidth == 0 || realHeight == 0) {
			return;
		}

		// Every slot must hold a Rect here, because each one is dereferenced; items nearer the
		// left or top keep their absolute offsets.
		for (int i = 0; i < mCurrentRects.length; i++) {
			int rightMargin = realWidth - mCurrentRects[i].right;

			// Closer to the right edge: keep the same right margin in the new width. Example:
			// saved width 1000, right 950 gives rightMargin 50; with mWidth 1200 right becomes 1150.
			if (rightMargin < mCurrentRects[i].left) {
				int w = mCurrentRects[i].width();
				mCurrentRects[i].right = mWidth - rightMargin;
				mCurrentRects[i].left = mWidth - rightMargin - w;
			} else if (Math.abs(rightMargin - mCurrentRects[i].left) < 2) {
				// ボタンが画面中央に配置されている場合、
				final int w = mCurrentRects[i].width();
				// Example: a saved width of 1000 with a rect from 450 to 550 has both margins at
				// 450; with mWidth 1200 and w 100 it moves to 550..650.
				mCurrentRects[i].left = (mWidth - w) / 2;
				mCurrentRects[i].right = mCurrentRects[i].left + w;
			}

			// The same rule applies vertically: items nearer the bottom keep their bottom margin,
			// and items within 2 pixels of centred are re-centred in mHeight.
			int bottomMargin = realHeight - mCurrentRects[i].bottom;
			if (bottomMargin < mCurrentRects[i].top) {
				final int h = mCurrentRects[i].height();
				mCurrentRects[i].bottom = mHeight - bottomMargin;
				mCurrentRects[i].top = mHeight - bottomMargin - h;
			} else if (Math.abs(bottomMargin - mCurrentRects[i].top) < 2) {
				final int h = mCurrentRects[i].height();
				mCurrentRects[i].top = (mHeight - h) / 2;
				mCurrentRects[i].bottom = mCurrentRects[i].top + h;
			}
		}
	}

	/**
	 * Fills rects with the base layout for the current view size, density, frame scale, aspect
	 * ratio and flags, using the pad size of the current orientation; context is not used.
	 */
	private void getDefault(Context context, Rect[] rects) {
		int size = isLandscape() ? mPadSizeLandscape : mPadSizePortrait;
		getDefaultLayout(rects, mWidth, mHeight, mDensity, mFrameScale, mAspectRatio, size, mLayoutFlags);
	}

	/**
	 * Returns the physical display size in pixels from getRealSize, which does not subtract system
	 * bars; it is saved with each layout so a later load can tell that the display changed.
	 */
	private Point getDisplaySize() {
		final Point size = new Point(0, 0);
		Display disp = mWindowManager.getDefaultDisplay();
		disp.getRealSize(size);

		return size;
	}

	/**
	 * Registers the DEF_ value for each of the six layout preference keys through PreferencesMan.
	 */
	public static void setDefaultPreferences(Context context) {
		PreferencesMan.setDefBoolean(context, PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
		PreferencesMan.setDefInt(context, PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE_LANDSCAPE);
		PreferencesMan.setDefInt(context, PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE_PORTRAIT);
		PreferencesMan.setDefFloat(context, PREF_FRAME_SCALE, DEF_FRAME_SCALE);
		PreferencesMan.setDefInt(context, PREF_ASPECT_RATIO, DEF_ASPECT_RATIO);
		PreferencesMan.setDefBoolean(context, PREF_VPAD_ENABLE_YB, DEF_VPAD_ENABLE_YB);
	}

	/**
	 * Unless the scale forces full screen, resizes the game frame rect to the size
	 * getGameFrameSize gives for the view, keeping its current centre.
	 */
	private void updateGameFrame() {
		// game frame fills the whole view
		if (mFrameScale == FRAME_SCALE_FORCEFULLSCREEN) {
			mCurrentRects[INDEX_GAME_FRAME].left = 0;
			mCurrentRects[INDEX_GAME_FRAME].right = mWidth;
			mCurrentRects[INDEX_GAME_FRAME].top = 0;
			mCurrentRects[INDEX_GAME_FRAME].bottom = mHeight;
		}
		else {
			Rect r = getGameFrameSize(mWidth, mHeight, mFrameScale, mAspectRatio, mLayoutFlags);

			int center;

			// Example: a frame from 100 to 500 has its centre at 300, so a new width of 600 gives
			// 0..600; halving with integer division drops one pixel from an odd width.
			center = (mCurrentRects[INDEX_GAME_FRAME].left + mCurrentRects[INDEX_GAME_FRAME].right) / 2;
			mCurrentRects[INDEX_GAME_FRAME].left = center - r.width() / 2;
			mCurrentRects[INDEX_GAME_FRAME].right = center + r.width() / 2;
			center = (mCurrentRects[INDEX_GAME_FRAME].top + mCurrentRects[INDEX_GAME_FRAME].bottom) / 2;
			mCurrentRects[INDEX_GAME_FRAME].top = center - r.height() / 2;
			mCurrentRects[INDEX_GAME_FRAME].bottom = center + r.height() / 2;
		}
	}

	public float getDensity() {
		return mDensity;
	}

	public float getFrameScale() {
		return mFrameScale;
	}

	public int getHeight() {
		return mHeight;
	}

	/**
	 * Returns the live Rect, so any edit by the caller changes the layout and is written by
	 * saveLayout; an index at or above the array length gives null.
	 */
	public Rect getItemRect(int type) {
		if (type >= mCurrentRects.length) {
			return null;
		}

		return mCurrentRects[type];
	}

	public int getLayoutFlags() {
		return mLayoutFlags;
	}

	public int getLayoutUnit() {
		return mLayoutUnit;
	}

	public boolean getRestrictionEnabled() {
		return mRestrictionEnabled;
	}

	public int getVPadSize() {
		return isLandscape() ? mPadSizeLandscape : mPadSizePortrait;
	}


	public int getVirtualPadTop() {
		return mVirtualPadTop;
	}

	public int getWidth() {
		return mWidth;
	}

	/**
	 * Setting the size to zero makes isLayoutChanged report a change for any non-empty view until
	 * updateLayout records a real size.
	 */
	public void init(float density) {
		mDensity = density;

		mLayoutUnit = (int)(8 * density);
		mWidth = 0;
		mHeight = 0;

		final int keepDefaultBitmapSize = mKeepDefaultAspectRatio ? 1 : 0;
		mFrameWidth =  EmuEngine.getBitmapWidth(keepDefaultBitmapSize);
		mFrameHeight = EmuEngine.getBitmapHeight(keepDefaultBitmapSize);
	}

	public boolean isABEnabled() {
		return mABEnabled;
	}

	public boolean isFastForwardEnabled() {
		return mFastForwardEnabled;
	}

	/**
	 * The menu and the game frame are always on, and the pad buttons follow the vpad switch. The
	 * combined AB and YB buttons also need their own switch, and YB needs the X/Y flag as well;
	 * unknown ids are off.
	 */
	public boolean isItemEnabled(int id) {
		switch (id) {
			case INDEX_BUTTON_DPAD:
			case INDEX_BUTTON_A:
			case INDEX_BUTTON_B:
			case INDEX_BUTTON_START:
			case INDEX_BUTTON_SELECT:
			case INDEX_BUTTON_L:
			case INDEX_BUTTON_R:
			case INDEX_BUTTON_X:
			case INDEX_BUTTON_Y:
				return mVPadEnabled;

			case INDEX_BUTTON_AB:
				return mVPadEnabled && mABEnabled;

			case INDEX_BUTTON_MENU:
			case INDEX_GAME_FRAME:
				return true;

			case INDEX_QUICK_SAVE:
				return mQuickSaveEnabled;

			case INDEX_QUICK_LOAD:
				return mQuickLoadEnabled;

			case INDEX_FAST_FORWARD:
				return mFastForwardEnabled;

			case INDEX_BUTTON_YB:
				return mVPadEnabled && mXYEnabled && mYBEnabled;

			default:
				return false;
		}
	}

	public boolean isLREnabled() {
		return mLREnabled;
	}

	/**
	 * A square view counts as portrait.
	 */
	public boolean isLandscape() {
		return mWidth > mHeight;
	}

	/**
	 * True when the engine bitmap size or the view size differs from what the last init or
	 * updateLayout recorded, which means the rects are out of date.
	 */
	public boolean isLayoutChanged(View view) {
		final int keepDefaultBitmapSize = mKeepDefaultAspectRatio ? 1 : 0;

		return (mFrameWidth != EmuEngine.getBitmapWidth(keepDefaultBitmapSize)) || (mFrameHeight != EmuEngine.getBitmapHeight(keepDefaultBitmapSize)) ||
				(view.getWidth() != mWidth) || (view.getHeight() != mHeight);
	}

	public boolean isQuickLoadEnabled() {
		return mQuickLoadEnabled;
	}

	public boolean isQuickSaveEnabled() {
		return mQuickSaveEnabled;
	}

	public boolean isVpadEnabled() {
		return mVPadEnabled;
	}

	public boolean isXYEnabled() {
		return mXYEnabled;
	}

	public boolean isYBEnabled() {
		return mYBEnabled && mXYEnabled;
	}

	/**
	 * Lays saved settings over the rects that getDefault already filled, so any item without saved
	 * coordinates keeps its default; the saved set is chosen by orientation and, when enabled, by
	 * the exact view size.
	 */
	public void loadLayout(Context context) {
		LayoutPreferences.LayoutSettings settings = new LayoutPreferences.LayoutSettings();

		settings.rects = mCurrentRects;
		LayoutPreferences.load(context, isLandscape(), mWidth, mHeight, settings);

		// INVALID_SCALE means no scale was stored, so the value from loadPreferences stays.
		mFrameScale = (settings.screenScale == INVALID_SCALE) ? mFrameScale : settings.screenScale;

		mVPadEnabled = settings.vpadEnabled;
		mQuickSaveEnabled = settings.quickSaveEnabled;
		mQuickLoadEnabled = settings.quickLoadEnabled;
		mFastForwardEnabled = settings.fastForwardEnabled;

		// Restriction overrides whatever was saved and is applied after loading, so it takes
		// effect on every reload.
		if (mRestrictionEnabled) {
			mQuickSaveEnabled = false;
			mQuickLoadEnabled = false;
			mFastForwardEnabled = false;
		}

		Point disp = getDisplaySize();

		int width = settings.width;
		int height = settings.height;

		// Rescales only when a display size was stored and its pixel area differs from the current
		// one; a rotated display of the same area is not rescaled.
		if ((settings.displayWidth != 0) && (settings.displayHeight != 0) &&
				(settings.displayWidth * settings.displayHeight != disp.x * disp.y)) {
			float scale;

			// With a stored density the factor is the density ratio, so a saved 2.0 and a current
			// 3.0 scale a left of 100 to 150; a stored density of 0, the default, falls back to
			// display ratios.
			if (settings.density != 0.0f) {
				scale = mDensity / settings.density;
			} else {
				float widthRatio = (float)disp.x / (float)settings.displayWidth;
				float heightRatio = (float)disp.y / (float)settings.displayHeight;

				// The larger ratio wins: a saved 1280x800 display shown on a 1920x1080 one gives
				// 1.5 against 1.35, so the factor is 1.5.
				scale = widthRatio > heightRatio ? widthRatio : heightRatio;
			}

			for (int i = 0; i < mCurrentRects.length; i++) {
				mCurrentRects[i].left = (int)(mCurrentRects[i].left * scale);
				mCurrentRects[i].right = (int)(mCurrentRects[i].right * scale);
				mCurrentRects[i].top = (int)(mCurrentRects[i].top * scale);
				mCurrentRects[i].bottom = (int)(mCurrentRects[i].bottom * scale);
			}

			// The saved view size is scaled too, so adjustButtonPositions measures margins in the
			// same units as the rects.
			width = (int)(width * scale);
			height = (int)(height * scale);
		}

		// Order matters here: the game frame and the combined buttons are derived from the loaded
		// A, B and Y rects before everything is shifted to the new edges.
		updateGameFrame();
		getCustomABYB(mCurrentRects[INDEX_BUTTON_A], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_AB]);
		getCustomABYB(mCurrentRects[INDEX_BUTTON_Y], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_YB]);
		adjustButtonPositions(width, height);
	}

	/**
	 * Each option falls back to its DEF_ constant; the frame scale read here can be replaced by a
	 * saved layout's scale in loadLayout.
	 */
	public void loadPreferences(Context context) {
		mABEnabled = PreferencesMan.getBoolean(context, PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
		mPadSizeLandscape = PreferencesMan.getInt(context, PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE_LANDSCAPE);
		mPadSizePortrait = PreferencesMan.getInt(context, PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE_PORTRAIT);
		mFrameScale = PreferencesMan.getFloat(context, PREF_FRAME_SCALE, DEF_FRAME_SCALE);
		mAspectRatio = PreferencesMan.getInt(context, PREF_ASPECT_RATIO, DEF_ASPECT_RATIO);
		mYBEnabled = PreferencesMan.getBoolean(context, PREF_VPAD_ENABLE_YB, DEF_VPAD_ENABLE_YB);
	}

	/**
	 * Resets only the pad size of the current orientation and the item switches, then rebuilds the
	 * default rects; nothing is written to preferences here.
	 */
	public void restoreDefault(Context context, int size) {
		if (isLandscape()) {
			mPadSizeLandscape = size;
		} else {
			mPadSizePortrait = size;
		}

		mVPadEnabled = true;
		mQuickSaveEnabled = true;
		mQuickLoadEnabled = true;
		mFastForwardEnabled = true;
		getDefault(context, mCurrentRects);
	}

	/**
	 * Stores the layout under the current orientation and size, together with the real display
	 * size and density, so loadLayout can rescale it on a different display.
	 */
	public void saveLayout(Context context) {
		final Point disp = getDisplaySize();

		LayoutPreferences.LayoutSettings settings = new LayoutPreferences.LayoutSettings();

		settings.displayWidth = disp.x;
		settings.displayHeight = disp.y;
		settings.width = mWidth;
		settings.height = mHeight;
		settings.baseVPadSize = getVPadSize();
		settings.screenScale = mFrameScale;
		settings.screenAspectRatio = mAspectRatio;
		settings.vpadEnabled = mVPadEnabled;
		settings.quickSaveEnabled = mQuickSaveEnabled;
		settings.quickLoadEnabled = mQuickLoadEnabled;
		settings.fastForwardEnabled = mFastForwardEnabled;
		settings.rects = mCurrentRects;
		settings.density = mDensity;

		LayoutPreferences.save(context, isLandscape(), mWidth, mHeight, settings);

		// The pad size is also written as a string to the pad size preference of the current
		// orientation, committed synchronously.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		if (isLandscape()) {
			sp.edit().putString(context.getString(PREF_VPAD_SIZE_LANDSCAPE), "" + mPadSizeLandscape).commit();
		} else {
			sp.edit().putString(context.getString(PREF_VPAD_SIZE_PORTRAIT), "" + mPadSizePortrait).commit();
		}
	}

	public void setFastForwardEnabled(boolean enable) {
		mFastForwardEnabled = enable;
	}

	/**
	 * Re-centres the game frame at the new scale, then passes it through reviseRect with the view
	 * size.
	 */
	public void setFrameScale(float ratio) {
		mFrameScale = ratio;
		updateGameFrame();
		reviseRect(mWidth, mHeight, mCurrentRects[INDEX_GAME_FRAME]);
	}

	public void setQuickLoadEnabled(boolean enable) {
		mQuickLoadEnabled = enable;
	}

	public void setQuickSaveEnabled(boolean enable) {
		mQuickSaveEnabled = enable;
	}

	public void setRestrictionEnabled(boolean enable) {
		mRestrictionEnabled = enable;
	}

	public void setVPadEnabled(boolean enable) {
		mVPadEnabled = enable;
	}

	public void uninit() {
	}

	/**
	 * Rebuilds the combined AB rect from the current A and B rects, so it must be called again
	 * after either of them moves.
	 */
	public void updateAB() {
		getCustomABYB(mCurrentRects[INDEX_BUTTON_A], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_AB]);
	}

	/**
	 * The view size is recorded first because getDefault, isLandscape and loadLayout all read it;
	 * defaults are then rebuilt and the saved settings laid over them.
	 */
	public void updateLayout(Context context, int width, int height) {
		mWidth = width;
		mHeight = height;

		final int keepDefaultBitmapSize = mKeepDefaultAspectRatio ? 1 : 0;
		mFrameWidth =  EmuEngine.getBitmapWidth(keepDefaultBitmapSize);
		mFrameHeight = EmuEngine.getBitmapHeight(keepDefaultBitmapSize);

		loadPreferences(context);
		getDefault(context, mCurrentRects);
		loadLayout(context);
	}

	public void updateYB() {
		// Rebuilds the combined YB rect from the current Y and B rects.
		getCustomABYB(mCurrentRects[INDEX_BUTTON_Y], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_YB]);
	}
}
