/*
 * Shows a short text banner over an Activity's content, centered at the top of the window's root
 * FrameLayout, and removes it after a given number of milliseconds. show inflates the banner and
 * schedules its removal; cancel removes it early and sets a flag so the scheduled removal then
 * does nothing.
 */
package com.dormevex.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormevex.emu.R;

public class GameToast {

	/**
	 * Display times in milliseconds; any other positive value may also be passed to the
	 * constructor.
	 */
	public static final int LENGTH_LONG = 5000;
	public static final int LENGTH_SHORT = 2000;

	private Context mContext;
	private String mMessage;
	private int mDisplayTime;
	private View mRootView;
	private RelativeLayout mLayout;
	private boolean mCanceled;

	public GameToast(Context context, String message, int displayTime) {
		mContext = context;
		mMessage = message;
		mDisplayTime = displayTime;
	}

	public static GameToast makeText(Context context, String message, int displayTime) {
		return new GameToast(context, message, displayTime);
	}

	public void cancel() {
		// Does nothing before show has run, since both views are only set there.
		if (mRootView != null && mLayout != null) {
			mCanceled = true;
			((ViewGroup)mRootView).removeView(mLayout);
		}
	}

	public void show() {
		// The context must be an Activity whose root view is a FrameLayout, or these casts fail.
		mRootView = ((Activity)mContext).findViewById(android.R.id.content).getRootView();
		mLayout = (RelativeLayout)((Activity)mContext).getLayoutInflater().inflate(R.layout.game_toast, null);

		TextView tv = (TextView)mLayout.findViewById(R.id.textMessage);
		tv.setText(mMessage);

		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
												FrameLayout.LayoutParams.WRAP_CONTENT,
												FrameLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		((FrameLayout)mRootView).addView(mLayout, param);

		// A Handler created without a Looper binds to the calling thread, so show must run on a
		// thread with a Looper, normally the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// double escape
					if (!mCanceled) {
						((ViewGroup)mRootView).removeView(mLayout);
					}
				}
	    	}, mDisplayTime);
	}
}
