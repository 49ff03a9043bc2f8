/*
 * Turns key events from Android input devices and Moga controllers into a button bitmask that the
 * emulator polls through getKeyState. findGamepadInfo first resolves the source of each event: it
 * matches the source to a configured GamePadDevice by descriptor or by name, caches the match per
 * device id in static lists and picks player 1 or 2. onKeyEvent then maps the key code to a
 * button, which either posts a handler message or sets and clears bits in the shared key state.
 * loadPreferences, usually through init, must run first, since no event is matched while mDevices
 * is null.
 */
package com.dormevex.emulation;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.GamePadDevice;
import com.dormevex.utils.MogaHelper;

import java.util.ArrayList;

public class EmuKeyPad implements com.dormevex.utils.MogaHelper.Callback {

	private static final int DEVICEID_UNKNOWN = -1;


	public final static int HANDLER_ID_SCREENSHOT = 100;
	public final static int HANDLER_ID_QUICKSAVE = 101;
	public final static int HANDLER_ID_QUICKLOAD = 102;
	public final static int HANDLER_ID_FASTFORWARD = 103;
	public final static int HANDLER_ID_SHOWMENU = 104;
	public final static int HANDLER_ID_KEYDOWN = 200;

	private Context mContext = null;
	private Handler mHandler = null;

	private int mKeyState = 0;
	/**
	 * mTurboKeyState1 holds turbo bits from pad buttons and mTurboKeyState2 a mask given to
	 * setTurbo; getKeyState ORs the two.
	 */
	private int mTurboKeyState1 = 0;
	private int mTurboKeyState2 = 0;
	/**
	 * Flips on every getKeyState call and decides whether held turbo bits read as pressed in that
	 * call.
	 */
	private boolean mTurboFlag = false;

	private boolean mKeyDown = false;

	private MogaHelper mMogaHelper = new MogaHelper();
	private GamePadDevice[] mDevices = null;

	private static class GamePadInfo {
		int deviceId = DEVICEID_UNKNOWN;
		int player = 0;
		GamePadDevice device = null;
	}

	/**
	 * Static, so the cache and its player assignments are shared by every instance; the
	 * constructor clears both lists.
	 */
	private static ArrayList<GamePadInfo> mGamePadInfoList = new ArrayList<GamePadInfo>();
	private static ArrayList<GamePadInfo> mMogaPadInfoList = new ArrayList<GamePadInfo>();

	public EmuKeyPad(Context context, Handler h) {
		mContext = context;
		mHandler = h;

		mGamePadInfoList.clear();
		mMogaPadInfoList.clear();

		mMogaHelper.init(context, this);
	}

	//ファンクションイベントのチェック
	private boolean checkFunctionEvent(GamePadDevice.Button b, boolean isUp) {
		final String[] ids = new String[] {"Menu", "ScreenShot", "QuickSave", "QuickLoad", "FastForward"};
		final int[] handlers = new int[] {HANDLER_ID_SHOWMENU, HANDLER_ID_SCREENSHOT, HANDLER_ID_QUICKSAVE, HANDLER_ID_QUICKLOAD, HANDLER_ID_FASTFORWARD};

		for (int i = 0; i < ids.length; i++) {
			if (b.name.equals(ids[i])) {
				// Only a press posts the message, but a release still returns true, so function
				// buttons never reach the key bitmask.
				if (!isUp) {
					mHandler.sendEmptyMessage(handlers[i]);
				}
				return true;
			}
		}
		return false;
	}

	//プレイヤーの判定
	private int detectPlayer(GamePadDevice newDevice, int id, int newPlayer) {
		// A player fixed on the device wins, then the player the cache entry already had.
		// Otherwise the first slot not held by another attached pad in either list is chosen,
		// falling back to 1 when both are taken. Example: another pad already on player 1 gives 2.
		if (newDevice.getPlayer() == 1) {
			return 1;
		}
		if (newDevice.getPlayer() == 2) {
			return 2;
		}
		if (newPlayer == 1) {
			return 1;
		}
		if (newPlayer == 2) {
			return 2;
		}

		boolean p1 = false;
		boolean p2 = false;
		for (int i = 0; i < mGamePadInfoList.size(); i++) {
			GamePadInfo pad = mGamePadInfoList.get(i);
			if (pad.deviceId == id) {
				continue;
			}
			if (pad.device == null) {
				continue;
			}
			if (pad.player == 1) {
				p1 = true;
			} else if (pad.player == 2) {
				p2 = true;
			}
		}
		for (int i = 0; i < mMogaPadInfoList.size(); i++) {
			GamePadInfo pad = mMogaPadInfoList.get(i);
			if (pad.device == newDevice) {
				continue;
			}
			if (pad.device == null) {
				continue;
			}
			if (pad.player == 1) {
				p1 = true;
			} else if (pad.player == 2) {
				p2 = true;
			}
		}
		return (!p1 ? 1 : (!p2 ? 2 : 1));
	}

