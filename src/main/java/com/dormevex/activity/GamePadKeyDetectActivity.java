/*
 * Waits for a single key press from a gamepad, received either as a standard key event or as a
 * MOGA callback through MogaHelper. It returns that press as an OK result carrying the device
 * name, descriptor, MOGA flag, key code and the list position it was given. A 15-second countdown
 * is shown in the message and refreshed each second by a self-reposting Handler runnable. When the
 * countdown reaches zero, or the screen is touched, the activity finishes without a result. If the
 * caller passed a device identity, presses from any other device are rejected with a toast.
 */
package com.dormevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.emu.R;
import com.dormevex.utils.GamePadDevice;
import com.dormevex.utils.MogaHelper;

public class GamePadKeyDetectActivity extends BaseActivity
		implements MogaHelper.Callback {
	private TextView mTextViewMsg = null;
	// Timer
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private static final int CANCEL_SECONDS = 15;
	/**
	 * Seconds left before the activity cancels itself; the value is shown by updateMessage.
	 */
	private int mRemainSecond = CANCEL_SECONDS;
	//
	private String mDeviceName = "";
	private int mPosition = -1;
	private boolean mMoga = false;
	private MogaHelper mMogaHelper = new MogaHelper();
	private String mDeviceDescriptor = "";

	// Constant
	public static final String INTENT_DEVICENAME = "DeviceName";
	public static final String INTENT_POSITION = "Position";
	public static final String INTENT_MOGA = "Moga";
	public static final String INTENT_KEYCODE = "KeyCode";
	public static final String INTENT_DESCRIPTOR = "Descriptor";
	public static final int MOGA_FALSE = -1;
	public static final int MOGA_UNKNOWN = 0;
	public static final int MOGA_TRUE = 1;

	private void updateMessage() {
		mTextViewMsg.setText(String.format(getString(R.string.msg_gamepad_keydetect), mRemainSecond));
	}

	// Timer
	private void updateTimer() {
		// Each tick posts the next one, so only one runnable is pending at a time; starting from
		// 15, the fifteenth tick reaches 0 and calls finish.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mRemainSecond--;
				updateMessage();
				if (mRemainSecond <= 0) {
					finish();
				} else {
					updateTimer();
				}
			}
		}, 1000);
	}

	// Detect different device
	boolean isSameDevice(boolean moga, String deviceName, String descriptor) {
		// A caller that passed neither a name nor a descriptor is editing a new device, so a press
		// from any device is accepted.
		if (mDeviceName.isEmpty() && mDeviceDescriptor.isEmpty()) {
			return true;
		}
		// A MOGA press never matches a standard device, and a standard press never matches a MOGA
		// device.
		if (mMoga != moga) {
			return false;
		}
		// The descriptor is compared when both sides have one; otherwise the name is used, so a
		// stored name "Pad" with no descriptor matches an incoming name "Pad".
		if (!mDeviceDescriptor.isEmpty() && !descriptor.isEmpty()) {
			return mDeviceDescriptor.equals(descriptor);
		} else if (!mDeviceName.isEmpty() && !deviceName.isEmpty()) {
			return mDeviceName.equals(deviceName);
		} else {
			// When no field can be compared on both sides, the press is rejected.
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamepad_keydetect);

		mMogaHelper.init(this, this);

		// Missing extras become "" so that the isEmpty checks in isSameDevice never see null.
		mDeviceName = getIntent().getStringExtra(INTENT_DEVICENAME);
		if (mDeviceName == null) {
			mDeviceName = "";
		}
		mPosition = getIntent().getIntExtra(INTENT_POSITION, -1);
		mMoga = getIntent().getBooleanExtra(INTENT_MOGA, false);
		mDeviceDescriptor = getIntent().getStringExtra(INTENT_DESCRIPTOR);
		if (mDeviceDescriptor == null) {
			mDeviceDescriptor = "";
		}

		mTextViewMsg = (TextView) findViewById(R.id.textView_gamepad_keydetect_msg);
		updateMessage();
		updateTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the pending countdown runnable so it cannot run finish after the activity is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
		mMogaHelper.uninit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_MENU:
			// System keys keep their default handling and are not captured as mappings.
			return super.onKeyDown(keyCode, event);
		}

		String deviceName = GamePadDevice.getInputDeviceName(event.getDeviceId());
		String descriptor = GamePadDevice.getInputDeviceDescriptor(event.getDeviceId());
		if (deviceName.isEmpty() && descriptor.isEmpty()) {
			// An event whose device has neither a name nor a descriptor is consumed without ending
			// detection.
			return true;
		}

		if (!isSameDevice(false, deviceName, descriptor)) {
			Toast.makeText(this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT).show();
			return true;
		}

		// Set result event
		Intent intent = new Intent();
		intent.putExtra(INTENT_DEVICENAME, deviceName);
		intent.putExtra(INTENT_POSITION, mPosition);
		intent.putExtra(INTENT_MOGA, false);
		intent.putExtra(INTENT_KEYCODE, keyCode);
		intent.putExtra(INTENT_DESCRIPTOR, descriptor);
		setResult(RESULT_OK, intent);
		finish();
		return true;
	}

	@Override
	public void onMogaKeyDown(int deviceId, String deviceName, int keyCode) {
		// MOGA callbacks carry no descriptor, so only the name can match.
		if (!isSameDevice(true, deviceName, "")) {
			Toast.makeText(this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT).show();
			return;
		}

		// Set result event
		Intent intent = new Intent();
		intent.putExtra(INTENT_DEVICENAME, deviceName);
		intent.putExtra(INTENT_POSITION, mPosition);
		intent.putExtra(INTENT_MOGA, true);
		intent.putExtra(INTENT_KEYCODE, keyCode);
		intent.putExtra(INTENT_DESCRIPTOR, "");
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onMogaKeyUp(int deviceId, String deviceName, int keyCode) {
	}

	@Override
	public void onPause() {
		super.onPause();

		mMogaHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		mMogaHelper.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// No result is set, so the caller receives RESULT_CANCELED with null data.
		finish(); // Cancel
		return super.onTouchEvent(event);
	}
}
