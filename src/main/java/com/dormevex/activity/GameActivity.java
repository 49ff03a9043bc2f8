/*
 * Runs one game session on Android: it opens a ROM on a background task, drives EmuEngine frame by
 * frame from an EmuThread, and ties pausing, resuming, saving and the UI to the activity
 * lifecycle. The UI thread and the emulation thread share mPaused and mRequestPause under
 * mSyncThreadLock: the UI side asks for a change and waits until emulateFrame, on the emulation
 * thread, applies it and notifies. Startup goes from onCreate to the init task's onFinish and then
 * to startEmulation, which posts HANDLER_INIT_UPDATE_SIZE so the thread starts only after the
 * first forced layout. stopEmulation stops the thread before flushing save RAM and writing the
 * auto state, so those engine calls never overlap a frame. Messages from the frame loop, view and
 * keypad reach the main looper through mHandler and are dispatched in onHandleMessage.
 */
package com.dormevex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dormevex.ads.AdUtils;
import com.dormevex.emu.R;
import com.dormevex.emulation.EmuAudio;
import com.dormevex.emulation.EmuCheat;
import com.dormevex.emulation.EmuKeyPad;
import com.dormevex.emulation.EmuThread;
import com.dormevex.emulation.EmuView;
import com.dormevex.emulation.EmuVirtualPad;
import com.dormevex.emulation.FrameStabilizer;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.layout.EmuLayout;
import com.dormevex.ui.GameToast;
import com.dormevex.ui.InfoViews;
import com.dormevex.ui.MenuDialog;
import com.dormevex.utils.AsyncTask;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.GBCustomPalette;
import com.dormevex.utils.PreferencesMan;
import com.dormevex.utils.ProgressAsyncTask;
import com.dormevex.utils.PurchaseMan;
import com.dormevex.utils.RomStateUtil;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GameActivity extends BaseActivity implements EmuThread.Callback {
	/**
	 * Message codes for mHandler. doFrame posts the two negative ones from the emulation thread
	 * when EmuEngine returns -100 or -1. The positive ones trigger layout and render work on the
	 * UI thread.
	 */
	public static final int HANDLER_LICENSE_ERROR = -1;
	public static final int HANDLER_EMULATE_ERROR = -2;
	public static final int HANDLER_NEED_UPDATE_SIZE = 2;
	public static final int HANDLER_INIT_UPDATE_SIZE = 3;
	public static final int HANDLER_REQUEST_RENDER = 4;

	protected static final String INTENT_PATH = "Path";
	protected static final String INTENT_TYPE = "Type";
	protected static final String INTENT_AUTOLOAD = "AutoLoad";

	protected static final int REQ_CODE_PREFERENCES = 1;
	protected static final int REQ_CODE_STATE_LOAD = 2;
	protected static final int REQ_CODE_STATE_SAVE = 3;
	protected static final int REQ_CODE_CHEATLIST = 4;

	protected static final int ERROR_RETRY = 3;
	protected static final int THREAD_PAUSE_INTERVAL = 10;
	protected static final int THREAD_PRIORITY_UI = 10;
	protected static final int THREAD_PRIORITY_EMU = 6;

	/**
	 * Index-aligned with the string array R.array.title_array_speed. setSpeed uses the matching
	 * index to pick the toast label, and showSpeedSelectDlg uses the same index as its checked row
	 * and click position, so both lists must keep the same order and length.
	 */
	protected final float[] SPEED_TABLE = { 0.25f, 0.5f, 1f, 2f, 4f, 8f, 16f };

	public static final boolean DEF_MAIN_FULLSCREEN = true;
	public static final boolean DEF_ENABLE_CHEAT = true;
	public static final float DEF_FF_SPEED = 2;
	public static final boolean DEF_AUTO_HIDE_VPAD = true;
	public static final boolean DEF_HIDE_NAVBAR = true;
	public static final boolean DEF_CLOCK_BATTERY = true;

	public static final int PREF_MAIN_FULLSCREEN = R.string.pref_key_layout_fullscreen;
	public static final int PREF_ENABLE_CHEAT = R.string.pref_key_other_enable_cheat;
	public static final int PREF_FF_SPEED = R.string.pref_key_other_ff_speed;
	public static final int PREF_AUTO_HIDE_VPAD = R.string.pref_key_vpad_auto_hide_vpad;
	public static final int PREF_HIDE_NAVBAR = R.string.pref_key_layout_hide_navbar;
	public static final int PREF_CLOCK_BATTERY = R.string.pref_key_layout_clock_battery;
	public static final int PREF_SGB_BORDER = R.string.pref_key_other_sgb_border;
	public static final int PREF_GB_PALETTE = R.string.pref_key_other_gb_palette;
	public static final int PREF_SGB = R.string.pref_key_other_sgb;

	/**
	 * SGB mode values stored under PREF_SGB. setGBCColorSettings maps 0 to SGB off and 1 to SGB
	 * without border; any other value, including the default 2, takes its default branch, which
	 * enables SGB with border.
	 */
	public static final int DEF_GB_PALETTE = 0;
	public static final int DEF_SGB = 2;
	public static final int SGB_DISABLED = 0;
	public static final int SGB_ENABLED = 1;
	public static final int SGB_ENABLED_WITH_BORDER = 2;

	protected FrameLayout mFrame = null;
	protected EmuView mView = null;
	protected EmuAudio mAudio = null;
	protected EmuKeyPad mKeyPad = null;
	protected EmuCheat mCheat = null;
	protected EmuThread mThread = null;
	protected FrameStabilizer mFrameStabilizer = null;
	protected EmuLayout mLayout = null;
	protected InfoViews mInfoViews = null;
	protected AdUtils mAdUtils = null;
	protected ProgressAsyncTask mInitTask = null;

	/**
	 * mPaused is the state the emulation thread has applied, and mRequestPause (below) is the
	 * state the UI thread asked for. Both start true and are only written inside mSyncThreadLock,
	 * by requestSyncThreadState and syncThreadState.
	 */
	protected boolean mPaused = true;
	/**
	 * Bit mask of turbo keys, passed unchanged to both keypad and view by setTurbo.
	 * showControllerDlg sets and clears one fixed multi-bit mask per button, and initEmulation
	 * resets the mask to zero.
	 */
	protected int mTurboKeyState = 0;
	protected boolean mPad2Enabled = false;
	/**
	 * Set by every frame that reaches the end of doFrame. saveAutoState writes only while it is
	 * true and then clears it, so a second stop with no frames in between writes nothing.
	 */
	protected boolean mSaveAutoState = false;
	/**
	 * Same pattern for save RAM: set each frame and cleared by flushSaveRAM only after the engine
	 * flush and the file copy have both run.
	 */
	protected boolean mRamDirty = false;
	protected boolean mHideVPad = false;
	protected boolean mAutoHideVPad = DEF_AUTO_HIDE_VPAD;
	protected boolean mHideNavBar = DEF_HIDE_NAVBAR;
	protected boolean mToggleLR = false;
	protected boolean mFullscreen = DEF_MAIN_FULLSCREEN;
	protected boolean mEnableCheat = DEF_ENABLE_CHEAT;
	protected float mFFSpeed = DEF_FF_SPEED;
	protected boolean mRequestPause = true;
	/**
	 * Monitor for the pause handshake: requestSyncThreadState waits on it and syncThreadState
	 * notifies it.
	 */
	protected Object mSyncThreadLock = new Object();
	protected boolean mExitByUser = false;
	protected boolean mShowClockBattery = DEF_CLOCK_BATTERY;
	protected PopupMenu mPopupMenu = null;
	protected GameToast mGameToast = null;
	/**
	 * Bound to the main looper, so messages sent from the emulation thread or from the view and
	 * keypad all run onHandleMessage on the UI thread.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onHandleMessage(msg);
		}
	};
	protected int mGBPalette = DEF_GB_PALETTE;
	protected int mSGB = DEF_SGB;

	//インスタンスの破棄
	@Override
	public void onDestroy() {
		// Cancel and join the loading task first, so its background openROM and loadAutoState work
		// is finished before the ROM is closed below.
		if (mInitTask != null) {
			mInitTask.cancel();
			mInitTask.join();
		}

		// Emulation stops first, while the controls still exist, so save RAM and the auto state
		// can be written. Views and ads are released after that, and the ROM is closed last.
		stopEmulation();
		destroyControls();
		destroyAds();
		RomStateUtil.closeROM(this);

		super.onDestroy();
	}

	//GBC
	public static void setDefaultGBCPreferences(Context context) {
		//GBカードリッジのみ
		int supported = EmuEngine.getSupportedRomType();
		// These keys get defaults only when the engine's supported ROM type mask has bit 4 set.
		if ((supported & 4) == 0)
			return;

		PreferencesMan.setDefInt(context, PREF_GB_PALETTE, DEF_GB_PALETTE);
		// The SGB default follows PREF_SGB_BORDER: false gives SGB_ENABLED, while true or unset
		// gives SGB_ENABLED_WITH_BORDER.
		if (!PreferencesMan.getBoolean(context, PREF_SGB_BORDER, true))
			PreferencesMan.setDefInt(context, PREF_SGB, SGB_ENABLED);
		else
			PreferencesMan.setDefInt(context, PREF_SGB, SGB_ENABLED_WITH_BORDER);
	}

	//デフォルトのプリファレンスを設定
	public static void setDefaultPreferences(Context context) {
		// Collects the defaults of this activity and of each emulation component; the GB-specific
		// ones are handled last through setDefaultGBCPreferences.
		PreferencesMan.setDefaultPreferences(context);
		PreferencesMan.setDefBoolean(context, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
		PreferencesMan.setDefBoolean(context, PREF_ENABLE_CHEAT, DEF_ENABLE_CHEAT);
		PreferencesMan.setDefFloat(context, PREF_FF_SPEED, DEF_FF_SPEED);
		PreferencesMan.setDefBoolean(context, PREF_AUTO_HIDE_VPAD, DEF_AUTO_HIDE_VPAD);
		PreferencesMan.setDefBoolean(context, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
		PreferencesMan.setDefBoolean(context, PREF_CLOCK_BATTERY, DEF_CLOCK_BATTERY);

		EmuLayout.setDefaultPreferences(context);
		EmuView.setDefaultPreferences(context);
		EmuVirtualPad.setDefaultPreferences(context);
		EmuAudio.setDefaultPreferences(context);
		FrameStabilizer.setDefaultPreferences(context);

		setDefaultGBCPreferences(context);
	}

	//コントロールを生成
	protected void createControls(int romType) {
		// Builds every emulation helper once per activity; they stay idle until startEmulation
		// calls their init methods. mView and mKeyPad receive mHandler, and their actions come
		// back to onHandleMessage through it.
		mFrame = (FrameLayout)findViewById(R.id.game_framelayout);

		mLayout = new EmuLayout(this, EmuEngine.getSpecFlags(romType));

		mView = (EmuView)findViewById(R.id.game_emuview);
		mView.setInitialParams(this, mFrame, mHandler, mLayout);

		mAudio = new EmuAudio(this);
		mKeyPad = new EmuKeyPad(this, mHandler);
		mCheat = new EmuCheat();
		mThread = new EmuThread(this);
		mFrameStabilizer = new FrameStabilizer(this, mFrame);
		mInfoViews = new InfoViews(this, getLayoutDensity(), mFrame);

		mFrame.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Reacts only when the system bars have become visible again. While a game runs
				// (the thread exists and mPaused is false), they are hidden again, so immersive
				// mode comes back after the user swipes the bars in.
				if (visibility != View.SYSTEM_UI_FLAG_VISIBLE) {
					return;
				}

				if (mThread != null && !mPaused) {
					hideNavBar(true);
				}
			}
		});
	}

	//終了ダイアログを生成
	protected AlertDialog.Builder createExitDlgBuilder() {
		// Both exit buttons set mExitByUser, which destroyAds later passes to AdUtils.
		// finish(true) leaves the state as it is; finish(false) asks RomStateUtil for a rollback
		// before closing.
		String playTime = getPlayTime();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(EnvironmentMan.getAppName(this));
		builder.setMessage(getString(R.string.msg_game_exit) + " " + playTime);
		builder.setPositiveButton(R.string.button_game_exit_with_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mExitByUser = true;
				finish(true);
			}
		});
		builder.setNeutralButton(R.string.button_game_exit_without_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mExitByUser = true;
				finish(false);
			}
		});

		builder.setNegativeButton(R.string.button_cancel, null);

		return builder;
	}

	//アンドゥステートを削除する
	protected void deleteUndoState() {
		// Removes the undo state and its thumbnail for the current ROM, and ignores any exception.
		// The init task calls this after opening the ROM, so an undo slot from an earlier session
		// is not kept.
		try {
			FileNameMan.getUndoSaveStateFile(this, EmuEngine.getCurRomFile()).delete();
			FileNameMan.getUndoSaveStateBitmapFile(this, EmuEngine.getCurRomFile()).delete();
		}
		catch(Exception e) {}
	}

	//Adの開放
	protected void destroyAds() {
		if (mAdUtils != null) {
			mAdUtils.onDestroy(mExitByUser);
			mAdUtils = null;
		}
	}

	//コントロールを開放
	protected void destroyControls() {
		// Each component that has a release call gets it once and is then nulled. mAudio, mCheat,
		// mThread and mFrameStabilizer are only dropped here; their uninit calls live in
		// stopEmulation.
		if (mKeyPad != null) {
			mKeyPad.onDestroy();
			mKeyPad = null;
		}

		if (mInfoViews != null) {
			mInfoViews.onDestroy(this);
			mInfoViews = null;
		}

		if (mView != null) {
			mView.uninit();
			mView = null;
		}

		if (mLayout != null) {
			mLayout.uninit();
			mLayout = null;
		}

		mAudio = null;
		mCheat = null;
		mThread = null;
		mFrameStabilizer = null;
	}

	//フレームを処理
	protected int doFrame(int keyState) {
		// FrameStabilizer decides per frame whether to draw and whether to produce audio. A
		// skipped draw passes a null texture buffer to the engine.
		boolean drawFrame = mFrameStabilizer.shouldDrawFrame();
		boolean writeAudio = mAudio.isAvailable() && mFrameStabilizer.shouldWriteAudio();

		//Viewのバッファを取得
		ByteBuffer texBuffer = drawFrame ? mView.getTexBuf() : null;

		//オーディオバッファを取得
		byte[] audioBuffer = null;
		ByteBuffer nativeBuffer = null;
		int audioLen = 0;

		if (writeAudio) {
			audioBuffer = mAudio.getBuffer();
			nativeBuffer = mAudio.getNativeBuffer();
			audioLen = mAudio.getBufferLen();
		}

		// Only the native call is timed, and the nanosecond result is handed to FrameStabilizer.
		long emuTime = System.nanoTime();

		//フレームを処理する
		int flags;
		// The engine has two entry points: doFrame takes mAudio's Java byte array when there is
		// one, and doFrame2 takes the native ByteBuffer. When audio is not written, both buffers
		// are null and audioLen is 0, so doFrame2 runs with no audio buffer at all.
		if (audioBuffer != null) {
			flags = EmuEngine.doFrame(keyState, texBuffer, audioBuffer, audioLen);
		}
		else {
			flags = EmuEngine.doFrame2(keyState, texBuffer, nativeBuffer, audioLen);
		}

		emuTime = System.nanoTime() - emuTime;
		mFrameStabilizer.setEmulationTime(emuTime);

		//ロムエラーチェック
		if (flags < 0) {
			// Only -100 and -1 end the frame here, each posting an error message for the UI
			// thread. Any other negative value falls through to the output checks, and the
			// negative result still reaches emulateFrame.
			if (flags == -100) {
				mHandler.sendEmptyMessage(HANDLER_LICENSE_ERROR);
				return flags;
			}
			else if (flags == -1) {
				mHandler.sendEmptyMessage(HANDLER_EMULATE_ERROR);
				return flags;
			}
		}

		//オーディオ出力
		if (mFrameStabilizer.shouldWriteAudio() && (flags & 2) == 2) {
			// Bit value 2 of the result gates the audio write, and bit value 1 (below) gates the
			// redraw request; the two are tested independently.
			mAudio.write();
		}

		//ビデオ出力
		if ((flags & 1) == 1) {
			mView.requestDrawFrame();
		}

		//オートステートセーブ
		mSaveAutoState = true;

		//SRAM dirty
		mRamDirty = true;

		// Because of the two flags set just above, any frame that gets this far makes the next
		// stopEmulation flush save RAM and write the auto state. The raw flags go back to
		// emulateFrame.
		return flags;
	}

	//エミュレートする。EmuThread.Callbackの実装
	@Override
	public boolean emulateFrame() {
		//スレッド状態を同期
		syncThreadState();

		//状態をチェック
		if (mPaused) {
			// While paused, each call sleeps THREAD_PAUSE_INTERVAL (10) through FrameStabilizer
			// instead of emulating, and returns true so a pause is not reported as a failure.
			mFrameStabilizer.sleep(THREAD_PAUSE_INTERVAL);
			return true;
		}

		//Viewの処理
		mFrameStabilizer.notifyStartFrame();

		// The key state is the bitwise OR of the view's on-screen pad and the keypad, so a key
		// pressed on either counts. The frame is bracketed by notifyStartFrame and notifyEndFrame,
		// and a negative result makes this method return false to EmuThread.
		int flags = doFrame(mView.getKeyState() | mKeyPad.getKeyState());

		mFrameStabilizer.notifyEndFrame(flags);

		//戻り値を返す
		return flags >= 0;
	}

	//終了する
	protected void finish(boolean success) {
		//ResultData
		if (!success) {
			// A failed or declined exit requests a rollback before the result is set.
			// stopEmulation still runs afterwards and writes the auto state, and the ROM is closed
			// before the activity finishes.
			RomStateUtil.requireRollbackState();
		}
		setResult(success);

		//エミュレーション停止
		stopEmulation();

		//ROMクローズ
		RomStateUtil.closeROM(this);

		//Activity終了
		finish();
	}

	//Flush SRAM
	public void flushSaveRAM() {
		//Romが開かれていない or ダーティでない
		if (!EmuEngine.isOpened() || !mRamDirty) {
			return;
		}

		//Save
		EmuEngine.flushSaveRAM();
		// After the engine flush, FileNameMan copies the save file out of the temp save directory
		// for this ROM and type. mRamDirty is cleared only after both steps.
		FileNameMan.copySaveFileFromTempSaveDir(this, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());

		mRamDirty = false;
	}

	//プレイ時間を取得
	protected String getPlayTime() {
		// The arithmetic treats 60 frames as one second: 216000 frames make an hour and 3600 make
		// a minute. For 225000 frames: hours 1, minutes 9000/3600 = 2, seconds 1800/60 = 30,
		// giving "1:02:30". Under an hour, 7260 frames give "2:01".
		long frames = EmuEngine.getTotalFrames();

		long hours = frames / 216000;
		long minutes = frames % 216000 / 3600;
		long seconds = frames % 3600 / 60;

		if (hours > 0) {
			return String.format("%1$d:%2$02d:%3$02d", hours, minutes, seconds);
		}
		else {
			return String.format("%1$d:%2$02d", minutes, seconds);
		}
	}

	//ナビゲーションバーを隠す
	protected void hideNavBar(boolean hide) {
		// Immersive sticky hiding is used only when mHideNavBar and mFullscreen both hold.
		// Otherwise the translucent navigation flag is cleared, and fullscreen mode only dims the
		// bars with low profile.
		if (hide) {
			int flags = 0;
			if (mHideNavBar && mFullscreen) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				flags = mFullscreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE;
			}

			mFrame.setSystemUiVisibility(flags);
		}
		else {
			//Hideで無い場合はフルにする
			if (!mHideNavBar) {
				// When unhiding, nothing changes while mHideNavBar is set, so the immersive flags
				// stay in place during pauses. They are reset only when that preference is off.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
	} //hideNavBar

	//Adの初期化
	protected void initAds() {
		// Ad unit ids are looked up by resource name at runtime. getIdentifier yields 0 for a name
		// the package does not define, and that 0 is passed on to AdUtils.
		int interstitialId = getResources().getIdentifier("app_ads_unitid_interstitial", "string", getPackageName());
		int bannerId = getResources().getIdentifier("app_ads_unitid_banner", "string", getPackageName());

		mAdUtils = new AdUtils(this, interstitialId, bannerId);
	}

	//エミュレーションの初期化
	protected void initEmulation() {
		// Re-reads preferences and resets the per-session input options: turbo is cleared, and
		// toggle LR and the second pad are switched off. Each value is pushed to the keypad or the
		// view.
		loadPreferences();
		mTurboKeyState = 0;
		setTurbo(mTurboKeyState);
		mToggleLR = false;
		mView.setEnableToggleLR(false);
		mPad2Enabled = false;
		mView.setPad2Enabled(false);
	}

	//コントロールの初期化
	protected void initLayout() {
		// The view is uninitialised before the layout is rebuilt for the current density, then
		// initialised again against the new layout.
		mView.uninit();
		mLayout.init(getLayoutDensity());
		mView.init(this);
	}

	//スレッドが同期されているかチェック
	protected boolean isSyncedThreadState() {
		boolean synced = false;
		// Compares the requested and applied state under the lock; true means the emulation thread
		// has taken over the last request.
		synchronized (mSyncThreadLock) {
			synced = mPaused == mRequestPause;
		}
		return synced;
	}

	//オートステートをロード
	protected void loadAutoState() {
		//Romがクローズされている
		if (EmuEngine.getCurRomFile() == null) {
			return;
		}

		//自動セーブがあるか
		FileEx file = FileNameMan.getAutoSaveStateFile(this, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());

		//なければ直前のセーブ
		if (!file.exists()) {
			// Falls back to the previous auto state when there is no current one. loadState is
			// still called when neither file exists, and its result is ignored here.
			file = FileNameMan.getPrevAutoSaveStateFile(this, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());
		}

		//ロード
		loadState(file);
	}

	//GBC
	protected void loadGBCPreferences() {
		//GBカードリッジのみ
		int supported = EmuEngine.getSupportedRomType();
		// Read only when the engine supports ROM type bit 4; otherwise mGBPalette and mSGB keep
		// their field defaults.
		if ((supported & 4) == 0)
			return;

		mGBPalette = PreferencesMan.getInt(this, PREF_GB_PALETTE, DEF_GB_PALETTE);
		mSGB = PreferencesMan.getInt(this, PREF_SGB, DEF_SGB);
	}

	//プリファレンスをロード
	protected void loadPreferences() {
		// Called again by each startEmulation, so changes made in SettingActivity take effect on
		// the next resume.
		mFullscreen = PreferencesMan.getBoolean(this, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
		mEnableCheat = PreferencesMan.getBoolean(this, PREF_ENABLE_CHEAT, DEF_ENABLE_CHEAT);
		mFFSpeed = PreferencesMan.getFloat(this, PREF_FF_SPEED, DEF_FF_SPEED);
		mAutoHideVPad = PreferencesMan.getBoolean(this, PREF_AUTO_HIDE_VPAD, DEF_AUTO_HIDE_VPAD);
		mHideNavBar = PreferencesMan.getBoolean(this, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
		mShowClockBattery = PreferencesMan.getBoolean(this, PREF_CLOCK_BATTERY, DEF_CLOCK_BATTERY);

		loadGBCPreferences();
	}

	//ステートのロード
	protected boolean loadState(FileEx file) {
		//まずロードする
		if(!EmuEngine.loadState(this, file)) {
			// Cheats are rebuilt only after a successful load; a failed load leaves them as they
			// were.
			return false;
		}

		//チートを再初期化する
		resetCheat();

		return true;
	}

	//アクティビティの結果処理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// State load and state save share onStateListActivityResult, which tells them apart by
		// requestCode. After any result, setShowAdOnResume sets the show-ad flag on mAdUtils
		// before the coming onResume.
		switch (requestCode) {
			case REQ_CODE_PREFERENCES:
				onPreferencesActivityResult(resultCode, data);
				break;
			case REQ_CODE_STATE_LOAD:
				onStateListActivityResult(requestCode, resultCode, data);
				break;
			case REQ_CODE_STATE_SAVE:
				onStateListActivityResult(requestCode, resultCode, data);
				break;
			case REQ_CODE_CHEATLIST:
				onCheatListActivityResult(resultCode, data);
				break;
		}

		//インタースティシャルを表示するか設定
		setShowAdOnResume(requestCode);
	}

	/**
	 * Overridable hook; it does nothing here.
	 */
	protected void onCheatListActivityResult(int resultCode, Intent data) {
		//何もしない
	}

	//アクティビティの生成
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Execute Super
		super.onCreate(savedInstanceState);

		//Setup
		setContentView(R.layout.activity_game);

		//Set Thread Priority
		Thread.currentThread().setPriority(THREAD_PRIORITY_UI);

		//Hide Title
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		//Init Emulation
		final boolean autoLoadState = getIntent().getBooleanExtra(INTENT_AUTOLOAD, true);
		// The path extra becomes a FileEx through fromPath. INTENT_TYPE selects the ROM type
		// passed to createControls, and AutoLoad defaults to true when the extra is absent.
		String uriString = getIntent().getStringExtra(INTENT_PATH);
		final FileEx romFile = FileEx.fromPath(this, uriString);
		int loadType = getIntent().getIntExtra(INTENT_TYPE, 0);

		mInitTask = new ProgressAsyncTask(this, new AsyncTask.Callback() {
			@Override
			public Object onTask() {
				// Runs off the UI thread: it opens the ROM, restores the auto state if asked to,
				// and then deletes any undo state.
				RomStateUtil.openROM(GameActivity.this, romFile);

				if (autoLoadState) {
					loadAutoState();
				}

				deleteUndoState();

				return null;
			}

			@Override
			public void onFinish(Object result) {
				// Back on the UI thread, a ROM that failed to open ends the activity with a
				// cancelled result. Otherwise mInitTask is cleared before startEmulation runs,
				// which is what lets later onResume calls start emulation themselves.
				if (!EmuEngine.isOpened()) {
					Toast.makeText(GameActivity.this, R.string.msg_game_error_open_file, Toast.LENGTH_SHORT).show();
					finish(false);
					return;
				}

				mInitTask = null;
				startEmulation();
			}
		});

		//Init Ads
		initAds();

		//Control
		createControls(loadType);

		//Init Emulation
		initEmulation();

		//Reset info views
		mInfoViews.onCreate(this);
		// Controls already exist at this point, because createControls ran before the task starts;
		// onFinish relies on mThread being set. The info views stay hidden until startEmulation
		// calls setFullscreen again after preferences load.
		setFullscreen(true);
		mInfoViews.setVisibility(View.INVISIBLE);

		//Start Reading Task
		mInitTask.start();
	} //onCreate

	//EmuThreadCallback
	@Override
	public void onEmuThreadExit() {
	}

	//EmuThreadCallback
	@Override
	public void onEmuThreadStart() {
		//Reset Priority
		Thread.currentThread().setPriority(THREAD_PRIORITY_EMU);
	}

	//メッセージ処理
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
			// doFrame posts this code from the emulation thread; the toast and finish then run
			// here on the main looper.
			case HANDLER_EMULATE_ERROR://必ずメインスレッドから呼す
				Toast.makeText(this, R.string.msg_game_error_emulation, Toast.LENGTH_SHORT).show();
				finish(false);
				break;
			case HANDLER_NEED_UPDATE_SIZE:
				if (mThread != null) {
					updateLayout(false);
				}
				break;
			case HANDLER_INIT_UPDATE_SIZE:
				if (mThread != null) {
					updateLayout(true);
					// The thread starts only here, after the first forced layout, so no frame runs
					// before the view and stabilizer have taken the frame size.
					mThread.start();
				}
				break;
			case HANDLER_REQUEST_RENDER:
				if (mView != null) {
					mView.requestRender();
				}
				break;
			// The HANDLER_ID_* codes are sent through mHandler, which is handed to the view
			// and keypad. Each action pauses the thread so the engine is idle while it runs on the
			// UI thread, then resumes it.
			case EmuKeyPad.HANDLER_ID_FASTFORWARD://ファーストフォワード
				pauseEmulation();
				onKeyFastForward();
				resumeEmulation();
				break;
			case EmuKeyPad.HANDLER_ID_QUICKLOAD://クイックロード
				pauseEmulation();
				onKeyQuickLoad();
				resumeEmulation();
				break;
			case EmuKeyPad.HANDLER_ID_QUICKSAVE://クイックセーブ
				pauseEmulation();
				onKeyQuickSave();
				resumeEmulation();
				break;
			case EmuKeyPad.HANDLER_ID_SCREENSHOT://スクリーンショット
				pauseEmulation();
				saveScreenshot();
				resumeEmulation();
				break;
			case EmuKeyPad.HANDLER_ID_SHOWMENU://メニュー
				// Ignored while paused, which includes any time a dialog or another window holds
				// focus, because onWindowFocusChanged pauses then.
				if (!mPaused) {
					showPopupMenu();
				}
				break;
			case EmuKeyPad.HANDLER_ID_KEYDOWN:
				//自動隠し設定の場合は隠す
				if (mAutoHideVPad) {
					// With auto-hide on, a key-down reported by the keypad hides the on-screen
					// pad, and setVPadEnabled forces a relayout.
					mHideVPad = true;
					setVPadEnabled(!mHideVPad);
				}
				break;
		}
	}

	//キーダウン
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//KeyPadに任す
		if (mKeyPad.onKeyDown(keyCode, event)) {
			return true;
		}

		//前の画面に戻る
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//タッチスクリーンがある場合は終了ダイアログ、ない場合はメニューを出す
			if (EnvironmentMan.isExistTouchScreen(this)) {
				// Back opens the exit dialog on touch devices and the popup menu otherwise; in
				// both cases the method returns false.
				showExitDlg();
			}
			else {
				showPopupMenu();
			}
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	//ファーストフォワード
	protected void onKeyFastForward() {
		// Toggles between normal speed and mFFSpeed: at exactly 1.0 it switches to mFFSpeed
		// (default 2), and at any other speed it returns to 1.0.
		setSpeed(mFrameStabilizer.getSpeed() == 1.0f ? mFFSpeed : 1.0f);
	}

	//クイックロード
	protected void onKeyQuickLoad() {
		// Quick load and quick save both use slot 0, shown under the slot-1 title.
		onLoadState(getString(R.string.title_state_slot1), 0);
	}

	//クイックセーブ
	protected void onKeyQuickSave() {
		onSaveState(getString(R.string.title_state_slot1), 0);
	}

	//キーアップ
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		//KeyPadに任す
		if (mKeyPad.onKeyUp(keyCode, event)) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	//ステートのロード
	protected boolean onLoadState(String slotName, int slot) {
		//ファイルを取得
		FileEx file = null;
		int romType = EmuEngine.getCurROMType();

		//state_id
		if (slot == StateListActivity.STATEID_UNDO) {
			// The undo slot is loaded without first writing a new undo state. Any regular slot
			// first saves the current state as undo so the load can be reverted, and this happens
			// even when the load then fails.
			file = FileNameMan.getUndoSaveStateFile(this, EmuEngine.getCurRomFile());
		}
		else if (slot == StateListActivity.STATEID_ERROR) {
			return false;
		}
		else {
			file = FileNameMan.getSaveStateFile(this, EmuEngine.getCurRomFile(), romType, slot);
			//ロールバックステートをセーブ
			saveUndoState();
		}

		//ステートをロード
		if (!loadState(file)) {
			// The failure toast names the slot and appears at the top of the screen.
			Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_load_error), slotName), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
			return false;
		}

		return true;
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);

		// Shows a loading dialog that mHandler dismisses 500 ms later; any exception from dismiss
		// is ignored.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.msg_game_loading_ads));
		dialog.show();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					dialog.dismiss();
				}
				catch (Exception e) {
				}
			}
		}, 500);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Each menu id maps to a dialog, an activity or a direct action. The screenshot here runs
		// without the pause that onHandleMessage wraps around the keypad screenshot.
		if (id == R.id.menu_game_reset) {
			showResetDlg();
			return true;
		}
		else if (id == R.id.menu_game_preferences) {
			showPreferencesActivity();
			return true;
		}
		else if (id == R.id.menu_game_exit) {
			showExitDlg();
			return true;
		}
		else if (id == R.id.menu_game_load_state) {
			showStateListActivity(REQ_CODE_STATE_LOAD);
			return true;
		}
		else if (id == R.id.menu_game_save_state) {
			showStateListActivity(REQ_CODE_STATE_SAVE);
			return true;
		}
		else if (id == R.id.menu_game_controller) {
			showControllerDlg();
			return true;
		}
		else if (id == R.id.menu_game_screenshot) {
			saveScreenshot();
			return true;
		}
		else if (id == R.id.menu_game_fastforward) {
			showSpeedSelectDlg();
			return true;
		}
		else if (id == R.id.menu_game_cheat) {
			showCheatListActivity();
			return true;
		}
		else if (id == R.id.menu_purchase) {
			PurchaseMan.showPurchaseMessage(this);
			return true;
		}

		return false;
	}

	//一時停止する(All)
	@Override
	public void onPause() {
		// Pausing the activity stops emulation completely, which flushes save RAM and writes the
		// auto state if the thread was running. Only then do the view, keypad and ads pause and
		// the notification bitmap refresh.
		super.onPause();

		//エミュレーション停止
		stopEmulation();

		//Viewを終了
		mView.onPause();
		mKeyPad.onPause();

		//Pause Ad
		mAdUtils.onPause();

		//Update Notification Bitmap
		RomStateUtil.updateNotificationBitmap(this);
	}

	//プリファレンスの結果処理
	protected void onPreferencesActivityResult(int resultCode, Intent data) {
		//何もしない
	}

	//オプションメニューを準備
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//Clear Menu
		menu.clear();

		//Inflate Menu
		getMenuInflater().inflate(R.menu.game, menu);

		//Show/Hide
		menu.findItem(R.id.menu_game_cheat).setVisible(mEnableCheat);

		//Show/Hide Purchase
		PurchaseMan.preparePurchaseMenu(this, menu);

		// showPopupMenu also uses this method to fill its menu, so the cheat item's visibility and
		// the purchase entries match in both places.
		return true;
	}

	//再開する
	@Override
	public void onResume() {
		//再開
		super.onResume();

		//Restrictionチェック
		if (AdUtils.isRestrictionEnabled(this) && !mLayout.getRestrictionEnabled()) {
			// Restriction is switched on once and never off here, and the toast shows only on that
			// switch.
			mLayout.setRestrictionEnabled(true);
			Toast.makeText(this, getString(R.string.msg_game_restriction), Toast.LENGTH_LONG).show();
		}

		//Resume Ad
		mAdUtils.onResume();

		//読み込み終わっていたら始める
		if (mInitTask == null) {
			// Until the init task has finished, resume does nothing more; onFinish then calls
			// startEmulation itself.
			mView.onResume();
			mKeyPad.onResume();

			startEmulation();
		}
	}

	//インスタンスを保存する
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	//ステートの保存
	protected void onSaveState(String slotName, int slot) {
		// STATEID_ERROR is the no-selection value also used by onStateListActivityResult.
		if (slot == StateListActivity.STATEID_ERROR) {
			return;
		}

		int romType = EmuEngine.getCurROMType();
		FileEx romFile = EmuEngine.getCurRomFile();
		// Each slot has a state file and a bitmap file. The bitmap is written as a JPEG only after
		// the state has been saved.
		FileEx file = FileNameMan.getSaveStateFile(this, romFile, romType, slot);
		FileEx imgFile = FileNameMan.getSaveStateBitmapFile(this, romFile, romType, slot);

		//トーストをキャンセル
		if (mGameToast != null) {
			// Any toast still showing is cancelled, so several quick saves in a row show only the
			// latest message.
			mGameToast.cancel();
			mGameToast = null;
		}

		//ステートをセーブ
		if (!saveState(file)) {
			mGameToast = GameToast.makeText(this, String.format(getString(R.string.msg_format_state_save_error), slotName), 2000);
			mGameToast.show();
			return;
		}

		saveScreenShotFile(imgFile, true);

		mGameToast = GameToast.makeText(this, String.format(getString(R.string.msg_format_state_save)), 2000);
		mGameToast.show();
	}

	//ステートリストの結果処理
	protected void onStateListActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case Activity.RESULT_OK:
				if (!EmuEngine.isOpened()) {
					return;
				}
				break;
			default:
				return;
		}

		// state_name is only used as the label in toasts; state_id picks the slot, and for loads
		// it may be StateListActivity.STATEID_UNDO.
		String stateName = data.getStringExtra("state_name");
		// STATEID_ERROR is the default when the extra is missing, and it is treated as no result.
		int state_id = data.getIntExtra("state_id", StateListActivity.STATEID_ERROR);
		if (state_id == StateListActivity.STATEID_ERROR) {
			return;//error
		}

		//Process
		switch (requestCode) {
			case REQ_CODE_STATE_LOAD:
				onLoadState(stateName, state_id);
				break;
			case REQ_CODE_STATE_SAVE:
				onSaveState(stateName, state_id);
				break;
		}
	}

	//フォーカスが変わったかを通知する
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// Gaining focus resets the view and keypad input before resuming; losing focus, for
			// example to a dialog, pauses emulation.
			mView.reset();
			mKeyPad.reset();

			resumeEmulation();
		}
		else {
			pauseEmulation();
		}
	}

	//エミュレーションを一時停止する
	protected void pauseEmulation() {
		//Pauseをリクエスト
		if (mThread == null) {
			return;
		}

		if (mPaused) {
			return;
		}

		// Blocks until the thread acknowledges the pause, or sets the flags directly if the thread
		// is not alive. Audio, the navigation bar and keep-screen-on change only after that.
		requestSyncThreadState(true);

		mAudio.pause();

		hideNavBar(false);
		mView.setKeepScreenOn(false);
	}

	//スクリーンショットを登録
	protected void registerScreenShotFile(String path, boolean jpg) {
		String paths[] = new String[1];
		paths[0] = path;

		String mimeTypes[] = new String[1];
		mimeTypes[0] = jpg ? "image/jpeg" : "image/png";
		// Hands the single path and its MIME type to the media scanner, so the new image is
		// indexed.
		MediaScannerConnection.scanFile(getApplicationContext(), paths, mimeTypes, null);
	}

	//スレッド状態を設定
	protected void requestSyncThreadState(boolean pause) {
		synchronized (mSyncThreadLock) {
			// With the thread not alive, nothing would call notify, so both flags are set
			// directly. Otherwise only the request is set, and the caller waits on the lock until
			// syncThreadState copies it into mPaused and notifies. An exception from wait leaves
			// the method without further action.
			if (!mThread.isAlive()) {
				mRequestPause = pause;
				mPaused = pause;
			}
			else {
				try {
					mRequestPause = pause;
					mSyncThreadLock.wait();
				}
				catch (Exception e) {
				}
			}
		}
	}

	//チートをリセット
	protected void resetCheat() {
		// Cheats are torn down and rebuilt each time, with mEnableCheat passed to init.
		mCheat.uninit(true);
		mCheat.init(this, mEnableCheat);
	}

	//リセットする
	protected void resetEmulation() {
		// An undo state is saved first, so a reset can be reverted from the undo slot. View,
		// audio, keypad and stabilizer are then reset before the engine itself.
		saveUndoState();//リセット前のセーブステートを作成する

		mView.reset();
		mAudio.reset();
		mKeyPad.reset();
		mFrameStabilizer.reset();

		EmuEngine.reset();
	}

	//エミュレーションを再開する
	protected void resumeEmulation() {
		//Pauseをリクエスト
		if (mThread == null) {
			return;
		}

		if (!mPaused) {
			return;
		}

		// The reverse of pauseEmulation: the UI and audio are prepared and FrameStabilizer is
		// reset before the thread is released by the final request.
		mView.setKeepScreenOn(true);

		hideNavBar(true);

		mAudio.resume();
		mFrameStabilizer.reset();
		requestSyncThreadState(false);
	}

	//オートステートをセーブ
	protected void saveAutoState() {
		//Romが開かれていない or 保存しない
		if (!EmuEngine.isOpened() || !mSaveAutoState) {
			return;
		}

		//ファイルを作成
		int romType = EmuEngine.getCurROMType();
		FileEx romFile = EmuEngine.getCurRomFile();
		FileEx autoFile = FileNameMan.getAutoSaveStateFile(this, romFile, romType);

		// The result of saveState is ignored here. A JPEG thumbnail is written next to the state,
		// and mSaveAutoState is cleared either way.
		saveState(autoFile);
		saveScreenShotFile(FileNameMan.getAutoSaveBitmapFile(this, romFile, romType), true);

		mSaveAutoState = false;
	}

	//スクリーンショットを保存する
	protected boolean saveScreenShotFile(FileEx file, boolean jpg) {
		// Returns false when the view yields no bitmap or when writing throws. Once a bitmap
		// exists, an opened stream is always closed and the bitmap is recycled.
		Bitmap bitmap = mView.createScreenBitmap();
		if (bitmap == null) {
			return false;
		}

		OutputStream os = null;
		boolean result = false;
		try {
			os = file.openOutputStream();
			if (jpg) {
				// JPEG at quality 90 is used for state thumbnails; saveScreenshot passes false and
				// gets PNG.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			}
			else {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			os.flush();
			result = true;
		}
		catch (Exception e) {
		}

		if (os != null) {
			try {
				os.close();
			}
			catch (Exception e) {
			}
		}

		bitmap.recycle();

		return result;
	}

	//スクリーンショットを保存する
	protected void saveScreenshot() {
		if (!EmuEngine.isOpened()) {
			return;
		}

		if (!FileNameMan.createScreenShotDir(this)) {
			Toast.makeText(this, getString(R.string.msg_game_error_screenshot), Toast.LENGTH_SHORT).show();
			return;
		}

		String name;
		FileEx screenShotDir = FileNameMan.getScreenShotDir(this);

		// Finds the first unused name: "Title.png", then "Title (1).png", "Title (2).png" and so
		// on. Exactly one save is attempted, and the loop ends after it whether it succeeds or
		// not.
		for (int i = 0; ; i++) {
			if (i == 0) {
				name = EmuEngine.getCurRomFile().getDisplayName() + ".png";
			}
			else {
				name = EmuEngine.getCurRomFile().getDisplayName() + " (" + i + ").png";
			}

			FileEx newFile = FileEx.fromUriWithChildPath(this, screenShotDir.getUri(), name);
			if (newFile.exists()) {
				continue;
			}

			if (saveScreenShotFile(newFile, false)) {
				//Scan
				registerScreenShotFile(newFile.getRawPath(), false);

				Toast.makeText(this, String.format(getString(R.string.msg_game_format_save_screenshot), newFile.getName()), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(this, getString(R.string.msg_game_error_screenshot), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	//ステートのセーブ
	protected boolean saveState(FileEx file) {
		// Calls EmuEngine.saveState up to ERROR_RETRY (3) times and stops at the first success.
		for (int i = 0; i < ERROR_RETRY; i++) {
			if (EmuEngine.saveState(this, file)) {
				return true;
			}
		}

		return false;
	}

	//ロールバックステートをセーブする
	protected void saveUndoState() {
		// Writes the undo state and a JPEG thumbnail for the current ROM. resetEmulation and
		// regular-slot loads call this before changing the running state.
		saveState(FileNameMan.getUndoSaveStateFile(this, EmuEngine.getCurRomFile()));
		saveScreenShotFile(FileNameMan.getUndoSaveStateBitmapFile(this, EmuEngine.getCurRomFile()), true);
	}

	//フルスクリーンを設定する
	@Override
	protected void setFullscreen(boolean fullscreen) {
		//ウィンドウのフル/通常画面を設定
		if (fullscreen) {
			// The clock and battery info views show only when the fullscreen preference and
			// mShowClockBattery both hold; leaving fullscreen always hides them.
			if (mFullscreen) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mInfoViews.setVisibility(mShowClockBattery ? View.VISIBLE : View.INVISIBLE);
			}
			else {
				mInfoViews.setVisibility(View.INVISIBLE);
			}
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mInfoViews.setVisibility(View.INVISIBLE);
		}
	} //setFullscreen()

	//GBC
	protected void setGBCColorSettings() {
		//GBC
		switch (EmuEngine.getCurROMType()) {
			// Only ROM type 4 gets these settings: mSGB picks the two flags for
			// setGBCGraphicSettings, and the palette index mGBPalette is applied afterwards.
			case 4:
				switch (mSGB) {
					case SGB_DISABLED:
						EmuEngine.setGBCGraphicSettings(false, false);
						break;
					case SGB_ENABLED:
						EmuEngine.setGBCGraphicSettings(true, false);
						break;
					default://SGB_ENABLED_WITH_BORDER
						EmuEngine.setGBCGraphicSettings(true, true);
						break;
				}

				GBCustomPalette.setColor(mGBPalette);
				break;
		}
	}

	//アクティビティの結果をセットする
	protected void setResult(boolean success) {
		// Echoes the launching path and type back to the caller, with RESULT_OK or
		// RESULT_CANCELED.
		String uriString = getIntent().getStringExtra(INTENT_PATH);
		int loadType = getIntent().getIntExtra(INTENT_TYPE, 0);

		Intent data = new Intent();
		data.putExtra(INTENT_PATH, uriString);
		data.putExtra(INTENT_TYPE, loadType);
		setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
	}

	//結果から広告を表示するか設定
	protected void setShowAdOnResume(int requestCode) {
		switch (requestCode) {
			case REQ_CODE_PREFERENCES:
			case REQ_CODE_STATE_SAVE:
			case REQ_CODE_CHEATLIST:
				mAdUtils.setShowAdOnResume(true);
				break;
			default:
				mAdUtils.setShowAdOnResume(true);
				break;
		}
	} //setShowAdOnResume()

	//エミュレーション速度を設定
	public void setSpeed(float speed) {
		//見つかるか確認
		for (int i = 0; i < SPEED_TABLE.length; i++) {
			// Exact float comparison against SPEED_TABLE. A match shows the label at the same
			// index of title_array_speed; for example, 2f is index 3. A speed not in the table
			// shows no toast but is still applied below.
			if (speed == SPEED_TABLE[i]) {
				//文字列
				String[] array = getResources().getStringArray(R.array.title_array_speed);

				//トーストをキャンセル
				if (mGameToast != null) {
					mGameToast.cancel();
					mGameToast = null;
				}

				//トーストを表示
				mGameToast = GameToast.makeText(this, getString(R.string.menu_game_speed) + ": " + array[i], 2000);
				mGameToast.show();

				break;
			}
		}

		mFrameStabilizer.setSpeed(speed);
		mView.setSpeed(speed);
	}

	//ターボを設定する
	public void setTurbo(int state) {
		// The same mask goes to both the keypad and the view.
		mKeyPad.setTurbo(state);
		mView.setTurbo(state);
	}

	//VPad有効無効を設定
	public void setVPadEnabled(boolean enabled) {
		mView.setVPadEnabled(enabled);
		// Relayout is forced because showing or hiding the pad changes what the layout must hold.
		updateLayout(true);
	}

	//チートリストを表示
	protected void showCheatListActivity() {
		//Romが開かれていない or Cheatが無効
		if (!EmuEngine.isOpened() || !mEnableCheat) {
			return;
		}

		//Intent
		Intent intent = new Intent(this, EmuEngine.getCurROMType() == 8 ? GbaCheatListActivity.class : CheatListActivity.class);

		//Start Activity
		startActivityForResult(intent, REQ_CODE_CHEATLIST);
	}

	//コントローラーダイアログを表示
	protected void showControllerDlg() {
		//Romが開かれていない
		if (!EmuEngine.isOpened()) {
			return;
		}

		//ターボボタン変数
		boolean turboA = (mTurboKeyState & 0x1001) != 0;
		boolean turboB = (mTurboKeyState & 0x2002) != 0;
		boolean turboX = (mTurboKeyState & 0x400400) != 0;
		boolean turboY = (mTurboKeyState & 0x800800) != 0;

		//名前
		ArrayList<Integer> itemIds = new ArrayList<Integer>();
		ArrayList<Boolean> states = new ArrayList<Boolean>();

		//Input
		itemIds.add(R.string.title_game_ctrl_hide_vpad);
		states.add(mHideVPad);

		itemIds.add(R.string.title_game_ctrl_turbo_a);
		states.add(turboA);

		itemIds.add(R.string.title_game_ctrl_turbo_b);
		states.add(turboB);

		// Extra rows appear only when EmuEngine.flagOn returns true for the given arguments, so
		// row positions vary between ROMs. The click handler therefore resolves rows through
		// itemIds, not through fixed indexes.
		if (EmuEngine.flagOn(257, 32)) {
			itemIds.add(R.string.title_game_ctrl_turbo_x);
			states.add(turboX);

			itemIds.add(R.string.title_game_ctrl_turbo_y);
			states.add(turboY);
		}

		if (EmuEngine.flagOn(257, 64)) {
			itemIds.add(R.string.title_game_ctrl_toggle_lr);
			states.add(mToggleLR);
		}

		if (EmuEngine.flagOn(257, 16)) {
			itemIds.add(R.string.title_game_ctrl_player2);
			states.add(mPad2Enabled);
		}

		// Copied into arrays because setMultiChoiceItems takes boolean[] and String[]; states and
		// itemIds stay index-aligned.
		boolean[] stateValues = new boolean[states.size()];
		for (int i = 0; i < stateValues.length; i++) {
			stateValues[i] = states.get(i);
		}

		String[] itemStrs = new String[itemIds.size()];
		for (int i = 0; i < itemStrs.length; i++) {
			itemStrs[i] = getString(itemIds.get(i));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_game_controller);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setMultiChoiceItems(itemStrs, stateValues, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				int id = itemIds.get(which);

				if (id == R.string.title_game_ctrl_hide_vpad) {
					mHideVPad = isChecked;
					setVPadEnabled(!mHideVPad);
				}
				else if (id == R.string.title_game_ctrl_turbo_a) {
					if (isChecked) {
						// With A on and B off, checking B ORs in 0x2002, so the state goes from
						// 0x1001 to 0x3003. Unchecking clears only those bits again.
						mTurboKeyState |= 0x1001;
					}
					else {
						mTurboKeyState &= ~0x1001;
					}

					setTurbo(mTurboKeyState);
				}
				else if (id == R.string.title_game_ctrl_turbo_b) {
					if (isChecked) {
						mTurboKeyState |= 0x2002;
					}
					else {
						mTurboKeyState &= ~0x2002;
					}

					setTurbo(mTurboKeyState);
				}
				else if (id == R.string.title_game_ctrl_turbo_x) {
					if (isChecked) {
						mTurboKeyState |= 0x400400;
					}
					else {
						mTurboKeyState &= ~0x400400;
					}

					setTurbo(mTurboKeyState);
				}
				else if (id == R.string.title_game_ctrl_turbo_y) {
					if (isChecked) {
						mTurboKeyState |= 0x800800;
					}
					else {
						mTurboKeyState &= ~0x800800;
					}

					setTurbo(mTurboKeyState);
				}
				else if (id == R.string.title_game_ctrl_toggle_lr) {
					mToggleLR = isChecked;
					mView.setEnableToggleLR(mToggleLR);
				}
				else if (id == R.string.title_game_ctrl_player2) {
					mPad2Enabled = isChecked;
					mView.setPad2Enabled(mPad2Enabled);
				}
			}
		});
		builder.show();
	}

	//終了ダイアログを表示
	protected void showExitDlg() {
		//Romが開かれていない
		if (!EmuEngine.isOpened()) {
			// With no ROM open there is no game to exit, so the activity ends at once with a
			// cancelled result.
			finish(false);
			return;
		}

		//Show Dialog
		AlertDialog.Builder builder = createExitDlgBuilder();
		builder.show();
	}

	//ポップアップメニュー
	protected void showPopupMenu() {
		mView.getMenuButton();
		// The PopupMenu only supplies a Menu object: onPrepareOptionsMenu fills it, MenuDialog
		// shows it, and item clicks go to onOptionsItemSelected.
		PopupMenu popupMenu = new PopupMenu(this, null);
		onPrepareOptionsMenu(popupMenu.getMenu());
		MenuDialog popupDialog = new MenuDialog(this, popupMenu.getMenu());
		popupDialog.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		popupDialog.show();
	}

	//プリファレンス変更画面を表示
	protected void showPreferencesActivity() {
		//Start Activity
		startActivityForResult(new Intent(this, SettingActivity.class), REQ_CODE_PREFERENCES);
	}

	//リセットダイアログを表示
	protected void showResetDlg() {
		//Romが開かれていない
		if (!EmuEngine.isOpened()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_game_reset);
		builder.setMessage(R.string.msg_game_reset);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetEmulation();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	//スピード選択ダイアログを表示
	protected void showSpeedSelectDlg() {
		//Romが開かれていない
		if (!EmuEngine.isOpened()) {
			return;
		}

		//speed
		float speed = mFrameStabilizer.getSpeed();

		//見つかるか確認
		int i;
		// A speed not found in SPEED_TABLE falls back to row 0 as the checked item.
		int match = 0;
		for (i = 0; i < SPEED_TABLE.length; i++) {
			if (speed == SPEED_TABLE[i]) {
				match = i;
				break;
			}
		}

		//Show Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_game_speed);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setSingleChoiceItems(R.array.title_array_speed, match, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setSpeed(SPEED_TABLE[which]);

				//Fast Forward
				if (SPEED_TABLE[which] != 1.0f) {
					// Choosing any speed other than 1.0 also stores it as the fast-forward speed
					// used by the keypad toggle. Choosing 1.0 keeps the previous fast-forward
					// value.
					mFFSpeed = SPEED_TABLE[which];
					PreferencesMan.setFloat(GameActivity.this, PREF_FF_SPEED, mFFSpeed);
				}

				dialog.dismiss();
			}
		});
		builder.show();
	}

	//ステートリスト画面を表示
	protected void showStateListActivity(int requestCode) {
		//Romが開かれていない
		if (!EmuEngine.isOpened()) {
			return;
		}

		boolean save;
		// The request code doubles as the mode passed to StateListActivity, and any unknown code
		// opens it in load mode.
		switch (requestCode) {
			case REQ_CODE_STATE_LOAD:
				save = false;
				break;
			case REQ_CODE_STATE_SAVE:
				save = true;
				break;
			default:
				save = false;
				break;
		}

		//Intent
		Intent intent = new Intent(this, StateListActivity.class);
		intent.putExtra("save", save);
		intent.putExtra("path", EmuEngine.getCurROMFullPath());

		//Start Activity
		startActivityForResult(intent, requestCode);
	}

	//スレッド、AudioTrackなどエミュレーション実行オブジェクトを開始する
	protected boolean startEmulation() {
		//Romが開かれていない
		if (!EmuEngine.isOpened()) {
			// Returns false when no ROM is open or the thread has already started, so repeated
			// calls from onResume and onFinish do nothing.
			return false;
		}

		//既に実行されている
		if (mThread.isStarted()) {
			return false;
		}

		// Preferences are read again and each component is initialised anew, because stopEmulation
		// released them on the last pause.
		loadPreferences();
		PreferencesMan.setRequestedOrientation(this);
		initLayout();
		mAudio.init(this);
		mKeyPad.init(this);
		mFrameStabilizer.init(this, mAudio);

		resetCheat();//再開のたびに呼ぶ

		//全画面にする
		setFullscreen(true);
		hideNavBar(true);

		//Viewを表示
		mView.setVisibility(View.VISIBLE);
		mView.reset();
		mView.setKeepScreenOn(true);

		//基準サイズを初回呼び出ししておく
		mHandler.sendEmptyMessage(HANDLER_INIT_UPDATE_SIZE);

		// startEmulation runs on the main thread, so the message posted above is handled only
		// after this returns. These GB settings are therefore in place before mThread.start runs.
		setGBCColorSettings();

		return true;
	}

	//エミュレーションを終了する
	protected void stopEmulation() {
		//Romが開かれていない
		if (!EmuEngine.isOpened()) {
			return;
		}

		//実行されていない
		if (!mThread.isStarted()) {
			return;
		}

		// The thread stops first, so the engine is idle for the RAM flush and the auto save.
		// Components are released after that, and the window leaves fullscreen.
		mThread.stop();
		flushSaveRAM();
		saveAutoState();
		uninitLayout();
		mCheat.uninit(true);
		mAudio.uninit();
		mKeyPad.uninit();
		mFrameStabilizer.uninit();

		//フルスクリーンを解除
		setFullscreen(false);
		hideNavBar(false);
		mView.setKeepScreenOn(false);
	}

	//スレッド状態を同期する
	protected boolean syncThreadState() {
		synchronized (mSyncThreadLock) {
			// Runs on the emulation thread at every emulateFrame. A differing request is adopted
			// and the waiting UI thread is woken, and the return value tells whether a change was
			// applied.
			if (mPaused != mRequestPause) {
				mPaused = mRequestPause;
				mSyncThreadLock.notify();
				return true;
			}
			else
				return false;
		}
	}

	//uninitLayout
	protected void uninitLayout() {
		mView.uninit();
		mLayout.uninit();
	}

	//レイアウトを更新する
	protected void updateLayout(boolean force) {
		try {
			//変わっていないなら何もしない
			if (!force && !mLayout.isLayoutChanged(mFrame)) {
				return;
			}

			//レイアウトを更新
			mLayout.updateLayout(this, mFrame.getWidth(), mFrame.getHeight());
			mView.updateLayout();
			mFrameStabilizer.updateLayout();

			if (mPaused) {
				mHandler.sendEmptyMessage(HANDLER_REQUEST_RENDER);
			}

			//メニューを閉じる
			if (mPopupMenu != null) {
				mPopupMenu.dismiss();
			}
			closeOptionsMenu();

			//ADを更新
			mAdUtils.resetBannerAd();
		}
		catch (Exception e) {
		}
	} //updateLayout()
}
