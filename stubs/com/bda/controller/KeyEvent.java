// Stand-in for the MOGA controller SDK (not on any registry): no controller is ever connected.
package com.bda.controller;

public abstract class KeyEvent {

	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;

	public abstract int getControllerId();

	public abstract int getKeyCode();

	public abstract int getAction();
}
