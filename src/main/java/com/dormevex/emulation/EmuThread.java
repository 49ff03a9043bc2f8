/*
 * Runs a callback's emulateFrame in a loop on one worker thread, between onEmuThreadStart and
 * onEmuThreadExit, until stop raises mStop or a frame returns false. start creates at most one
 * worker, and stop waits for it before clearing the fields so that start can run again.
 */
package com.dormevex.emulation;

import java.util.concurrent.CountDownLatch;

public class EmuThread {

	public interface Callback {
		public void onEmuThreadStart();
		public boolean emulateFrame();
		public void onEmuThreadExit();
	}

	private Callback mCallback = null;
	private Thread mThread = null;
	private Runnable mRunnable = null;
	/**
	 * Volatile so the worker loop sees the value that stop writes from another thread.
	 */
	private volatile boolean mStop = false;
	private boolean mPause = false;
	private boolean mRequestPause = false;

	private CountDownLatch mThreadStateLatch = null;

	public EmuThread(Callback cb) {
		mCallback = cb;
	}


	private void emulation() {
		mCallback.onEmuThreadStart();
		while (!mStop) {
			if (!mCallback.emulateFrame()) {
				break;
			}
			Thread.yield();
		}
		mCallback.onEmuThreadExit();
	}


	public boolean isAlive() {
		return (mThread == null ? false : mThread.isAlive());
	}

	public boolean isPaused() {
		return mPause;
	}

	/**
	 * Stays true after the loop ends on its own, until stop clears mThread.
	 */
	public boolean isStarted() {
		return (mThread != null);
	}

	public void start() {
		if (mThread != null) {
			return;
		}
		if (mRunnable != null) {
			return;
		}
		mRunnable = new Runnable() {
			@Override
			public void run() {
				emulation();
			}
		};
		mThread = new Thread(mRunnable);
		mStop = false;
		mPause = false;
		mThread.start();
	}

	public void stop() {
		if (mThread == null) {
			return;
		}
		if (mRunnable == null) {
			return;
		}
		mStop = true;
		try {
			mThread.join();
		} catch (Exception e) {
			// The worker may still run, so the thread is kept and a later stop waits again.
			Thread.currentThread().interrupt();
			return;
		}
		mThread = null;
		mRunnable = null;
	}
}
