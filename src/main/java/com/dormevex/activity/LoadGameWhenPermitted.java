package com.dormevex.activity;

import android.os.Handler;

/**
 * Retries every 500 ms until storage is permitted, then launches the bundled game once.
 */
public class LoadGameWhenPermitted implements Runnable {

	final RomListActivity activity;
	
	public LoadGameWhenPermitted(RomListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// A screen that was left launches nothing and stops retrying.
		if (activity.isDestroyed()) {
			return;
		}
		if (activity.checkStoragePermission()) {
			activity.loadGame();
			return;
		}
		// The same runnable is posted again, so exactly one retry is pending at a time.
		Handler handler = new Handler();
		handler.postDelayed(this, 500);
	}

}
