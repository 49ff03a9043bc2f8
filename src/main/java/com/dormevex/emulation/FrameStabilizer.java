// SKELETON (signatures only)
package com.dormevex.emulation;

import android.content.Context;
import android.widget.FrameLayout;

public class FrameStabilizer {
	public FrameStabilizer(Context context, FrameLayout frame) {}
	public static void setDefaultPreferences(Context context) {}
	public void init(Context context, EmuAudio audio) {}
	public void uninit() {}
	public void reset() {}
	public void updateLayout() {}
	public boolean shouldDrawFrame() { return true; }
	public boolean shouldWriteAudio() { return true; }
	public void setmEmulationTime(long nanos) {}
	public void sleep(int ms) {}
	public void notifyStartFrame() {}
	public void notifyEndFrame(int flags) {}
	public float getSpeed() { return 1.0f; }
	public void setSpeed(float speed) {}
}
