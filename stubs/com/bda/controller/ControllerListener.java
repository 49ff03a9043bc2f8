// Stand-in for the MOGA controller SDK (not on any registry): no controller is ever connected.
package com.bda.controller;

public interface ControllerListener {
	void onKeyEvent(KeyEvent event);

	void onMotionEvent(MotionEvent event);

	void onStateEvent(StateEvent event);
}
