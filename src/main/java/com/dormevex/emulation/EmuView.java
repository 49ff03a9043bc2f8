// SKELETON (signatures only)
package com.dormevex.emulation;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.layout.EmuLayout;

import java.nio.ByteBuffer;

public class EmuView extends GLSurfaceView {
	public EmuView(Context context, AttributeSet attrs) { super(context, attrs); }
	public static void setDefaultPreferences(Context context) {}
	public void setInitialParams(Context context, FrameLayout frame, Handler handler, EmuLayout layout) {}
	public void init(Context context) {}
	public void uninit() {}
	public void reset() {}
	public void updateLayout() {}
	public ByteBuffer getTexBuf() { return null; }
	public void requestDrawFrame() {}
	public int getKeyState() { return 0; }
	public Bitmap createScreenBitmap() { return null; }
	public View getMenuButton() { return null; }
	public void setEnableToggleLR(boolean enable) {}
	public void setPad2Enabled(boolean enable) {}
	public void setSpeed(float speed) {}
	public void setTurbo(int state) {}
	public void setVPadEnabled(boolean enable) {}
}