	//ゲームパッドの設定情報の取得
	private GamePadInfo findGamepadInfo(int id, String name, String descriptor, boolean isMoga) {
		if (mDevices == null) {
			return null;
		}
		ArrayList<GamePadInfo> list = (isMoga ? mMogaPadInfoList : mGamePadInfoList);

		//ゲームパッド設定の解析
		GamePadDevice newDevice = null;
		// Descriptor matching comes before name matching, and entries that are disabled or whose
		// Moga flag differs from the source are skipped. Moga events pass an empty descriptor, so
		// they match by name only.
		if (!descriptor.isEmpty()) {
			for (int i = 0; i < mDevices.length; i++) {
				if (mDevices[i].getEnable() && (mDevices[i].getMoga() == isMoga) && descriptor.equals(mDevices[i].getDescriptor())) {
					newDevice = mDevices[i];
					break;
				}
			}
		}
		if (newDevice == null && !name.isEmpty()) {
			for (int i = 0; i < mDevices.length; i++) {
				if (mDevices[i].getEnable() && (mDevices[i].getMoga() == isMoga) && name.equals(mDevices[i].getDeviceName())) {
					newDevice = mDevices[i];
					break;
				}
			}
		}
		if (newDevice == null) {
			return null;
		}

		for (int i = 0; i < list.size(); i++) {
			GamePadInfo pad = list.get(i);
			if (pad.deviceId == id) {
				// A cached entry keeps its device. An entry whose device was cleared by
				// loadPreferences is matched again, and its old player serves as a hint to
				// detectPlayer.
				if (pad.device != null) {
					return pad;
				}
				pad.device = newDevice;
				pad.player = (isPad2Enabled() ? detectPlayer(pad.device, id, pad.player) : 1);
				showConnectedMessage(pad);
				return pad;
			}
		}

		GamePadInfo pad = new GamePadInfo();
		pad.deviceId = id;
		pad.device = newDevice;
		pad.player = (isPad2Enabled() ? detectPlayer(pad.device, id, pad.player) : 1);
		showConnectedMessage(pad);

		list.add(pad);
		return pad;
	}

	// 2P ゲームパッド有効フラグ
	private boolean isPad2Enabled() {
		// When this engine flag is off, every pad becomes player 1 and no connection toast is
		// shown.
		return EmuEngine.flagOn(257, 16);
	}

	private boolean isPreferencesChanged(GamePadDevice[] oldDevices, GamePadDevice[] newDevices) {
		// mDevices already holds the new array when loadPreferences calls this, so it is compared
		// with the old one element by element using equals. A null on either side counts as
		// changed.
		if ((mDevices == null) || (oldDevices == null)) {
			return true;
		}
		if (oldDevices.length != mDevices.length) {
			return true;
		}
		for (int i = 0; i < oldDevices.length; i++) {
			if (!oldDevices[i].equals(mDevices[i])) {
				return true;
			}
		}
		return false;
	}

	//キーイベントの処理
	private boolean onKeyEvent(GamePadInfo pad, int keyCode, boolean keyUp) {

		if (pad.device == null) {
			return false;
		}

		// The first button with a matching key code decides, and true tells the caller the event
		// was consumed.
		for (int i = 0; i < pad.device.getButtons().size(); i++) {
			GamePadDevice.Button b = pad.device.getButtons().get(i);
			if (b.keyCode != keyCode) {
				continue;
			}

			if (checkFunctionEvent(b, keyUp)) {
				return true;
			}

			int emu = (pad.player != 2 ? b.emuCode1 : b.emuCode2);

			if (keyUp) {
				mKeyState &= (~emu);
				if (b.turbo) {
					mTurboKeyState1 &= (~emu);
				}
			} else {
				mKeyState |= emu;
				if (b.turbo) {
					mTurboKeyState1 |= emu;
				}
			}

			return true;
		}
		return false;
	}

