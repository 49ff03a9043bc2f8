// Stand-in for the MOGA controller SDK (not on any registry): no controller is ever connected.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	public void init() {
	}

	/**
	 * No controller ever connects, so the listener is never called.
	 */
	public void setListener(ControllerListener listener, Handler handler) {
	}

	/**
	 * Every state reads 0: disconnected, no version.
	 */
	public int getState(int state) {
		return 0;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void exit() {
	}
}
