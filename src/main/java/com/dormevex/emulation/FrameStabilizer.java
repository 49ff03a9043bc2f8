package com.dormevex.emulation;

import android.content.Context;
import android.widget.FrameLayout;

import com.dormevex.engine.EmuEngine;

/**
 * Paces the emulation thread to the engine's frame rate times the speed. A frame that starts more
 * than one frame period late is not drawn (at most MAX_FRAME_SKIP in a row), and above normal
 * speed only every speed-th frame writes audio, so the sound keeps its real-time rate.
 */
public class FrameStabilizer {
	private static final int MAX_FRAME_SKIP = 4;

	private EmuAudio mAudio = null;
	private float mSpeed = 1.0f;
	private long mFrameTime = 0;
	private int mFrameCount = 0;
	private int mSkipCount = 0;
	private boolean mDrawFrame = true;
	private boolean mWriteAudio = true;

	public FrameStabilizer(Context context, FrameLayout frame) {
	}

	public static void setDefaultPreferences(Context context) {
	}

	private long getFramePeriod() {
		// Nanoseconds per frame: 60 fps at speed 2.0 gives 8333333.
		return (long)(1000000000.0 / (EmuEngine.getFrameRate() * mSpeed));
	}

	public float getSpeed() {
		return mSpeed;
	}

	public void init(Context context, EmuAudio audio) {
		mAudio = audio;
		reset();
	}

	public void notifyEndFrame(int flags) {
		long period = getFramePeriod();

		// mFrameTime becomes the time the next frame should start.
		mFrameTime += period;
		long wait = mFrameTime - System.nanoTime();
		if (wait > 0) {
			try {
				// wait is positive here, so the nanosecond part stays within Thread.sleep's
				// 0..999999.
				Thread.sleep(wait / 1000000, (int)(wait % 1000000));
			}
			catch (InterruptedException e) {
			}
		}
		else if (-wait > period * MAX_FRAME_SKIP) {
			// Too far behind to catch up: the next frame starts a new time base.
			mFrameTime = 0;
		}
	}

	public void notifyStartFrame() {
		long now = System.nanoTime();
		// 0 means there is no time base yet; the first frame after a reset starts one.
		if (mFrameTime == 0) {
			mFrameTime = now;
		}

		// A frame is drawn when it starts within one period of its schedule, or after
		// MAX_FRAME_SKIP frames in a row were skipped.
		mDrawFrame = (now - mFrameTime < getFramePeriod()) || (mSkipCount >= MAX_FRAME_SKIP);
		mSkipCount = mDrawFrame ? 0 : mSkipCount + 1;

		// (int)mSpeed truncates: at 2.5 audio goes out every 2nd frame, at 1.5 every frame. Speeds
		// up to 1 skip the modulo, which would divide by 0 below 1.
		mWriteAudio = (mSpeed <= 1.0f) || (mFrameCount % (int)mSpeed == 0);
		mFrameCount++;
	}

	//時間の基準をやり直す
	public void reset() {
		mFrameTime = 0;
		mFrameCount = 0;
		mSkipCount = 0;
	}

	public void setEmulationTime(long nanos) {
	}

	public void setSpeed(float speed) {
		mSpeed = speed;
		if (mAudio != null) {
			mAudio.setSpeed(speed);
		}
		reset();
	}

	public boolean shouldDrawFrame() {
		return mDrawFrame;
	}

	public boolean shouldWriteAudio() {
		return mWriteAudio;
	}

	public void sleep(int ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
		}
	}

	public void uninit() {
	}

	public void updateLayout() {
	}
}