	private void showConnectedMessage(GamePadInfo pad) {
		if (!isPad2Enabled()) {
			return;
		}
		String player = "";
		switch (pad.player) {
		case 1:
			player = mContext.getString(R.string.title_gamepad_player1);
			break;
		case 2:
			player = mContext.getString(R.string.title_gamepad_player2);
			break;
		default:
			return;
		}

		String message = String.format(mContext.getString(R.string.msg_gamepad_format_connected), player);
		message += "\n (" + pad.device.getName() + ")";
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	public int getKeyState() {
		int ret = mKeyState;
		int turbo = (mTurboKeyState1 | mTurboKeyState2);
		// HANDLER_ID_KEYDOWN is posted once, on the first call that sees any held button; only
		// init clears mKeyDown, and reset does not.
		if (!mKeyDown && ret != 0) {
			mHandler.sendEmptyMessage(HANDLER_ID_KEYDOWN);
			mKeyDown = true;
		}
		// 1P 連射対象ボタン
		ret = getTurboKeyState(turbo, ret, 1);
		ret = getTurboKeyState(turbo, ret, 2);
		ret = getTurboKeyState(turbo, ret, 1024);
		ret = getTurboKeyState(turbo, ret, 2048);
		if (isPad2Enabled()) {
			// 2P 連射対象ボタン
			ret = getTurboKeyState(turbo, ret, 4096);
			ret = getTurboKeyState(turbo, ret, 8192);
			ret = getTurboKeyState(turbo, ret, 4194304);
			ret = getTurboKeyState(turbo, ret, 8388608);
		}
		// Flipping after the masks are applied makes a held turbo button alternate between
		// released and pressed on successive calls.
		mTurboFlag = !mTurboFlag;
		return ret;
	}

	/**
	 * Changes only the id bit, and only when that bit is both held and marked turbo: it is kept
	 * when mTurboFlag is set and cleared otherwise. Example: turbo 1, key 3 and flag false give 2.
	 */
	public int getTurboKeyState(int turbo, int key, int id) {
		if ((turbo & id) == 0) {
			return key;
		}
		if ((key & id) == 0) {
			return key;
		}
		if (mTurboFlag) {
			key |= id;
		} else {
			key &= (~id);
		}
		return key;
	}


	public void init(Context context) {
		loadPreferences(context);

		// mTurboKeyState2 is not reset here, so a setTurbo mask survives both init and reset.
		mKeyState = 0;
		mTurboKeyState1 = 0;
		mTurboFlag = false;
		mKeyDown = false;
	}

	public void loadPreferences(Context context) {
		GamePadDevice[] devices = mDevices;
		mDevices = GamePadDevice.loadPreferences(context);

		// Detaching every cached device makes the next event from each pad match again against the
		// new settings. Device ids and player hints survive unless the settings changed.
		for (int i = 0; i < mGamePadInfoList.size(); i++) {
			GamePadInfo gpi = mGamePadInfoList.get(i);
			gpi.device = null;
		}
		for (int i = 0; i < mMogaPadInfoList.size(); i++) {
			GamePadInfo gpi = mMogaPadInfoList.get(i);
			gpi.device = null;
		}

		//ゲームパッドの設定情報を再生成
		if (isPreferencesChanged(devices, mDevices)) {
			mGamePadInfoList.clear();
			mMogaPadInfoList.clear();
		}
	}

	public void onDestroy() {
		mMogaHelper.uninit();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int id = event.getDeviceId();
		String name = GamePadDevice.getInputDeviceName(id);
		String descriptor = GamePadDevice.getInputDeviceDescriptor(id);
		GamePadInfo pad = findGamepadInfo(id, name, descriptor, false);
		if (pad == null) {
			return false;
		}
		return onKeyEvent(pad, keyCode, false);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int id = event.getDeviceId();
		String name = GamePadDevice.getInputDeviceName(id);
		String descriptor = GamePadDevice.getInputDeviceDescriptor(id);
		GamePadInfo pad = findGamepadInfo(id, name, descriptor, false);
		if (pad == null) {
			return false;
		}
		return onKeyEvent(pad, keyCode, true);
	}

	@Override
	public void onMogaKeyDown(int deviceId, String name, int keyCode) {
		GamePadInfo pad = findGamepadInfo(deviceId, name, "", true);
		if (pad == null) {
			return;
		}
		onKeyEvent(pad, keyCode, false);
	}

	@Override
	public void onMogaKeyUp(int deviceId, String name, int keyCode) {
		GamePadInfo pad = findGamepadInfo(deviceId, name, "", true);
		if (pad == null) {
			return;
		}
		onKeyEvent(pad, keyCode, true);
	}

	public void onPause() {
		mMogaHelper.onPause();
	}

	public void onResume() {
		mMogaHelper.onResume();
	}

	public void reset() {
		mKeyState = 0;
		mTurboKeyState1 = 0;
		mTurboFlag = false;
	}

	public void setTurbo(int turbo) {
		mTurboKeyState2 = turbo;
	}

	public void uninit() {
	}
}
