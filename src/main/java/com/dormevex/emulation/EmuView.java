/*
 * The engine thread gets a buffer for the current bitmap size from getTexBuf, writes a frame into
 * it, then calls requestDrawFrame, which copies it into mFrameBuf and asks for a render. On the GL
 * thread, onDrawFrame uploads mFrameBuf into a power-of-two texture, draws it at mGameRect and
 * then draws the virtual pad on top. mFrameLock is held by the copy, by the upload and by
 * createScreenBitmap, so neither the draw nor a screenshot reads a frame that is half copied.
 * setInitialParams creates the virtual pad, and init, touches, the other pad calls and the GL
 * callbacks all use that pad.
 */
package com.dormevex.emulation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.activity.GameActivity;
import com.dormevex.engine.EmuEngine;
import com.dormevex.layout.EmuLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * The game screen. The engine draws RGB565 pixels into the texture buffer on the emulation
 * thread; requestDrawFrame copies a finished frame into the frame buffer, which the GLES 1.x
 * renderer draws into the layout's game rectangle (item 9) under the virtual pad, and which
 * createScreenBitmap copies for screenshots and state thumbnails.
 */
public class EmuView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * Target of HANDLER_NEED_UPDATE_SIZE; it stays null until setInitialParams runs, and
	 * onSizeChanged checks for that.
	 */
	private Handler mHandler = null;
	private EmuLayout mLayout = null;
	private EmuVirtualPad mVirtualPad = null;
	/**
	 * Game frame in view coordinates, with y growing downwards; updateLayout assigns a new copy
	 * instead of keeping the layout's own Rect.
	 */
	private Rect mGameRect = new Rect();

	/**
	 * Touched only by the emulation thread; mTexWidth and mTexHeight give the size in pixels that
	 * the buffer was allocated for.
	 */
	private ByteBuffer mTexBuf = null;
	private int mTexWidth = 0;
	private int mTexHeight = 0;

	/**
	 * Guards mFrameBuf, mFrameWidth and mFrameHeight, which the emulation thread, the GL thread
	 * and screenshot callers all share.
	 */
	private final Object mFrameLock = new Object();
	private ByteBuffer mFrameBuf = null;
	private int mFrameWidth = 0;
	private int mFrameHeight = 0;

	/**
	 * GL thread only; an id of 0 means the current context has no game texture, and the sizes are
	 * the power-of-two allocation, at least as large as the frame.
	 */
	private int mTextureId = 0;
	private int mTextureWidth = 0;
	private int mTextureHeight = 0;

	public EmuView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setRenderer(this);
		// The view is redrawn on requestRender, which requestDrawFrame calls once per finished
		// frame, and on the system's own redraw requests.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public static void setDefaultPreferences(Context context) {
	}

	public void setInitialParams(Context context, FrameLayout frame, Handler handler, EmuLayout layout) {
		mHandler = handler;
		mLayout = layout;
		mVirtualPad = new EmuVirtualPad(context, handler, frame, layout);
	}

	public void init(Context context) {
		mVirtualPad.init(context);
	}

	public void uninit() {
		mVirtualPad.uninit();
	}

	public void reset() {
		mVirtualPad.reset();
	}

	public void updateLayout() {
		mVirtualPad.updateLayout();
		// Call this after the layout itself has been updated, so that the copied game rect matches
		// the pad's items.
		mGameRect = new Rect(mLayout.getItemRect(EmuLayout.INDEX_GAME_FRAME));
	}

	//エミュレーションスレッドから呼ばれる
	public ByteBuffer getTexBuf() {
		int width = EmuEngine.getBitmapWidth(0);
		int height = EmuEngine.getBitmapHeight(0);

		if (mTexBuf == null || width != mTexWidth || height != mTexHeight) {
			// Two bytes per RGB565 pixel, so 240x160 gives 76800 bytes; with native byte order,
			// getShort reads each pixel in the machine's order.
			mTexBuf = ByteBuffer.allocateDirect(width * height * 2).order(ByteOrder.nativeOrder());
			mTexWidth = width;
			mTexHeight = height;

			// GameActivity compares the bitmap size with the layout's and lays out again if it
			// changed.
			mHandler.sendEmptyMessage(GameActivity.HANDLER_NEED_UPDATE_SIZE);
		}

		return mTexBuf;
	}

	//エミュレーションスレッドから呼ばれる
	public void requestDrawFrame() {
		// If getTexBuf has not yet been called, there is no frame to copy.
		if (mTexBuf == null) {
			return;
		}

		synchronized (mFrameLock) {
			// Reallocated on the first frame and whenever the bitmap size changes the byte count.
			if (mFrameBuf == null || mFrameBuf.capacity() != mTexBuf.capacity()) {
				mFrameBuf = ByteBuffer.allocateDirect(mTexBuf.capacity()).order(ByteOrder.nativeOrder());
			}
			// put copies from mTexBuf's position to its limit and moves both positions forward, so
			// both are set to 0 before the copy and again after it; glTexSubImage2D reads from the
			// buffer's position.
			mTexBuf.position(0);
			mFrameBuf.position(0);
			mFrameBuf.put(mTexBuf);
			mTexBuf.position(0);
			mFrameBuf.position(0);
			// The size is stored under the same lock as the pixels, so the renderer never pairs a
			// new size with old pixels.
			mFrameWidth = mTexWidth;
			mFrameHeight = mTexHeight;
		}

		requestRender();
	}

	public int getKeyState() {
		return mVirtualPad.getKeyState();
	}

	/**
	 * ARGB_8888 copy of the last finished frame, or null before the first one.
	 */
	public Bitmap createScreenBitmap() {
		synchronized (mFrameLock) {
			if (mFrameBuf == null) {
				return null;
			}

			int[] colors = new int[mFrameWidth * mFrameHeight];
			for (int i = 0; i < colors.length; i++) {
				int c = mFrameBuf.getShort(i * 2) & 0xFFFF;
				int r = (c >> 11) & 0x1F;
				int g = (c >> 5) & 0x3F;
				int b = c & 0x1F;
				// Each channel is widened to 8 bits by repeating its top bits in the low bits, so
				// full intensity becomes 255: red 31 gives 248|7 = 255, green 63 gives 252|3 =
				// 255, and 0 stays 0.
				colors[i] = 0xFF000000 | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
			}

			return Bitmap.createBitmap(colors, mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
		}
	}

	public View getMenuButton() {
		return mVirtualPad.getMenuButton();
	}

	public void setEnableToggleLR(boolean enable) {
		mVirtualPad.setEnableToggleLR(enable);
	}

	public void setPad2Enabled(boolean enable) {
		mVirtualPad.setPad2Enabled(enable);
	}

	public void setSpeed(float speed) {
		mVirtualPad.setSpeed(speed);
	}

	public void setTurbo(int state) {
		mVirtualPad.setTurbo(state);
	}

	public void setVPadEnabled(boolean enable) {
		mVirtualPad.setEnabled(enable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mVirtualPad.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// This can run during the first layout pass, before setInitialParams has set the handler.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(GameActivity.HANDLER_NEED_UPDATE_SIZE);
		}
	}

	//GLスレッド
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Bitmap textures are premultiplied.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// An RGB565 row is 2*width bytes, which need not be a multiple of the default 4 (width 241
		// gives 482), so rows are read back to back.
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 2);
		gl.glClearColor(0, 0, 0, 1);

		// A new context has no textures.
		mTextureId = 0;
		// The pad's textures belong to the lost context too, so they are created again here.
		mVirtualPad.initTex(gl);
	}

	//GLスレッド
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	//GLスレッド
	@Override
	public void onDrawFrame(GL10 gl) {
		// The clear colour is opaque black, so everything outside the game rect stays black.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		synchronized (mFrameLock) {
			if (mFrameBuf != null) {
				// GLES 1.x needs power-of-two textures; the frame fills the top-left corner.
				if (mTextureId == 0 || mTextureWidth < mFrameWidth || mTextureHeight < mFrameHeight) {
					// The array carries the old id, so that it can be deleted before a larger
					// texture is generated.
					int[] textures = new int[]{ mTextureId };
					if (mTextureId != 0) {
						gl.glDeleteTextures(1, textures, 0);
					}
					gl.glGenTextures(1, textures, 0);
					mTextureId = textures[0];
					// highestOneBit(2n-1) is the smallest power of two that is at least n: 240
					// gives 479 and then 256, 256 gives 511 and then 256, 160 gives 319 and then
					// 256.
					mTextureWidth = Integer.highestOneBit(mFrameWidth * 2 - 1);
					mTextureHeight = Integer.highestOneBit(mFrameHeight * 2 - 1);

					gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
					// Storage is allocated with no data; only the frame-sized corner is filled, by
					// glTexSubImage2D.
					gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, mTextureWidth, mTextureHeight, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, null);
					// Nearest filtering scales pixels without blending neighbours.
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
				}

				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
				gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, mFrameWidth, mFrameHeight, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, mFrameBuf);

				// The rows are stored top first, so the crop rectangle is flipped like the pad's.
				int[] crop = new int[]{ 0, mFrameHeight, mFrameWidth, -mFrameHeight };
				((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);

				// Rect y grows downwards and GL window y grows upwards, so the bottom edge is
				// converted: with a view height of 1000 and rect.bottom 600, the draw starts at y
				// 400.
				Rect rect = mGameRect;
				((GL11Ext)gl).glDrawTexiOES(rect.left, getHeight() - rect.bottom, 0, rect.width(), rect.height());
			}
		}

		// Drawn after the game so the pad lies on top; it is drawn even before the first frame
		// exists.
		mVirtualPad.drawTex(gl);
	}
}
