/*
 * Overlays a clock in the bottom left and a battery percentage in the bottom right of a given
 * FrameLayout, in translucent gray text. The constructor creates and places both views. onCreate
 * starts a main-thread Handler that refreshes the clock every five seconds and registers a
 * receiver for battery broadcasts, and onDestroy stops both. onCreate must run before any clock
 * update, since updateTime posts through the Handler that onCreate creates.
 */
package com.dormevex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormevex.utils.EnvironmentMan;

import java.text.DateFormat;
import java.util.Date;

public class InfoViews {
	// Constants
	private static final int COLOR_GRAY = 192;
	private static final int COLOR_ALPHA = 224;

	private TextView mTextViewClock;
	private TextView mTextViewBattery;
	private Handler mHandler;
	private DateFormat mTimeFormat = null;
	/**
	 * -1 means no valid reading yet; the battery text stays empty until a usable broadcast
	 * arrives.
	 */
	private int mBatteryLevel = -1;

	public InfoViews(Context context, float density, FrameLayout frameLayout) {
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

		mTextViewClock = new TextView(context);
		mTextViewClock.setGravity(Gravity.LEFT);
		mTextViewClock.setTextColor(Color.argb(COLOR_ALPHA, COLOR_GRAY, COLOR_GRAY, COLOR_GRAY));

		mTextViewBattery = new TextView(context);
		mTextViewBattery.setGravity(Gravity.RIGHT);
		mTextViewBattery.setTextColor(Color.argb(COLOR_ALPHA, COLOR_GRAY, COLOR_GRAY, COLOR_GRAY));

		// 角丸ディスプレイでは左右16dpの余裕を持たせる
		boolean isBezelDisplay = EnvironmentMan.hasRoundedCornersDisplay(context);

		{
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
												FrameLayout.LayoutParams.WRAP_CONTENT,
												FrameLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.LEFT | Gravity.BOTTOM;
			if (isBezelDisplay) {
				// 16 dp converted to pixels, e.g. 32 px at a density of 2.0.
				param.leftMargin = (int)(16 * density);
			}
			frameLayout.addView(mTextViewClock, param);
		}

		{
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
												FrameLayout.LayoutParams.WRAP_CONTENT,
												FrameLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			if (isBezelDisplay) {
				param.rightMargin = (int)(16 * density);
			}
			frameLayout.addView(mTextViewBattery, param);
		}
	}

	public void onCreate(Context context) {
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				updateTime();
			}
		};
		mTextViewClock.setText("");
		mTextViewBattery.setText("");
		// The first update runs at once, and each update schedules the next one 5000 ms later, so
		// the clock keeps ticking until onDestroy clears the queue.
		updateTime();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state right after registering.
		context.registerReceiver(mBroadcastReceiver, filter);
	}

	public void onDestroy(Context context) {
		// Clearing all messages ends the self-rescheduling clock loop; without it the Handler
		// would keep updating the views.
		mHandler.removeCallbacksAndMessages(null);
		context.unregisterReceiver(mBroadcastReceiver);
	}

	public void setVisibility(int visibility) {
		mTextViewClock.setVisibility(visibility);
		mTextViewBattery.setVisibility(visibility);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver () {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction ();

			if (!action.equals (Intent.ACTION_BATTERY_CHANGED)) {
				return;
			}

			// Broadcasts without a battery or with unknown status are ignored, so the last shown
			// value stays.
			boolean isPresent = intent.getBooleanExtra (BatteryManager.EXTRA_PRESENT, false);
			if (!isPresent) {
				return;
			}

			int status = intent.getIntExtra (BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			boolean isUnknownStatus = (status == BatteryManager.BATTERY_STATUS_UNKNOWN);
			if (isUnknownStatus) {
				return;
			}

			int level = intent.getIntExtra (BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra (BatteryManager.EXTRA_SCALE, 100);
			// Scales the raw level to percent, e.g. level 150 with scale 200 gives 75.
			mBatteryLevel = (int)(level * 100.0f / scale);

			// バッテリー残量更新
			updateBatteryPercent();
		}
	};

	private void updateBatteryPercent() {
		if (mBatteryLevel == -1) {
			return;
		}

		mTextViewBattery.setText(mBatteryLevel + "%");
	}

	private void updateTime() {
		Date date = new Date();
		String text = mTimeFormat.format(date);
		mTextViewClock.setText(text);

		// Only the message's arrival matters: handleMessage ignores its contents and calls
		// updateTime, which posts the next one.
		mHandler.sendMessageDelayed(new Message(), 5000);
	}
}
