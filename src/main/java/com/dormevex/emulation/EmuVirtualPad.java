/*
 * Draws an on-screen game pad with OpenGL ES draw-texture calls and turns touches on it into a key
 * bitmask for the emulator, plus a menu button that is a separate Android view drawn with Canvas.
 * Touch events only record finger positions, and fire the quick save, quick load and fast-forward
 * buttons at once. Later, getKeyState resolves the recorded points against each control's
 * rectangle, applies the L/R toggle and turbo pulsing, and vibrates on changes. The two paths
 * share the point list under a lock on mPoint, and mCurrentKeyState also picks which pressed
 * images drawTex shows. Controls have no position until updateLayout gives them rectangles, and no
 * image until initTex runs with a live GL context.
 */
package com.dormevex.emulation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.layout.EmuLayout;
import com.dormevex.utils.PreferencesMan;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class EmuVirtualPad{
	/**
	 * Message ids sent through mHandler by the function buttons; FuncButton.setDestRect also
	 * switches on them to choose which layout flag shows the button.
	 */
	public static final int HANDLER_ID_QUICKSAVE    = 101;
    public static final int HANDLER_ID_QUICKLOAD    = 102;
    public static final int HANDLER_ID_FASTFORWARD  = 103;

    /**
     * Preference keys are string resource ids, passed to PreferencesMan as ints.
     */
    public static final int PREF_VPAD_VIBRATE   = R.string.pref_key_vpad_vibrate_length;
    public static final int PREF_VPAD_DPAD_DIAGONALS_SIZE   = R.string.pref_key_vpad_dpad_diagonals_size;
    
    /**
     * Stored values of the diagonal-size preference. setDestRect maps each one to how far the
     * dpad's corner cells are shrunk, and NONE also makes getKeyState return only straight
     * directions.
     */
    private static final int DPAD_DIAGONALS_SIZE_NONE   = -10000;
    private static final int DPAD_DIAGONALS_SIZE_SMALL  = -1;
    private static final int DPAD_DIAGONALS_SIZE_NORMAL = 0;
    private static final int DPAD_DIAGONALS_SIZE_LARGE  = 1;
	
	private Handler			mHandler;
	/**
	 * Bitmask of keys held as of the last decideKeyState; drawTex reads it to pick pressed images.
	 */
	private int				mCurrentKeyState = 0;
	/**
	 * Stays null when the device has no vibrator, which turns every vibrate call into a no-op.
	 */
	private Vibrator		mVibrator = null;
	
	/**
	 * Mask of keys set to turbo by setTurbo; mTurboFlag flips on each getKeyState call to pulse
	 * them.
	 */
	private int 			mTurboKeyState = 0;
	private boolean 		mTurboFlag = false;
	/**
	 * Selects each control's second key code, which for every control built here is the first
	 * shifted left by twelve bits.
	 */
	private boolean			mPad2Enabled = false;
	
	/**
	 * Emulation speed from setSpeed; FastForwardButton shows its second image whenever this is not
	 * exactly 1.0.
	 */
	private float	        mSpeed = 1.0f;
	private boolean	        mEnable = true;
	private int		        mVibMs = DEF_VPAD_VIBRATE;
	private boolean         mAnimation = true;
	private int             mDpadDiagonalsSize = DPAD_DIAGONALS_SIZE_NORMAL;

	private static final int	DEF_VPAD_VIBRATE = 25;
	private static final int	DEF_VPAD_DPAD_DIAGONALS_SIZE = DPAD_DIAGONALS_SIZE_NORMAL;
	
	private FrameLayout     mParentFrame;
	
	/**
	 * When set, L and R latch on with one tap and release on the next, instead of acting only
	 * while held.
	 */
	private boolean			mToggleLR = false;
	
	private MenuButton		mMenuButton;
	private Dpad			mDpad;
	private Button			mButtonA;
	private Button			mButtonB;
	private Button			mButtonAB;
	private Button			mButtonStart;
	private Button			mButtonSelect;
	private ToggleButton	mButtonL;
	private ToggleButton	mButtonR;
	private Button			mButtonX;
	private Button			mButtonY;
	private Button			mButtonYB;
	private FuncButton		mButtonSave;
	private FuncButton		mButtonLoad;
	private FuncButton		mButtonFastForward;

	private EmuLayout		mLayout = null;
	
	/**
	 * Shared empty rectangle that hides a control; many fields point at it, so the code only
	 * assigns it and never edits it in place.
	 */
	private final Rect mRectEmpty = new Rect( 0, 0, 0, 0 );

	/**
	 * Finger positions from the latest touch event, up to ten, of which mPointCount are valid; the
	 * lock on this array guards both.
	 */
	private Point mPoint[] = new Point[10];
	private int   mPointCount = 0;
	
	/**
	 * Touch area drawn as one texture, with a released image (mResId1) and a pressed image
	 * (mResId2); a resource id of 0 gives no texture, so the control is an invisible hit area.
	 */
	class Button {
		protected Context	mContext;
		protected int		mKeyCode1;
		protected int		mKeyCode2;
		protected int		mResId1;
		protected int		mResId2;
		protected Rect		mRectSrc = null;
		protected Rect		mRectDst = null;
		protected int		mTextureId1 = 0;
		protected int		mTextureId2 = 0;
		
		public Button( Context context, int resIdNormal, int resIdPress, int keyCode1, int keyCode2 ){
			mContext	= context;
			mResId1		= resIdNormal;
			mResId2		= resIdPress;
			mKeyCode1	= keyCode1;
			mKeyCode2	= keyCode2;
			
			// Calls the overridable setDestRect, so a subclass runs its version before its own
			// fields are initialised; the outer class must have mLayout set before any control is
			// built.
			setDestRect(mRectEmpty);
		}
		
		/**
		 * Returns the bitmap scaled up to power-of-two sides for the texture, or null for id 0 or
		 * a failed decode; inScaled off keeps the resource at its stored pixel size instead of
		 * applying density scaling.
		 */
		private Bitmap loadBitmapForGL( int resId ){
			if ( resId == 0 ){
				return null;
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			final Bitmap bitmapOrg = BitmapFactory.decodeResource( mContext.getResources(), resId, opts );
			if ( bitmapOrg == null ){
				return null;
			}
			
			final Bitmap bitmap = Bitmap.createScaledBitmap( bitmapOrg, getSizeForTex( bitmapOrg.getWidth() ), getSizeForTex( bitmapOrg.getHeight() ), true );
			// At the same size the scaled bitmap is the source itself, which must stay.
			if ( bitmap != bitmapOrg ){
				bitmapOrg.recycle();
			}
			
			return bitmap;
		}
		
		/**
		 * Uploads the bitmap as a new texture and returns its name; the caller keeps it and
		 * deletes it in uninitTex.
		 */
		private int loadTexture( GL10 gl, final Bitmap bitmap ){
			// テクスチャを作成
			int	textures[] = new int[1];
			gl.glGenTextures( 1, textures, 0 );

			// テクスチャとビットマップを関連づける
			gl.glBindTexture( GL10.GL_TEXTURE_2D, textures[0] );
			GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bitmap, 0 );

			// テクスチャに切り取り領域を与える
		    int[] ext = new int[4];
		    // The crop starts at the bottom row with a negative height so glDrawTexiOES, which
		    // works bottom-up, shows the image upright; a 128x64 bitmap gives {0, 64, 128, -64}.
		    ext[0] = 0;
		    ext[1] = bitmap.getHeight();
		    ext[2] = bitmap.getWidth();
		    ext[3] = -bitmap.getHeight();
			((GL11)gl).glTexParameteriv( GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, ext, 0 );

			// テクスチャパラメータを設定
			gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
			gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
			gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
			gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
			gl.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE );
			
			return textures[0];
		}
		
		/**
		 * Draws the pressed image only while animation is on and this button's active key code is
		 * set in mCurrentKeyState; otherwise it draws the released image.
		 */
		public void drawTex( GL10 gl ){
			if ( mRectDst == null  ||  mRectDst.isEmpty() ){
				return;
			}
			
			int textureId = mTextureId1;
			if ( mAnimation ){
				if ( ( ( mPad2Enabled ? mKeyCode2 : mKeyCode1 ) & mCurrentKeyState ) != 0 ){
					textureId = mTextureId2;
				}
			}
			if ( textureId == 0 ){
				return;
			}
			
			// View rectangles use a top-left origin and GL window coordinates a bottom-left one,
			// so y becomes frame height minus top minus height: a 100-high button at top 600 in an
			// 800-high frame is drawn at y 100.
			gl.glBindTexture( GL10.GL_TEXTURE_2D, textureId );
			((GL11Ext)gl).glDrawTexiOES( mRectDst.left, mParentFrame.getHeight() - mRectDst.top - mRectDst.height(), 0, mRectDst.width(), mRectDst.height() );
		}
		
		/**
		 * Returns this button's active key code if the point lies inside its rectangle, else 0; an
		 * empty rectangle contains no point.
		 */
		public int getKeyState( int x, int y ){
			if ( mRectDst == null ){
				return 0;
			}
			
			if ( mRectDst.contains( x, y ) ){
				return ( mPad2Enabled ? mKeyCode2 : mKeyCode1 );
			}

			return 0;
		}

		/**
		 * Smallest power of two at least as large as length, never below 2: 100 gives 128, 128
		 * stays 128, 1 gives 2.
		 */
		protected int getSizeForTex( int length ){
			int size;
			
			size = 2;
			while ( length > size ){
				size *= 2;
			}
			
			return size;
		}
		
		public void init( final Context context ){
		}
		
		/**
		 * Needs a current GL context; the source rectangle is taken from the released image after
		 * scaling, so it covers the whole texture.
		 */
		public void initTex( final GL10 gl ){
			Bitmap bitmap;
			
			bitmap = loadBitmapForGL( mResId1 );
			if ( bitmap != null ){
				mRectSrc = new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
				mTextureId1 = loadTexture( gl, bitmap );
				bitmap.recycle();
			}

			bitmap = loadBitmapForGL( mResId2 );
			if ( bitmap != null ){
				mTextureId2 = loadTexture( gl, bitmap );
				bitmap.recycle();
			}
		}
		
		/**
		 * Hides the button with the empty rectangle when the pad is switched off or the layout
		 * disables it; a later setEnabled takes effect only at the next updateLayout.
		 */
		public void setDestRect( Rect rect ){
			if ( ! mEnable  ||  ! mLayout.isVpadEnabled() ){
				updateRect(mRectEmpty);
			}
			else{
				updateRect(rect);
			}
		}
		
		public void uninit(){
		}
		
		/**
		 * Zeroes each id after deletion, so a second call deletes nothing again.
		 */
		public void uninitTex( final GL10 gl ){
			if ( mTextureId1 != 0 ){
				gl.glDeleteTextures( 1, new int[]{mTextureId1}, 0 );
				mTextureId1 = 0;
			}
			if ( mTextureId2 != 0 ){
				gl.glDeleteTextures( 1, new int[]{mTextureId2}, 0 );
				mTextureId2 = 0;
			}
		}
		
		public void updateRect( Rect rect ){
			// A null rectangle from the layout becomes the empty one, so later code can rely on
			// isEmpty.
			mRectDst = ( rect != null ) ? rect : mRectEmpty;
			return;
		}
	}
	
	/**
	 * Splits its rectangle into a three-by-three grid for touch and into four arms for drawing, so
	 * each arm can show its own pressed image.
	 */
	class Dpad extends Button {
		private static final int DRAW_PART_LEFT		= 0;
		private static final int DRAW_PART_RIGHT	= 1;
		private static final int DRAW_PART_UP		= 2;
		private static final int DRAW_PART_DOWN		= 3;
		
		protected Rect		mRectTempSrc	= mRectEmpty;
		protected Rect		mRectTempDst	= mRectEmpty;
		
		/**
		 * Nine touch cells in row order (top-left 0, centre 4, bottom-right 8) and four draw arms,
		 * both rebuilt by setDestRect; mRectSrcPart is rebuilt by initTex.
		 */
		private Rect mRectDstPart[] = null;
		private Rect mRectSrcPart[] = null;
		private Rect mDrawDstPart[] = null;
		
		/**
		 * Key code per grid cell, with 0x10 up, 0x20 down, 0x40 left and 0x80 right as drawTex
		 * reads them: cell 0 is up plus left (0x50) and the centre cell is 0. The NO_DIAG tables
		 * clear the corners.
		 */
		private final int   KEY_CODES_PAD1[]			= { 0x50, 0x10, 0x90, 0x40, 0x00, 0x80, 0x60, 0x20, 0xA0 };
		private final int   KEY_CODES_PAD1_NO_DIAG[]	= { 0x00, 0x10, 0x00, 0x40, 0x00, 0x80, 0x00, 0x20, 0x00 };
		private final int   KEY_CODES_PAD2[]			= { 0x50000, 0x10000, 0x90000, 0x40000, 0x00, 0x80000, 0x60000, 0x20000, 0xA0000 };
		private final int   KEY_CODES_PAD2_NO_DIAG[]	= { 0x00, 0x10000, 0x00, 0x40000, 0x00, 0x80000, 0x00, 0x20000, 0x00 };
		
		public Dpad( Context context ){
			super( context, R.drawable.game_dpad, R.drawable.game_dpad2, 0, 0 );
		}
		
		/**
		 * Draws one arm by cropping the texture to rectSrc, flipped vertically like the full-image
		 * crop, and placing it at rectDst in bottom-up GL coordinates.
		 */
		private void drawTexPart( GL10 gl, int textureId, Rect rectSrc, Rect rectDst ){
			if ( textureId == 0 ){
				return;
			}
			
			gl.glBindTexture( GL10.GL_TEXTURE_2D, textureId );
			
			int[] ext = new int[4];
			ext[0] = rectSrc.left;
			ext[1] = rectSrc.bottom;
			ext[2] = rectSrc.width();
			ext[3] = - rectSrc.height();
			((GL11)gl).glTexParameteriv( GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, ext, 0 );

			GLES11Ext.glDrawTexiOES( rectDst.left, mParentFrame.getHeight() - rectDst.top - rectDst.height(), 0, rectDst.width(), rectDst.height() );
		}

		@Override
		public void drawTex( GL10 gl ){
			if ( mRectSrc == null  ||  mRectSrc.isEmpty() ){
				return;
			}
			if ( mRectDst == null  ||  mRectDst.isEmpty() ){
				return;
			}
			
			// With animation, each arm picks the pressed or released texture from its own
			// direction bit, so holding up-left lights both of those arms; both textures must
			// exist.
			if ( mAnimation ){
				if ( mTextureId1 == 0  ||  mTextureId2 == 0 ){
					return;
				}
			
				drawTexPart( gl, (((mPad2Enabled?0x40000:0x40) & mCurrentKeyState)==0) ? mTextureId1 : mTextureId2, mRectSrcPart[DRAW_PART_LEFT], mDrawDstPart[DRAW_PART_LEFT] );
				drawTexPart( gl, (((mPad2Enabled?0x80000:0x80) & mCurrentKeyState)==0) ? mTextureId1 : mTextureId2, mRectSrcPart[DRAW_PART_RIGHT], mDrawDstPart[DRAW_PART_RIGHT] );
				drawTexPart( gl, (((mPad2Enabled?0x10000:0x10) & mCurrentKeyState)==0) ? mTextureId1 : mTextureId2, mRectSrcPart[DRAW_PART_UP], mDrawDstPart[DRAW_PART_UP] );
				drawTexPart( gl, (((mPad2Enabled?0x20000:0x20) & mCurrentKeyState)==0) ? mTextureId1 : mTextureId2, mRectSrcPart[DRAW_PART_DOWN], mDrawDstPart[DRAW_PART_DOWN] );
			}
			else{
				if ( mTextureId1 == 0 ){
					return;
				}
				// Without animation, the whole released image is drawn in one call.
				gl.glBindTexture( GL10.GL_TEXTURE_2D, mTextureId1 );
				
				int[] ext = new int[4];
				ext[0] = mRectSrc.left;
				ext[1] = mRectSrc.bottom;
				ext[2] = mRectSrc.width();
				ext[3] = - mRectSrc.height();
				((GL11)gl).glTexParameteriv( GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, ext, 0 );

				GLES11Ext.glDrawTexiOES( mRectDst.left, mParentFrame.getHeight() - mRectDst.top - mRectDst.height(), 0, mRectDst.width(), mRectDst.height() );
			}
		}
		
		/**
		 * Returns the code of the first grid cell containing the point. Cells do not overlap, but
		 * shrunk corners leave gaps and width/3 rounding can leave the right or bottom edge
		 * uncovered; a point in either gets 0.
		 */
		@Override
		public int getKeyState( int x, int y ){
			if ( mRectDst == null ){
				return 0;
			}
			if ( mRectDst.isEmpty() ){
				return 0;
			}
			
			for( int i = 0; i < mRectDstPart.length; i ++ ){
				if ( mRectDstPart[i].contains( x, y ) ){
					if ( mDpadDiagonalsSize == DPAD_DIAGONALS_SIZE_NONE ){
						return mPad2Enabled ? KEY_CODES_PAD2_NO_DIAG[i] : KEY_CODES_PAD1_NO_DIAG[i];
					}
					else{
						return mPad2Enabled ? KEY_CODES_PAD2[i] : KEY_CODES_PAD1[i];
					}
				}
			}
			
			return 0;
		}
		
		/**
		 * Splits the source image into the same four arms as the draw rectangles; a 128-wide
		 * texture gives 42-pixel thirds.
		 */
		@Override
		public void initTex( final GL10 gl ){
			super.initTex( gl );
			
			if ( mRectSrcPart == null ){
				mRectSrcPart = new Rect[4];
			}
			
			if ( mRectSrc == null  ||  mRectSrc.isEmpty() ){
				for( int i = 0; i < mRectSrcPart.length; i ++ ){
					mRectSrcPart[i] = mRectEmpty;
				}
			}
			else{
				int w = mRectSrc.width()/3;
				int h = mRectSrc.height()/3;
				
				mRectSrcPart[DRAW_PART_LEFT]	= new Rect( mRectSrc.left,			mRectSrc.top + h,		mRectSrc.left + w,			mRectSrc.bottom - h );
				mRectSrcPart[DRAW_PART_RIGHT]	= new Rect( mRectSrc.right - w,		mRectSrc.top + h,		mRectSrc.right,				mRectSrc.bottom - h );
				mRectSrcPart[DRAW_PART_UP]		= new Rect( mRectSrc.left + w,		mRectSrc.top,			mRectSrc.right - w,			mRectSrc.top + h );
				mRectSrcPart[DRAW_PART_DOWN]	= new Rect( mRectSrc.left + w,		mRectSrc.bottom - h,	mRectSrc.right - w,			mRectSrc.bottom );
			}
		}
		
		/**
		 * Also runs from the Button constructor, before this class's field initialisers; those
		 * then reset the part arrays to null, so the arrays hold real parts only after a later
		 * call such as the one in updateLayout.
		 */
		@Override
		public void setDestRect( Rect rect ){
			super.setDestRect( rect );
			
			if ( mRectDstPart == null ){
				mRectDstPart = new Rect[9];
			}
			if ( mDrawDstPart == null ){
				mDrawDstPart = new Rect[4];
			}

			if ( mRectDst == null  ||  mRectDst.isEmpty() ){
				for( int i = 0; i < mRectDstPart.length; i ++ ){
					mRectDstPart[i] = mRectEmpty;
				}
			}
			else{
				int w = mRectDst.width()/3;
				int h = mRectDst.height()/3;
				int idx = 0;
				
				for( int i = 0; i < 3; i ++ ){
					for( int j = 0; j < 3; ){
						// j advances inside the argument list; Java evaluates arguments left to
						// right, so left uses the old j and right the new one, and each cell spans
						// exactly one third.
						mRectDstPart[idx] = new Rect( mRectDst.left + w*j, mRectDst.top + h*i, mRectDst.left + w*(++j), mRectDst.top + h*(i+1) );
						idx ++;
					}
				}

				// shrink the diagonal corners by this amount
				switch(mDpadDiagonalsSize){
				// NONE keeps w and h at a full cell, so the corners below shrink to nothing and
				// take no touches. SMALL cuts a third of a cell, LARGE cuts nothing, and the
				// default (NORMAL or any other value) cuts a fifth. For a 300-pixel dpad, NORMAL
				// leaves each corner 80 by 80, with a 20-pixel dead strip before the neighbouring
				// arms.
				case DPAD_DIAGONALS_SIZE_NONE:
					break;
				case DPAD_DIAGONALS_SIZE_SMALL:
					w = w/3;
					h = h/3;
					break;
				case DPAD_DIAGONALS_SIZE_LARGE:
					w = 0;
					h = 0;
					break;
				default:
					w = w/5;
					h = h/5;
					break;
				}

				// Each corner is trimmed on the two sides that face the middle row and column.
				mRectDstPart[0].right -= w; mRectDstPart[0].bottom -= h;
				mRectDstPart[2].left  += w; mRectDstPart[2].bottom -= h;
				mRectDstPart[6].right -= w; mRectDstPart[6].top    += h;
				mRectDstPart[8].left  += w; mRectDstPart[8].top    += h;
			}
			
			if ( mRectDst == null  ||  mRectDst.isEmpty() ){
				for( int i = 0; i < mDrawDstPart.length; i ++ ){
					mDrawDstPart[i] = mRectEmpty;
				}
			}
			else{
				// The draw arms use the same thirds as the touch grid, whatever the diagonal
				// setting.
				int w = mRectDst.width()/3;
				int h = mRectDst.height()/3;
				
				mDrawDstPart[DRAW_PART_LEFT]	= new Rect( mRectDst.left,			mRectDst.top + h,		mRectDst.left + w,			mRectDst.bottom - h );
				mDrawDstPart[DRAW_PART_RIGHT]	= new Rect( mRectDst.right - w,		mRectDst.top + h,		mRectDst.right,				mRectDst.bottom - h );
				mDrawDstPart[DRAW_PART_UP]		= new Rect( mRectDst.left + w,		mRectDst.top,			mRectDst.right - w,			mRectDst.top + h );
				mDrawDstPart[DRAW_PART_DOWN]	= new Rect( mRectDst.left + w,		mRectDst.bottom - h,	mRectDst.right - w,			mRectDst.bottom );
			}
		}
	}
	
	/**
	 * A real Android view, drawn with Canvas rather than GL, that shows the menu image and asks
	 * the handler to open the menu when released.
	 */
	class MenuButton extends View {
		protected Bitmap	mBitmap = null;
		protected Bitmap	mBitmap2 = null;
		protected Rect		mRectSrc = null;
		protected Rect		mRectDst = null;
		protected Rect		mDrawDst = null;
		
		private boolean		mPush = false;
		private Paint		mPaint = new Paint();
		
		MenuButton( Context context ){
			super( context );
			
			mPaint.setAntiAlias( true );
		}
		
		/**
		 * Must run before the view can draw; the pressed image in mBitmap2 is drawn through the
		 * same source rectangle, measured from the normal image.
		 */
		public void init( Context context ){
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			Resources res = context.getResources();
			mBitmap = BitmapFactory.decodeResource( res, R.drawable.game_menu, opts );
			mBitmap2 = BitmapFactory.decodeResource( res, R.drawable.game_menu2, opts );
			mRectSrc = new Rect( 0, 0, mBitmap.getWidth(), mBitmap.getHeight() );
		}
		
		@Override
		protected void onDraw( Canvas canvas){
			if ( mBitmap == null || mBitmap2 == null ){
				return;
			}
			if ( mRectSrc == null  ||  mDrawDst == null ){
				return;
			}
			if ( mRectSrc.isEmpty()  ||  mDrawDst.isEmpty() ){
				return;
			}
			
			// The pressed image shows only between touch down and up, and only while animation is
			// on.
			if ( mAnimation ){
				canvas.drawBitmap( ( mPush ? mBitmap2 : mBitmap ), mRectSrc, mDrawDst, mPaint );
			}
			else{
				canvas.drawBitmap( mBitmap, mRectSrc, mDrawDst, mPaint );
			}
		}
		
		/**
		 * タッチイベント ハンドラ
		 * 
		 * @param e      MotionEvent
		 * @return       メニューボタンが押されたり、離された場合はtrue、
		 *               それ以外のイベントの場合はfalse
		 */
		@Override
		public boolean onTouchEvent( MotionEvent e ){
		    int action = e.getAction();
			
			switch (action){
			case MotionEvent.ACTION_DOWN:
				vibrate( mVibMs );
				mPush = true;
				invalidate();
				return true;

			case MotionEvent.ACTION_UP:
				// The menu opens on release, not on press, using the message id from EmuKeyPad.
				mHandler.sendEmptyMessage( EmuKeyPad.HANDLER_ID_SHOWMENU );
				mPush = false;
				invalidate();
				return true;
				
			default:
				break;
			}
			
			return false;
		}
		
		/**
		 * Re-adds the view so the new layout params take effect, placing it by margins at the
		 * rectangle's top-left in the frame; mDrawDst is in the view's own coordinates. A null
		 * rectangle gives a 0x0 view. Unlike the GL buttons, this ignores setEnabled and the
		 * layout's pad switch.
		 */
		public void setDestRect( Rect rect ){
			mParentFrame.removeView( this );

			FrameLayout.LayoutParams params;
			if ( rect == null ){
				mRectDst = mRectEmpty;
				mDrawDst = mRectEmpty;
				params = new FrameLayout.LayoutParams( 0, 0 );
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.leftMargin = 0;
				params.topMargin = 0;
			}
			else{
				mRectDst = rect;
				mDrawDst = new Rect( 0, 0, rect.width(), rect.height() );
				params = new FrameLayout.LayoutParams( rect.width(), rect.height() );
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.leftMargin = rect.left;
				params.topMargin = rect.top;
			}

			mParentFrame.addView( this, params );
		}
		
		/**
		 * After this the view draws nothing until init runs again, since onDraw checks for null
		 * bitmaps.
		 */
		public void uninit(){
			if ( mBitmap != null ){
				mBitmap.recycle();
				mBitmap = null;
			}
			if ( mBitmap2 != null ){
				mBitmap2.recycle();
				mBitmap2 = null;
			}
		}
	}
	
	/**
	 * Touches on L or R are only recorded by isPushed during the point scan; getKeyState then
	 * turns them into a key code once per scan.
	 */
	class ToggleButton extends Button {
		/**
		 * mLastPushed is whether the previous scan saw a touch, used for edge detection; mKeyState
		 * is the latched code in toggle mode.
		 */
		boolean mLastPushed    = false;
		boolean mCurrentPushed = false;
		
		int mKeyState = 0;
		
		public ToggleButton( Context context, int resIdNormal, int resIdPress, int keyCode1, int keyCode2 ){
			super( context, resIdNormal, resIdPress, keyCode1, keyCode2 );
		}

		/**
		 * Must be called once per decideKeyState pass, after the isPushed calls, because it clears
		 * mCurrentPushed. In toggle mode only a new press flips the latch: pushes over scans of
		 * no, yes, yes, no, yes turn the key on at the second scan, keep it on through the fourth,
		 * and turn it off at the fifth.
		 */
		public int getKeyState(){
			if ( mToggleLR ){
				if ( mCurrentPushed ){
					if ( ! mLastPushed ){
						if ( mKeyState == 0 ){
							mKeyState = ( mPad2Enabled ? mKeyCode2 : mKeyCode1 );
						}
						else{
							mKeyState = 0;
						}
					}
				}
				
				mLastPushed = mCurrentPushed;
				
				mCurrentPushed = false;
				
				return mKeyState;
			}
			else{
				// Held mode: the key is set only in scans where a point lies on the button.
				int keyState = ( mCurrentPushed ? ( mPad2Enabled ? mKeyCode2 : mKeyCode1 ) : 0 );
				
				mCurrentPushed = false;
				
				return keyState;
			}
		}
		
		@Override
		public void init( final Context context ){
			super.init( context );
			
			mLastPushed		= false;
			mCurrentPushed	= false;
			mKeyState		= 0;
		}

		/**
		 * Marks a press without clearing earlier ones, so several points on the button count as
		 * one press.
		 */
		public boolean isPushed( int x, int y ){
			if ( mRectDst == null ){
				return false;
			}
			
			boolean isPushed = mRectDst.contains( x, y );
			if ( isPushed ){
				mCurrentPushed = true;
			}
			
			return isPushed;
		}
		
		/**
		 * A new rectangle drops any latch, so a latched L or R is released on relayout.
		 */
		@Override
		public void setDestRect( Rect rect ){
			super.setDestRect( rect );

			mLastPushed  = false;
			mCurrentPushed = false;
			mKeyState = 0;
		}
	}
	
	/**
	 * Fires a handler message the moment a finger lands on it, instead of adding to the polled key
	 * mask.
	 */
	class FuncButton extends Button {
		protected int		mHandlerId;

		public FuncButton( Context context, int resIdNormal, int resIdPress, int handlerId ){
			super( context, resIdNormal, resIdPress, 0, 0 );
			
			mHandlerId		= handlerId;
		}
		
		/**
		 * Returns true only for a down on the rectangle, which tells the caller not to keep that
		 * point; a move across the rectangle returns false, so that point still reaches the key
		 * scan.
		 */
		public boolean onTouchEvent( int action, int pointerId, int x, int y ){
			if ( mRectDst == null ){
				return false;
			}
			
			if ( ! mRectDst.contains( x, y ) ){
				return false;
			}
			
			switch ( action ){
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				mHandler.sendEmptyMessage( mHandlerId );
				vibrate( mVibMs );
				return true;

			default:
				break;
			}

			return false;
		}

		/**
		 * Shows the button only when the layout enables its function, without checking setEnabled.
		 * The Button constructor calls this while mHandlerId is still 0, so no case matches and
		 * mRectDst stays null until updateLayout; each reader checks for null.
		 */
		@Override
		public void setDestRect( Rect rect ){
			switch ( mHandlerId ){
			case HANDLER_ID_QUICKSAVE:
				updateRect( mLayout.isQuickSaveEnabled() ? rect : mRectEmpty );
				break;
			case HANDLER_ID_QUICKLOAD:
				updateRect( mLayout.isQuickLoadEnabled() ? rect : mRectEmpty );
				break;
			case HANDLER_ID_FASTFORWARD:
				updateRect( mLayout.isFastForwardEnabled() ? rect : mRectEmpty );
				break;
			}
		}
	}
	
	/**
	 * Shows the second image while the speed from setSpeed differs from 1.0, instead of while a
	 * key is held.
	 */
	class FastForwardButton extends FuncButton {
		public FastForwardButton( Context context, int resIdNormal, int resIdPress, int handlerId ){
			super( context, resIdNormal, resIdPress, handlerId );
		}
		
		@Override
		public void drawTex( GL10 gl ){
			if ( mRectDst == null  ||  mRectDst.isEmpty() ){
				return;
			}
			
			int textureId = ( mSpeed == 1.0f ) ? mTextureId1 : mTextureId2;
			if ( textureId == 0 ){
				return;
			}
			
			gl.glBindTexture( GL10.GL_TEXTURE_2D, textureId );
			((GL11Ext)gl).glDrawTexiOES( mRectDst.left, mParentFrame.getHeight() - mRectDst.top - mRectDst.height(), 0, mRectDst.width(), mRectDst.height() );
		}
	}
	
	/**
	 * mLayout is assigned before the controls are built, because each control's constructor reads
	 * it. L and R exist only if the layout enables them, and X, Y and YB only with XY enabled; the
	 * rest of the class checks these for null.
	 */
	public EmuVirtualPad( Context context, Handler handler, FrameLayout parent, EmuLayout layout ){
		mHandler		= handler;
		mParentFrame    = parent;
		mLayout         = layout;

		mMenuButton			= new MenuButton( context );
		mDpad				= new Dpad( context );
		// Each control gets a pad-1 and a pad-2 key code, the second being the first shifted left
		// twelve bits (0x01 becomes 0x1000). AB and YB have no images and carry combined codes:
		// 0x03 is A plus B, and 0x0802 is Y plus B.
		mButtonA			= new Button( context, R.drawable.game_a_button, R.drawable.game_a_button2, 0x01, 0x1000 );
		mButtonB			= new Button( context, R.drawable.game_b_button, R.drawable.game_b_button2, 0x02, 0x2000 );
		mButtonAB			= new Button( context, 0, 0, 0x03, 0x3000 );
		mButtonStart		= new Button( context, R.drawable.game_start, R.drawable.game_start2, 0x08, 0x8000 );
		mButtonSelect		= new Button( context, R.drawable.game_select, R.drawable.game_select2, 0x04, 0x4000 );
		
		if ( mLayout.isLREnabled() ){
			mButtonL		= new ToggleButton( context, R.drawable.game_l_button, R.drawable.game_l_button2, 0x0100, 0x100000 );
			mButtonR		= new ToggleButton( context, R.drawable.game_r_button, R.drawable.game_r_button2, 0x0200, 0x200000 );
		}
		if ( mLayout.isXYEnabled() ){
			mButtonX		= new Button( context, R.drawable.game_x_button, R.drawable.game_x_button2, 0x0400, 0x400000 );
			mButtonY		= new Button( context, R.drawable.game_y_button, R.drawable.game_y_button2, 0x0800, 0x800000 );
			mButtonYB		= new Button( context, 0, 0, 0x0802, 0x802000 );
		}
		mButtonSave			= new FuncButton( context, R.drawable.game_save_button, 0, HANDLER_ID_QUICKSAVE );
		mButtonLoad			= new FuncButton( context, R.drawable.game_load_button, 0, HANDLER_ID_QUICKLOAD );
		mButtonFastForward	= new FastForwardButton( context, R.drawable.game_ff_button, R.drawable.game_ff_button2, HANDLER_ID_FASTFORWARD );

		mVibrator = (Vibrator)context.getSystemService( Context.VIBRATOR_SERVICE );
		if ( mVibrator != null ){
			if ( ! mVibrator.hasVibrator() ){
				mVibrator = null;
			}
		}

		// Point objects are made once and reused through set, so touch handling allocates none.
		for( int i = 0; i < mPoint.length; i ++ ){
			mPoint[i] = new Point();
		}
		mPointCount = 0;
		
		return;
	}

	/**
	 * Rebuilds mCurrentKeyState from the collected points. Each point goes to the first control
	 * that claims it, in the order dpad, A, B, X, Y, Start, Select, L, R, AB, YB, so a point where
	 * the AB area overlaps A presses A only. L and R are read once after the loop, so their
	 * latches and edges advance once per pass.
	 */
	private void decideKeyState(){
		int oldState = mCurrentKeyState;

		mCurrentKeyState = 0;
		
		synchronized( mPoint ){
			for( int i = 0; i < mPointCount; i ++ ){
				final int x = mPoint[i].x;
				final int y = mPoint[i].y;

				int state;

				state = mDpad.getKeyState( x, y );
				if ( state != 0 ){
					mCurrentKeyState |= state;
					continue;
				}

				state = mButtonA.getKeyState( x, y );
				if ( state != 0 ){
					mCurrentKeyState |= state;
					continue;
				}

				state = mButtonB.getKeyState( x, y );
				if ( state != 0 ){
					mCurrentKeyState |= state;
					continue;
				}

				if ( mButtonX != null ){
					state = mButtonX.getKeyState( x, y );
					if ( state != 0 ){
						mCurrentKeyState |= state;
						continue;
					}
				}

				if ( mButtonY != null ){
					state = mButtonY.getKeyState( x, y );
					if ( state != 0 ){
						mCurrentKeyState |= state;
						continue;
					}
				}

				state = mButtonStart.getKeyState( x, y );
				if ( state != 0 ){
					mCurrentKeyState |= state;
					continue;
				}

				state = mButtonSelect.getKeyState( x, y );
				if ( state != 0 ){
					mCurrentKeyState |= state;
					continue;
				}

				if ( mButtonL != null ){
					if ( mButtonL.isPushed( x, y ) ){
						continue;
					}
				}

				if ( mButtonR != null ){
					if ( mButtonR.isPushed( x, y ) ){
						continue;
					}
				}

				if ( mLayout.isABEnabled() ){
					state = mButtonAB.getKeyState( x, y );
					if ( state != 0 ){
						mCurrentKeyState |= state;
						continue;
					}
				}

				if ( mButtonYB != null  &&  mLayout.isYBEnabled() ){
					state = mButtonYB.getKeyState( x, y );
					if ( state != 0 ){
						mCurrentKeyState |= state;
						continue;
					}
				}
			}

			if ( mButtonL != null ){
				int state = mButtonL.getKeyState();
				if ( state != 0 ){
					mCurrentKeyState |= state;
				}
			}

			if ( mButtonR != null ){
				int state = mButtonR.getKeyState();
				if ( state != 0 ){
					mCurrentKeyState |= state;
				}
			}
		}
		
		// Compares with the previous pass's state to decide on haptic feedback.
		vibrate( oldState, mCurrentKeyState );

		return;
	}

	/**
	 * Reads a flag from the engine; this, not mPad2Enabled from setPad2Enabled, decides whether
	 * getKeyState applies turbo to the pad-2 bits.
	 */
	private boolean isPad2Enabled(){
		return ( EmuEngine.flagOn( 0x00000101, (1<<4) ) );
	}

	/**
	 * Registers defaults for the vibration length and diagonal-size preferences, which
	 * loadPreferences reads back.
	 */
	public static void setDefaultPreferences( Context context ){
		PreferencesMan.setDefInt( context, EmuVirtualPad.PREF_VPAD_VIBRATE, DEF_VPAD_VIBRATE );
		PreferencesMan.setDefInt( context, EmuVirtualPad.PREF_VPAD_DPAD_DIAGONALS_SIZE, DEF_VPAD_DPAD_DIAGONALS_SIZE );

		return;
	}

	/**
	 * Vibrates when any key becomes newly pressed. When keys were only released, it vibrates only
	 * if a group (dpad bits, A with B, or Y with B) lost a key while still holding another: going
	 * from up-left (0x50) to up (0x10) changes 0x40 inside mask 0xF0 while 0x10 stays held, so it
	 * vibrates. With no change at all, it does nothing.
	 */
	private void vibrate( int oldState, int newState ){
		final int MASKS_PAD1[] = { 0xF0, 0x03, 0x0802 };
		final int MASKS_PAD2[] = { 0xF0000, 0x3000, 0x802000 };

		int changedKeys = oldState ^ newState;

		// keys were only released: vibrate when a key group changes while part of it is still held
		if ( ( changedKeys & newState ) == 0 ){
			int masks[] = mPad2Enabled ? MASKS_PAD2 : MASKS_PAD1;

			boolean vibFlag = false;
			for( int m : masks ){
				if ( ( changedKeys & m ) != 0  &&  ( m & ( oldState & newState ) ) != 0 ){
					vibFlag = true;
					break;
				}
			}

			if ( ! vibFlag ){
				return;
			}
		}

		vibrate( mVibMs );

		return;
	}

	/**
	 * A length of 0 from the preference turns vibration off; exceptions from the service are
	 * ignored, so feedback never interrupts input handling.
	 */
	private void vibrate( long milliSeconds ){
		if ( mVibrator == null ){
			return;
		}
		
		if ( milliSeconds == 0 ){
			return;
		}
		
		try{
			mVibrator.vibrate( milliSeconds );
		}
		catch(Exception e){
		}
		
		return;
	}
	
	/**
	 * Draws in a fixed order so that later controls cover earlier ones where they overlap, ending
	 * with B, A and the dpad on top; any exception is dropped, so blending is still switched off
	 * afterwards.
	 */
	public void drawTex( GL10 gl ){
		// 半透明に対応
		gl.glEnable( GL10.GL_BLEND );
		
		try{
			if ( mButtonYB != null  &&  mLayout.isYBEnabled() ){
				mButtonYB.drawTex( gl );
			}
			mButtonFastForward.drawTex( gl );
			mButtonLoad.drawTex( gl );
			mButtonSave.drawTex( gl );
			
			if ( mLayout.isABEnabled() ){
				mButtonAB.drawTex( gl );
			}
			
			if ( mButtonR != null ){
				mButtonR.drawTex( gl );
			}
			if ( mButtonL != null ){
				mButtonL.drawTex( gl );
			}
			
			mButtonSelect.drawTex( gl );
			mButtonStart.drawTex( gl );

			if ( mButtonY != null ){
				mButtonY.drawTex( gl );
			}
			if ( mButtonX != null ){
				mButtonX.drawTex( gl );
			}
			
			mButtonB.drawTex( gl );
			mButtonA.drawTex( gl );
			mDpad.drawTex( gl );
		}
		catch(Exception e){ }

		gl.glDisable( GL10.GL_BLEND );
	}
	
	/**
	 * Resolves touches into keys, then pulses turbo keys; only A, B, X and Y are turbo candidates,
	 * and their pad-2 bits only while isPad2Enabled holds. Each call advances the turbo phase and
	 * the L/R toggle edges, so calling it twice for one input state can change the result.
	 */
	public int getKeyState(){
		decideKeyState();

		int keys = mCurrentKeyState;
		
		keys = getTurboKeyState( mTurboKeyState, keys, 0x01 );
		keys = getTurboKeyState( mTurboKeyState, keys, 0x02 );
		keys = getTurboKeyState( mTurboKeyState, keys, 0x0400 );
		keys = getTurboKeyState( mTurboKeyState, keys, 0x0800 );
		if ( isPad2Enabled() ){
			keys = getTurboKeyState( mTurboKeyState, keys, 0x1000 );
			keys = getTurboKeyState( mTurboKeyState, keys, 0x2000 );
			keys = getTurboKeyState( mTurboKeyState, keys, 0x400000 );
			keys = getTurboKeyState( mTurboKeyState, keys, 0x800000 );
		}
		
		// Flips after use, so held turbo keys alternate: with the flag false after init or reset,
		// the first call clears them and the second lets them through.
		mTurboFlag = ! mTurboFlag;
		
		return keys;
	}
	
	public View getMenuButton(){
		return mMenuButton;
	}
	
	/**
	 * On off-phase calls, clears keyCode from currentState when it is both in the turbo mask and
	 * currently held; on on-phase calls the bit stays as held. Turbo 0x01 with A held returns 0,
	 * then 0x01, on alternate calls; keys outside the mask pass through unchanged.
	 */
	public int getTurboKeyState( int keyState, int currentState, int keyCode ){
		if ( ( keyState & keyCode ) != 0 ){
			if ( ( currentState & keyCode ) != 0 ){
				if ( mTurboFlag ){
					currentState |= keyCode;
				}
				else{
					currentState &= ~keyCode;
				}
			}
		}
		
		return currentState;
	}

	/**
	 * Reloads preferences and clears key and turbo state; among the controls, only the menu button
	 * (which loads its images) and L/R (which reset their latches) do anything in init. A changed
	 * diagonal size reshapes the dpad only at the next updateLayout.
	 */
	public void init( final Context context ){
		loadPreferences( context );

		mCurrentKeyState    = 0;
		mTurboFlag          = false;
		
		mMenuButton.init( context );
		mDpad.init( context );
		mButtonA.init( context );
		mButtonB.init( context );
		mButtonAB.init( context );
		mButtonStart.init( context );
		mButtonSelect.init( context );
		if ( mButtonL != null ){
			mButtonL.init( context );
		}
		if ( mButtonR != null ){
			mButtonR.init( context );
		}
		if ( mButtonX != null ){
			mButtonX.init( context );
		}
		if ( mButtonY != null ){
			mButtonY.init( context );
		}
		if ( mButtonYB != null ){
			mButtonYB.init( context );
		}
		mButtonSave.init( context );
		mButtonLoad.init( context );
		mButtonFastForward.init( context );
		
		return;
	}
	
	/**
	 * Runs with the GL context current and creates every control's textures; the texture names
	 * belong to that context.
	 */
	public void initTex( final GL10 gl ){
		if ( mButtonYB != null ){
			mButtonYB.initTex( gl );
		}
		mButtonFastForward.initTex( gl );
		mButtonLoad.initTex( gl );
		mButtonSave.initTex( gl );
		mButtonAB.initTex( gl );
		if ( mButtonR != null ){
			mButtonR.initTex( gl );
		}
		if ( mButtonL != null ){
			mButtonL.initTex( gl );
		}
		mButtonSelect.initTex( gl );
		mButtonStart.initTex( gl );
		if ( mButtonY != null ){
			mButtonY.initTex( gl );
		}
		if ( mButtonX != null ){
			mButtonX.initTex( gl );
		}
		mButtonB.initTex( gl );
		mButtonA.initTex( gl );
		mDpad.initTex( gl );
	}

	/**
	 * The same test each GL button's setDestRect uses to hide itself.
	 */
	public boolean isVirtualPadEnabled(){
		return mEnable  &&  mLayout.isVpadEnabled();
	}
	
	/**
	 * A new vibration length applies to the next vibration; a new diagonal size applies at the
	 * dpad's next setDestRect.
	 */
	public void loadPreferences( Context context ){
		mDpadDiagonalsSize			= PreferencesMan.getInt( context, PREF_VPAD_DPAD_DIAGONALS_SIZE, DEF_VPAD_DPAD_DIAGONALS_SIZE );
		mVibMs						= PreferencesMan.getInt( context, PREF_VPAD_VIBRATE, DEF_VPAD_VIBRATE );
	}
	
	/**
	 * Replaces the collected point list with the fingers still down after this event and fires
	 * function buttons on press; pressed keys are worked out later, in getKeyState. Always returns
	 * true, so the event is consumed.
	 */
	public boolean onTouchEvent( int displayWidth, int displayHeight, MotionEvent event ){
		int count = event.getPointerCount();
		int  action = event.getAction() & MotionEvent.ACTION_MASK;

		// Index of the pointer that is leaving and must not be collected; -1 keeps every pointer.
		int ex = -1;
		
		switch ( action ){
		case MotionEvent.ACTION_UP:
			ex = 0;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			ex = event.getActionIndex();
			break;

		case MotionEvent.ACTION_CANCEL:
			// The gesture is over: no point stays collected.
			count = 0;
			break;

		default:
			break;
		}

		// Holding the lock while rebuilding keeps decideKeyState from reading a half-filled list.
		synchronized( mPoint ){
			mPointCount = 0;

			for( int i = 0; i < count; i ++ ){
				int x;
				int y;

				if ( i == ex ){
					continue;
				}

				x = (int)event.getX( i );
				y = (int)event.getY( i );

				// 以下については個別対応している関係上、要求されたactionをそのまま伝えたくない場合がある
				// The event's action belongs to its action pointer; the others only moved.
				int act = ( i == event.getActionIndex() ) ? action : MotionEvent.ACTION_MOVE;
				// This way, a second finger landing elsewhere gives a finger resting on Save a
				// move, not another save.
				if ( mButtonSave.onTouchEvent( act, i, x, y ) ){
					continue;
				}
				if ( mButtonLoad.onTouchEvent( act, i, x, y ) ){
					continue;
				}
				if ( mButtonFastForward.onTouchEvent( act, i, x, y ) ){
					continue;
				}

				// 押されているキーはgetKeyState()の時点で判定するため、ここではポイントを収集するだけ
				mPoint[mPointCount].set( x, y );
				mPointCount ++;
			}
		}

		return true;
	}
	
	public boolean onTouchEvent( MotionEvent event ){
		// Passes the frame size as the display size.
		return( onTouchEvent( mParentFrame.getWidth(), mParentFrame.getHeight(), event) );
	}
	
	/**
	 * Clears the key and turbo state, but not the L/R latches or the collected points.
	 */
	public void reset(){
		mCurrentKeyState = 0;
		mTurboFlag = false;
	}
	
	public void setEnableToggleLR( boolean enable ){
		mToggleLR = enable;
	}

	public void setEnabled( boolean enable ){
		mEnable = enable;
		
		return;
	}
	
	/**
	 * Every control switches to its pad-2 key codes at the next key scan and redraw.
	 */
	public void setPad2Enabled( boolean enabled ){
		mPad2Enabled = enabled;
	}
	
	public void setSpeed( float speed ){
		mSpeed = speed;
	}
	
	/**
	 * keyState is a mask of key bits to pulse; see getTurboKeyState.
	 */
	public void setTurbo( int keyState ){
		mTurboKeyState = keyState;
	}
	
	/**
	 * Frees the menu bitmaps; GL textures are freed separately by uninitTex, with the GL context
	 * current.
	 */
	public void uninit(){
		mMenuButton.uninit();
		mDpad.uninit();
		mButtonA.uninit();
		mButtonB.uninit();
		mButtonAB.uninit();
		mButtonStart.uninit();
		mButtonSelect.uninit();
		if ( mButtonL != null ){
			mButtonL.uninit();
		}
		if ( mButtonR != null ){
			mButtonR.uninit();
		}
		if ( mButtonX != null ){
			mButtonX.uninit();
		}
		if ( mButtonY != null ){
			mButtonY.uninit();
		}
		if ( mButtonYB != null ){
			mButtonYB.uninit();
		}
		if ( mButtonSave != null ){
			mButtonSave.uninit();
		}
		if ( mButtonLoad != null ){
			mButtonLoad.uninit();
		}
		if ( mButtonFastForward != null ){
			mButtonFastForward.uninit();
		}
	}
	
	/**
	 * Must run while the context that created these textures is current.
	 */
	public void uninitTex( final GL10 gl ){
		if ( mButtonYB != null ){
			mButtonYB.uninitTex( gl );
		}
		mButtonFastForward.uninitTex( gl );
		mButtonLoad.uninitTex( gl );
		mButtonSave.uninitTex( gl );
		mButtonAB.uninitTex( gl );
		if ( mButtonR != null ){
			mButtonR.uninitTex( gl );
		}
		if ( mButtonL != null ){
			mButtonL.uninitTex( gl );
		}
		mButtonSelect.uninitTex( gl );
		mButtonStart.uninitTex( gl );
		if ( mButtonY != null ){
			mButtonY.uninitTex( gl );
		}
		if ( mButtonX != null ){
			mButtonX.uninitTex( gl );
		}
		mButtonB.uninitTex( gl );
		mButtonA.uninitTex( gl );
		mDpad.uninitTex( gl );
	}
	
	/**
	 * Places every control from the layout and hides those that the layout or the pad switch
	 * disables; enable flags and the diagonal size are read only here, so changes to them show
	 * after the next call.
	 */
	public void updateLayout(){
		mMenuButton.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_BUTTON_MENU ) );
		mDpad.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_BUTTON_DPAD ) );
		mButtonA.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_BUTTON_A ) );
		mButtonB.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_BUTTON_B ) );
		mButtonAB.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_BUTTON_AB ) );
		mButtonStart.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_BUTTON_START ) );
		mButtonSelect.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_BUTTON_SELECT ) );
		if ( mButtonL != null ){
			mButtonL.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_BUTTON_L ) );
		}
		if ( mButtonR != null ){
			mButtonR.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_BUTTON_R ) );
		}
		if ( mButtonX != null ){
			mButtonX.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_BUTTON_X ) );
		}
		if ( mButtonY != null ){
			mButtonY.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_BUTTON_Y ) );
		}
		if ( mButtonYB != null ){
			mButtonYB.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_BUTTON_YB ) );
		}
		mButtonSave.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_QUICK_SAVE ) );
		mButtonLoad.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_QUICK_LOAD ) );
		mButtonFastForward.setDestRect( mLayout.getItemRect( EmuLayout.INDEX_FAST_FORWARD ) );
	}
}
