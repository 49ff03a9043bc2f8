/*
 * Lets the user rearrange the on-screen buttons and the game frame over a grid, then save the
 * result. `EmuLayout` owns every item's rectangle. `LayoutView` draws the grid and the items, and
 * turns touches into selecting, moving and resizing. Each `LayoutItem` reads its rectangle from
 * `EmuLayout` and edits it in place. The back key opens a menu built from the options menu, so
 * Save, Cancel, Reset and the other commands all go through `onOptionsItemSelected`. A long press
 * on a resizable item opens a button-size context menu; on the game frame it opens the frame-size
 * dialog.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dormevex.ads.AdUtils;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.layout.EmuLayout;
import com.dormevex.layout.LayoutPreferences;
import com.dormevex.ui.MenuDialog;
import com.dormevex.utils.PreferencesMan;

/**
 * レイアウトを作成するアクティビティ
 *
 */
public class EditLayoutActivity extends BaseActivity
{
    /**
     * Intent extra key. Its value goes straight to `setRequestedOrientation`, and portrait is kept
     * when the extra is absent.
     */
    public static final String INTENT_ORIENTATION = "Orientation";      //!< 表示画面の向き（SCREEN_ORIENTATION_PORTRAIT/LANDSCAPE）

    public static final float VPAD_ALPHA = 0.6f;

    /**
     * These string resource ids are used as preference keys through `PreferencesMan`. They are
     * read once, in `onCreate`.
     */
    public static final int PREF_FULLSCREEN      = R.string.pref_key_layout_fullscreen;      //!< フルスクリーン表示
    public static final int PREF_HIDE_NAVBAR     = R.string.pref_key_layout_hide_navbar;     //!< ナビゲーションバーを隠す

    /**
     * These defaults apply only when the preference has never been stored, because
     * `loadPreferences` passes the current value as the fallback.
     */
    private boolean mFullscreen    = true;
    private boolean mHideNavBar    = true;
    /**
     * Replaced by the intent value in `onCreate`. Any value other than landscape also adds the ad
     * banner.
     */
    private int  mOrientation      = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;            //!< 画面の向き

    /**
     * Must exist before `LayoutView` is constructed, because the view's constructor asks it which
     * optional buttons are enabled.
     */
    private EmuLayout mLayout = null;
    private FrameLayout mFrame =null;
    private LayoutView mView = null;
    private TextView mTextViewInfo = null;

    /**
     * While true, `onMove` refuses to drag the game frame. The options menu shows it as a checked
     * item.
     */
    private boolean          mFixedScreen = true;

    /**
     * Must run before `setFullScreen`, which reads both flags.
     */
    private void loadPreferences()
    {
        mFullscreen = PreferencesMan.getBoolean( this, PREF_FULLSCREEN, mFullscreen );
        mHideNavBar = PreferencesMan.getBoolean( this, PREF_HIDE_NAVBAR, mHideNavBar );
    }

    /**
     * Marks the menu button as the context-menu target so `onCreateContextMenu` does not bail out,
     * and so the chosen size is applied to that button.
     */
    private void onMenuItemSize()
    {
        this.mView.mLongClickItem = this.mView.mMenuItem;
        openContextMenu( this.mView );
    }

    /**
     * Dropping the selection when it is the game frame ends any drag on it: `setSelected(false)`
     * resets the drag mode and pulls the rect back on screen, so the new lock state applies from
     * the next touch.
     */
    private void onFixedScreen()
    {
        this.mFixedScreen = !this.mFixedScreen;
        if( this.mView.mSelectedItem != null  &&  this.mView.mSelectedItem.mItemIndex == EmuLayout.INDEX_GAME_FRAME )     // ゲーム画面
        {
            this.mView.setSelectedItem( null );
        }
    }

    private void onItems()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( R.string.menu_editlayout_items );

        // The order must match the string array and the switch cases 0–3 below. For example, entry
        // 1 is quick save on both sides.
        final boolean[] selection = {
            mLayout.isVpadEnabled(),
            mLayout.isQuickSaveEnabled(),
            mLayout.isQuickLoadEnabled(),
            mLayout.isFastForwardEnabled(),
        };

        builder.setMultiChoiceItems( R.array.title_array_editlayout_items, selection, new DialogInterface.OnMultiChoiceClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which, boolean isChecked )
            {
                switch( which )
                {
                case 0:
                    mLayout.setVPadEnabled( isChecked );
                    break;

                case 1:
                    mLayout.setQuickSaveEnabled( isChecked );
                    break;

                case 2:
                    mLayout.setQuickLoadEnabled( isChecked );
                    break;

                case 3:
                    mLayout.setFastForwardEnabled( isChecked );
                    break;
                }
                // Each toggle takes effect and redraws at once, because `LayoutItem.draw` skips
                // items that `isItemEnabled` reports as off.
                mView.invalidate();
            }
        } );

        // There is no confirm button; every checkbox click has already been applied, so Close only
        // dismisses.
        builder.setNegativeButton( getString(R.string.button_close), null );

        builder.show();
    }

    /**
     * Cancel calls only `finish()`, so this is the only path that writes the edited rectangles
     * back through `EmuLayout.saveLayout`.
     */
    private void onSave()
    {
        this.mView.saveLayout();
        finish();
    }

    private void onReset()
    {
        showResetDialog();
    }

    private void showResetDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( R.string.menu_editlayout_reset );

        int[] sizeList = new int[] { EmuLayout.VPAD_SIZE_SMALLEST, EmuLayout.VPAD_SIZE_SMALL, EmuLayout.VPAD_SIZE_NORMAL, EmuLayout.VPAD_SIZE_LARGE, EmuLayout.VPAD_SIZE_LARGEST };
        String[] items = new String[] { getString(R.string.menu_editlayout_button_smallest), getString(R.string.menu_editlayout_button_small), getString(R.string.menu_editlayout_button_normal), getString(R.string.menu_editlayout_button_large), getString(R.string.menu_editlayout_button_largest) };

        // Falls back to index 2 (normal) when the current size matches none of the list. For
        // example, if `getVPadSize()` equals `VPAD_SIZE_LARGE`, the loop stops at i = 3 and that
        // row starts checked.
        int checked = 2;
        int size = this.mLayout.getVPadSize();
        for( int i = 0; i < sizeList.length; i++ )
        {
            if( size == sizeList[i] )
            {
                checked = i;
                break;
            }
        }

        builder.setTitle( R.string.menu_editlayout_button_title );
        builder.setSingleChoiceItems( items, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // The row index maps back through `sizeList`, which must stay in the same order as
                // `items`. Choosing any row, even the one already checked, resets the layout.
                mView.restoreDefault( EditLayoutActivity.this, sizeList[which] );
                dialog.dismiss();
            }
        } );

        builder.setNegativeButton( getString(R.string.button_cancel), null );

        builder.show();
    }

    @Override
    public void onBackPressed()
    {
        // Back never leaves the screen directly; leaving goes through Save or Cancel in the menu.
        showPopupMenu();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        loadPreferences();   // 設定を読み込む

        // Android requires window features to be requested before `setContentView`, so this call
        // cannot move below it.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.activity_edit_layout );
        if( getSupportActionBar() != null )
        {
            getSupportActionBar().hide();
        }

        this.mTextViewInfo = (TextView) findViewById( R.id.textView_info );
        this.mFrame = (FrameLayout) findViewById( R.id.FrameLayout_main );

        this.mOrientation = getIntent().getIntExtra( INTENT_ORIENTATION, this.mOrientation );
        setRequestedOrientation( this.mOrientation );

        // The combined flags are handed to `EmuLayout`. `setSize` later reads them back through
        // `getLayoutFlags` to look up default item sizes.
        int layoutFlags = EmuEngine.getSpecFlags( 256 ) | 1;
        this.mLayout = new EmuLayout( this, layoutFlags );
        // `init` must follow construction so density-based sizes are known before `updateLayout`
        // and before the view builds its text paints.
        this.mLayout.init( getLayoutDensity() );

        this.mView = new LayoutView( this );
        // The view fills the frame, so its touch coordinates and the frame size used in `onLayout`
        // share one origin.
        FrameLayout.LayoutParams paramViewInput = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
        paramViewInput.gravity = Gravity.TOP | Gravity.LEFT;
        this.mFrame.addView( this.mView, paramViewInput );

        // Needed so `openContextMenu(this.mView)` can show the button-size menu.
        registerForContextMenu( this.mView );

        // The real display size includes the system bars and so matches the fullscreen area.
        // `onLayout` recomputes from the frame's measured size once layout happens.
        Point point = new Point( 0, 0 );
        getWindowManager().getDefaultDisplay().getRealSize( point );
        this.mLayout.updateLayout( this, point.x, point.y );

        setFullScreen();

        // システムUI可視時のリスナーをセット
        this.mFrame.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange( int visibility )
            {
                // Only re-hides when navigation-bar hiding is on; otherwise the bars may stay
                // visible after the user reveals them.
                if( EditLayoutActivity.this.mHideNavBar )
                {
                    // SYSTEM_UI_FLAG_VISIBLE means the system bars have come back. They are hidden
                    // again whenever hiding the navigation bar is enabled.
                    if( visibility == View.SYSTEM_UI_FLAG_VISIBLE )
                    {
                        setFullScreen();
                    }
                }
            }
        } );

        // The banner is added only outside landscape. The unit id is found by resource name at
        // runtime rather than through `R`.
        if( this.mOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE )
        {
            int stringId = getResources().getIdentifier( "app_ads_unitid_banner", "string", getPackageName() );
            AdUtils.addAdFrame( this, stringId );
        }
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, v, menuInfo );

        // Without a pending target item, the menu is left as the superclass built it.
        if( this.mView.mLongClickItem == null )
        {
            return;
        }

        // Cleared first so repeated openings do not stack duplicate entries.
        menu.clear();
        MenuInflater inflater = getMenuInflater();

        inflater.inflate( R.menu.editlayout_button, menu );
        menu.setHeaderTitle( R.string.menu_editlayout_button_title );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Every branch returns true, including unknown ids, so the menu always treats the item as
        // handled.
        final int id = item.getItemId();

        if( id == R.id.menu_editlayout_reset )
        {
            onReset();
        }
        else if( id == R.id.menu_editlayout_items )
        {
            onItems();
        }
        else if( id == R.id.menu_editlayout_save )
        {
            onSave();
        }
        else if( id == R.id.menu_editlayout_cancel )
        {
            finish();
        }
        else if( id == R.id.menu_editlayout_menu_button_size )
        {
            onMenuItemSize();
        }
        else if( id == R.id.menu_editlayout_fixed_screen )
        {
            onFixedScreen();
        }
        else if( id == R.id.menu_editlayout_frame_size )
        {
            showFrameSizeDialog();
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // Guards against a stale callback after the target has already been consumed.
        if( this.mView.mLongClickItem == null )
        {
            return true;
        }

        int size;

        final int id = item.getItemId();

        if( id == R.id.menu_editlayout_button_largest )
        {
            size = EmuLayout.VPAD_SIZE_LARGEST;
        }
        else if( id == R.id.menu_editlayout_button_large )
        {
            size = EmuLayout.VPAD_SIZE_LARGE;
        }
        else if( id == R.id.menu_editlayout_button_small )
        {
            size = EmuLayout.VPAD_SIZE_SMALL;
        }
        else if( id == R.id.menu_editlayout_button_smallest )
        {
            size = EmuLayout.VPAD_SIZE_SMALLEST;
        }
        else
        {
            // Any other id, including the normal-size entry, maps to the normal size.
            size = EmuLayout.VPAD_SIZE_NORMAL;
        }

        this.mView.mLongClickItem.setSize( size );
        // Consumed here, so a later context menu needs a new long press or menu command to pick a
        // target.
        this.mView.mLongClickItem = null;

        this.mView.invalidate();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Rebuilt on every call. `showPopupMenu` also calls this with its own `Menu`, so both
        // menus share one definition.
        final MenuInflater inflater = getMenuInflater();
        menu.clear();

        inflater.inflate( R.menu.editlayout, menu );

        if( this.mFixedScreen )
        {
            MenuItem item = menu.findItem( R.id.menu_editlayout_fixed_screen );
            item.setChecked( true );
        }

        return true;
    }

    /**
     * フルスクリーンに設定
     */
    private void setFullScreen()
    {
        // Called from `onCreate`, when focus returns, and when the system bars reappear. This
        // reapplies the hiding that the system drops at those times.
        if( this.mFullscreen )
        {   // ステータスバーを隠す
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }

        if( this.mHideNavBar )
        {   // ナビゲーションを隠す
            // Sticky immersive lets a swipe reveal the bars briefly; they then hide again on their
            // own.
            this.mFrame.setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION );
        }
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );

        if( hasFocus )
        {
            setFullScreen();    // システムUIを隠す
        }
    }

    private void showPopupMenu()
    {
        // A pending long press would otherwise fire while the dialog is open and open a second
        // menu.
        this.mView.cancelLongClickRunnable();

        // The `PopupMenu` only supplies an empty `Menu` to fill; `MenuDialog` is what displays the
        // items.
        PopupMenu popup = new PopupMenu( this, this.mView );

        onPrepareOptionsMenu( popup.getMenu() );

        MenuDialog dialog = new MenuDialog( this, popup.getMenu() );
        dialog.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick( MenuItem item )
            {
                // Routes back through the options handler, so the popup and the options menu run
                // identical code.
                return onOptionsItemSelected( item );
            }
        });
        dialog.show();
    }

    /**
     * Titles and values are parallel arrays, so they must have equal length in the same order.
     */
    private void showFrameSizeDialog()
    {
        String[] items = getResources().getStringArray( R.array.pref_array_title_graphics_frame_size );
        String[] valuesString = getResources().getStringArray( R.array.pref_array_value_graphics_frame_size );
        final float[] values = new float[valuesString.length];

        // Stays 0 when no value equals the current scale. If several match, the last one wins. The
        // comparison is exact float equality, so "1.5" matches a scale of 1.5 but not a computed
        // 1.4999.
        int currentIndex = 0;
        for( int i = 0; i < valuesString.length; i++ )
        {
            // A malformed entry makes `parseFloat` throw `NumberFormatException` before the dialog
            // is built.
            values[i] = Float.parseFloat( valuesString[i] );

            if( values[i] == mLayout.getFrameScale() )
            {
                currentIndex = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( R.string.pref_title_graphics_frame_size );
        builder.setNegativeButton( R.string.button_cancel, null );

        final int selectedIndex = currentIndex;
        builder.setSingleChoiceItems( items, currentIndex, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // Picking the already-selected row only closes the dialog, with no layout change
                // or redraw.
                if( selectedIndex != which )
                {
                    mLayout.setFrameScale( values[which] );
                    mView.invalidate();
                }
                dialog.dismiss();
            }
        } );

       builder.show();
    }

    /**
     * レイアウトビュー
     *
     */
    private class LayoutView extends View
    {
        /**
         * Unselected movable items are outlined in `COLOR_LINE`; the selected item and every
         * resize handle use `COLOR_LINE2`.
         */
        private static final int COLOR_LINE = Color.BLUE;
        private static final int COLOR_LINE2 = Color.RED;
        private static final int COLOR_TEXT = Color.BLUE;
        /**
         * In dp: `LayoutItem` multiplies it by the layout density. For example, at density 2 the
         * text is 28 px.
         */
        private static final int TEXT_SIZE = 14;

        private static final int SELECTED_ITEM_LINE_STROKE = 3; //!< 選択アイテムの線の太さ

        /**
         * Sized to `MAX_RECT`, but only the leading slots are filled, depending on the enabled
         * features; trailing nulls are skipped everywhere. A lower index means higher priority:
         * `onDown` picks the first hit, and `onDraw` paints in reverse so that item ends up on
         * top.
         */
        private LayoutItem[] mItems = new LayoutItem[EmuLayout.MAX_RECT];

        private LayoutItem mMenuItem = null;            //!< メニューボタン
        private LayoutItem mGameFrameItem = null;       //!< ゲーム画面
        private LayoutItem mSelectedItem = null;        //!< 選択アイテム

        private Paint mPaintLines = new Paint();     //!< グリッド線描画ペイント
        private Paint mPaintLine  = new Paint();     //!< 枠線描画ペイント
        private Paint mPaintLine2 = new Paint();     //!< 枠線描画ペイント（選択時）

        private Drawable mHandleDrawable = null;    //!< ハンドル描画

        /**
         * Set on touch-down on the menu button. A real drag or a long press clears it, and release
         * opens the menu only if it survived.
         */
        private boolean mShowMenu = false;      //!< メニューボタン選択時

        /**
         * Moves measure from this point against the rect saved at drag start, not event by event,
         * so grid snapping never accumulates rounding.
         */
        private int     mStartX = 0;                    //!< タッチ時の位置
        private int     mStartY = 0;

        /**
         * Runs the long-press timer on the UI thread, where the view and dialogs may be touched.
         */
        private Handler mHandler = new Handler( Looper.getMainLooper() );

        private Runnable mLongClickRunnable = null;
        /**
         * Shared with the activity: the context-menu callbacks read it to know which item gets the
         * chosen size.
         */
        private LayoutItem mLongClickItem = null;       // メニューを呼び出すときに使ったアイテム

        private LayoutView( Context context )
        {
            super( context );

            this.mPaintLines.setColor( Color.DKGRAY );
            // Grid lines are drawn dark gray at partial opacity (0x60 of 0xFF) so they stay behind
            // the items.
            this.mPaintLines.setAlpha( 0x60 );

            this.mPaintLine.setColor( COLOR_LINE );

            this.mPaintLine2.setColor( COLOR_LINE2 );
            this.mPaintLine2.setStrokeWidth( SELECTED_ITEM_LINE_STROKE );

            // The `ImageView` exists only to resolve the handle resource into a `Drawable`. That
            // one drawable is shared by every item's handle, and its bounds are reset before each
            // draw.
            ImageView imageView = new ImageView( context );
            imageView.setImageResource( R.drawable.edit_layout_zoom );
            this.mHandleDrawable = imageView.getDrawable();

            this.mItems[0] = new LayoutItem( this, EmuLayout.INDEX_BUTTON_DPAD, context, R.drawable.game_dpad, R.drawable.game_dpad2, true, true, true );
            this.mItems[1] = new LayoutItem( this, EmuLayout.INDEX_BUTTON_A, context, R.drawable.game_a_button, R.drawable.game_a_button2, true, true, true );
            this.mItems[2] = new LayoutItem( this, EmuLayout.INDEX_BUTTON_B, context, R.drawable.game_b_button, R.drawable.game_b_button2, true, true, true );
            this.mItems[3] = new LayoutItem( this, EmuLayout.INDEX_BUTTON_START, context, R.drawable.game_start, R.drawable.game_start2, true, true, true );
            this.mItems[4] = new LayoutItem( this, EmuLayout.INDEX_BUTTON_SELECT, context, R.drawable.game_select, R.drawable.game_select2, true, true, true );

            // Optional items fill consecutive slots from here, so the array has no gaps before its
            // trailing nulls.
            int index = 5;

            if( EditLayoutActivity.this.mLayout.isLREnabled() )
            {
                this.mItems[index++] = new LayoutItem( this, EmuLayout.INDEX_BUTTON_L, context, R.drawable.game_l_button, R.drawable.game_l_button2, true, true, true );
                this.mItems[index++] = new LayoutItem( this, EmuLayout.INDEX_BUTTON_R, context, R.drawable.game_r_button, R.drawable.game_r_button2, true, true, true );
            }

            if( EditLayoutActivity.this.mLayout.isABEnabled() )
            {
                // Text-only and neither movable nor resizable, so `onDown` never selects it.
                // `LayoutItem.updateAB` repositions it through `EmuLayout` when A or B moves.
                this.mItems[index++] = new LayoutItem( this, EmuLayout.INDEX_BUTTON_AB, Color.GRAY, EditLayoutActivity.this.getString(R.string.msg_editlayout_ab), true, false, false );
            }

            if( EditLayoutActivity.this.mLayout.isXYEnabled() )
            {
                this.mItems[index++] = new LayoutItem( this, EmuLayout.INDEX_BUTTON_X, context, R.drawable.game_x_button, R.drawable.game_x_button2, true, true, true );
                this.mItems[index++] = new LayoutItem( this, EmuLayout.INDEX_BUTTON_Y, context, R.drawable.game_y_button, R.drawable.game_y_button2, true, true, true );
            }

            if( EditLayoutActivity.this.mLayout.isYBEnabled() )
            {
                this.mItems[index++] = new LayoutItem( this, EmuLayout.INDEX_BUTTON_YB, Color.GRAY, EditLayoutActivity.this.getString(R.string.msg_editlayout_yb), true, false, false );
            }

            // With no second bitmap, `draw` shows the same image while these buttons are being
            // dragged.
            this.mItems[index++] = new LayoutItem( this, EmuLayout.INDEX_QUICK_SAVE, context, R.drawable.game_save_button, 0, true, true, true );
            this.mItems[index++] = new LayoutItem( this, EmuLayout.INDEX_QUICK_LOAD, context, R.drawable.game_load_button, 0, true, true, true );
            this.mItems[index++] = new LayoutItem( this, EmuLayout.INDEX_FAST_FORWARD, context, R.drawable.game_ff_button, 0, true, true, true );
            // Kept in a field so the Button Size menu command can target it without a touch.
            this.mMenuItem = this.mItems[index++] = new LayoutItem( this, EmuLayout.INDEX_BUTTON_MENU, context, R.drawable.game_menu, R.drawable.game_menu2, true, true, true );
            // Movable but without a resize handle; its size comes from the frame-size dialog on
            // long press. As the last slot it is drawn first, behind the buttons, and is hit last.
            this.mGameFrameItem = this.mItems[index++] = new LayoutItem( this, EmuLayout.INDEX_GAME_FRAME, Color.CYAN, EditLayoutActivity.this.getString(R.string.msg_editlayout_screen), true, true, false );
        }

        /**
         * 指定されたxyの位置にあるアイテムを選択する
         * @param x
         * @param y
         */
        private void onDown( int x, int y )
        {
            // Checked before normal hit testing because the handle sits outside the item's rect. A
            // touch there would otherwise deselect the item.
            if( this.mSelectedItem != null  &&  this.mSelectedItem.mHandleRect != null  &&  this.mSelectedItem.mHandleRect.contains( x, y ) )
            {   // 現在選択されているアイテムの拡大縮小ハンドルを指定したか
                this.mSelectedItem.setDragMode( LayoutItem.DRAG_MODE_RESIZE );
                this.mStartX = x;
                this.mStartY = y;
                return;
            }

            // Deselecting first means a touch on empty space leaves nothing selected, and also
            // ends any leftover drag on the old item.
            this.setSelectedItem( null );

            // Stops at the first movable item containing the point, so overlapping items resolve
            // to the lower index, which is the one drawn on top.
            for( int i = 0; i < this.mItems.length; i++ )
            {
                if( this.mItems[i] == null  ||  this.mItems[i].mMovable == false )
                {
                    continue;
                }

                // このアイテムが選択された
                if( this.mItems[i].contains( x, y ) )
                {
                    if( this.mItems[i].getRect() != null )
                    {
                        this.setSelectedItem( this.mItems[i] );     // 指定位置のアイテムを選択
                        break;
                    }
                }
            }

            // アイテムが選択された
            if( this.mSelectedItem != null )
            {
                this.mSelectedItem.setDragMode( LayoutItem.DRAG_MODE_MOVE );    // 移動モードに設定
                this.mStartX = x;
                this.mStartY = y;

                // The two conditions exclude each other for the items built in the constructor
                // (the game frame is not resizable), so at most one timer is posted per
                // touch-down.
                if( this.mSelectedItem.mResizable )
                {   // リサイズ可能なのでロングクリックチェック
                    setLongClickRunnable();
                }
                if( this.mSelectedItem.mItemIndex == EmuLayout.INDEX_GAME_FRAME )
                {   // ゲーム画面なのでロングクリックチェック
                    setLongClickRunnable();
                }

                // メニューボタンを選択した
                if( this.mSelectedItem.mItemIndex == EmuLayout.INDEX_BUTTON_MENU )
                {
                    // The menu is not opened here but on release in `onUp`, so a drag or long
                    // press can still cancel it.
                    this.mShowMenu = true;
                }
            }

            invalidate();
        }

        /**
         * Clears the field as well, so the helper can be called repeatedly and from the runnable
         * itself.
         */
        private void cancelLongClickRunnable()
        {
            if( this.mLongClickRunnable != null )
            {
                this.mHandler.removeCallbacks( this.mLongClickRunnable );
                this.mLongClickRunnable = null;
            }
        }

        private void setLongClickRunnable()
        {
            this.mLongClickRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    onLongClickCheck();
                }
            };
            // Uses the platform long-press timeout. `onMove` cancels it once the finger crosses a
            // grid cell, and `onUp` cancels it on release.
            this.mHandler.postDelayed( this.mLongClickRunnable, ViewConfiguration.getLongPressTimeout() );
        }

        /**
         * ロングプレスと認識された
         */
        private void onLongClickCheck()
        {
            cancelLongClickRunnable();

            if( this.mSelectedItem == null )
            {
                return;
            }
            if( this.mSelectedItem.getRect() == null )
            {
                return;
            }

            // A long press consumes the gesture, so the release that follows must not also open
            // the popup menu.
            this.mShowMenu = false;      // メニューを出さない

            this.mLongClickItem = this.mSelectedItem;
            // With the mode set to none, further move events do nothing until the next touch-down.
            // The call also pulls the rect back on screen.
            this.mSelectedItem.setDragMode( LayoutItem.DRAG_MODE_NONE );
            invalidate();

            // Resizable items get the button-size context menu. The game frame, which is not
            // resizable, gets the frame-size dialog.
            if( this.mSelectedItem.mResizable )
            {   // リサイズ可能なアイテムはコンテキストメニューを開く。ゲーム画面はフレームサイズのダイアログを開く
                openContextMenu( this );
            }
            else if( this.mSelectedItem.mItemIndex == EmuLayout.INDEX_GAME_FRAME )
            {
                EditLayoutActivity.this.showFrameSizeDialog();
            }
        }

        /**
         * ボタンが離された
         * @param x
         * @param y
         */
        private void onUp( int x, int y )
        {
            cancelLongClickRunnable();

            if( this.mSelectedItem == null )
            {
                return;
            }

            // This happens before the drag check below, so a simple tap on the menu button opens
            // the menu.
            if( this.mShowMenu )
            {
                EditLayoutActivity.this.showPopupMenu();
                this.mShowMenu = false;
            }

            // Reached after a long press, which already ended the drag.
            if( this.mSelectedItem.mDragMode == LayoutItem.DRAG_MODE_NONE )
            {   // ドラッグしていない
                return;
            }

            // Ending the drag clamps the rect into the layout and refreshes the AB/YB combined
            // buttons.
            this.mSelectedItem.setDragMode( LayoutItem.DRAG_MODE_NONE );
            // After a drag, the handle of a resizable item is placed again on the side with the
            // most room, which may differ from where it started.
            if( this.mSelectedItem.mResizable )
            {
                this.mSelectedItem.updateHandleRect();
            }

            invalidate();
        }

        private void onMove( int x, int y )
        {
            if( this.mSelectedItem == null )
            {
                return;
            }

            // Snaps each delta toward zero to whole grid units, since Java's `%` keeps the
            // dividend's sign. With unit 40: dx 97 becomes 97−17 = 80, and dx −97 becomes −97+17 =
            // −80.
            int dx = x - this.mStartX;
            int dy = y - this.mStartY;

            int unit = EditLayoutActivity.this.mLayout.getLayoutUnit();
            dx = dx - dx % unit;
            dy = dy - dy % unit;
            // Moves smaller than one cell are ignored and keep the long-press timer alive, so
            // finger jitter does not cancel a long press.
            if( dx == 0  &&  dy == 0 )
            {   // グリッドを移動していない
                return;
            }

            // Cancelled before the fixed-screen check, so trying to drag a locked game frame still
            // cancels its long press.
            cancelLongClickRunnable();

            if( EditLayoutActivity.this.mFixedScreen  &&  this.mSelectedItem.mItemIndex == EmuLayout.INDEX_GAME_FRAME )
            {
                return;
            }

            this.mShowMenu = false;     // メニューを出さない

            if( this.mSelectedItem.mDragMode == LayoutItem.DRAG_MODE_MOVE )
            {   // ドラッグして移動をしながら
                // `move` and `resize` apply the total delta to the rect saved at drag start,
                // replacing rather than adding to the previous step.
                this.mSelectedItem.move( dx, dy );
                invalidate();
            }
            else if( this.mSelectedItem.mDragMode == LayoutItem.DRAG_MODE_RESIZE )
            {   // 拡大縮小ハンドルをドラッグして移動しながら
                this.mSelectedItem.resize( dx, dy );
                invalidate();
            }
        }

        /**
         * The old item is unselected first, so its handle is removed and its drag is ended before
         * the new one gains a handle.
         */
        private void setSelectedItem( LayoutItem item )
        {
            if( this.mSelectedItem != null )
            {
                this.mSelectedItem.setSelected( false );
            }
            if( item != null )
            {
                item.setSelected( true );
            }
            this.mSelectedItem = item;
        }

        /**
         * Draws lines at multiples of the unit, up to the last whole cell. For example, width 1080
         * and unit 40 give 27 vertical lines at x = 0…1040.
         */
        private void drawLines( Canvas canvas )
        {
            int unit = EditLayoutActivity.this.mLayout.getLayoutUnit();
            int width = EditLayoutActivity.this.mLayout.getWidth();
            int height = EditLayoutActivity.this.mLayout.getHeight();
            int lx = width / unit;
            int ly = height / unit;

            for( int i = 0; i < lx; i++ )
            {
                float x = i * unit;
                canvas.drawLine( x, 0, x, height, this.mPaintLines );
            }
            for( int i = 0; i < ly; i++ )
            {
                float y = i * unit;
                canvas.drawLine( 0, y, width, y, this.mPaintLines );
            }
        }

        @Override
        protected void onDraw( Canvas canvas )
        {
            // The grid goes first so the items cover it.
            drawLines( canvas );

            // 先頭のアイテムが手前になるよう逆順に描画する
            for( int i = this.mItems.length - 1; i >= 0; i-- )
            {
                if( this.mItems[i] != null )
                {
                    this.mItems[i].draw( canvas );
                }
            }
        }

        @Override
        protected void onLayout( boolean changed, int left, int top, int right, int bottom )
        {
            // Skips the layout work when the bounds have not changed.
            if( changed == false )
            {
                return;
            }

            // The view fills the frame with `MATCH_PARENT`, so the frame's size is the editable
            // area, replacing the real-display estimate from `onCreate`.
            int width = EditLayoutActivity.this.mFrame.getWidth();
            int height = EditLayoutActivity.this.mFrame.getHeight();
            EditLayoutActivity.this.mLayout.updateLayout( EditLayoutActivity.this, width, height );

            String text = EditLayoutActivity.this.getString( R.string.msg_editlayout );

            // With multiple saved layouts, the label names the resolution; otherwise it names the
            // orientation.
            if( LayoutPreferences.isEnabledSaveMultiple( EditLayoutActivity.this ))
            {
                EditLayoutActivity.this.mTextViewInfo.setText( EditLayoutActivity.this.mLayout.getWidth() + " x " + EditLayoutActivity.this.mLayout.getHeight() + text  );
            }
            else
            {
                if( EditLayoutActivity.this.mLayout.isLandscape() )
                {
                    EditLayoutActivity.this.mTextViewInfo.setText( EditLayoutActivity.this.getString( R.string.pref_title_vpad_edit_layout_landscape ) + text );
                }
                else
                {
                    EditLayoutActivity.this.mTextViewInfo.setText( EditLayoutActivity.this.getString( R.string.pref_title_vpad_edit_layout_portrait ) + text );
                }
            }
        }

        @Override
        public boolean onTouchEvent( MotionEvent ev )
        {
            // Masking strips the pointer index, so secondary-pointer down/up actions match none of
            // the cases and are ignored.
            int action = ev.getAction() & MotionEvent.ACTION_MASK ;

            switch( action )
            {
            case MotionEvent.ACTION_DOWN:      // 最初の指がタッチした
                onDown( (int) ev.getX(), (int) ev.getY() );
                break;

            case MotionEvent.ACTION_UP:                // 指が離された
                onUp( (int) ev.getX(), (int) ev.getY() );
                break;

            case MotionEvent.ACTION_MOVE:              // 指が移動している
                onMove( (int) ev.getX(), (int) ev.getY() );
                break;

            }

            // Returning true for every event keeps the view receiving the rest of each gesture.
            return true;
        }

        /**
         * レイアウトを保存
         */
        private void saveLayout()
        {
            EditLayoutActivity.this.mLayout.saveLayout( EditLayoutActivity.this );
        }

        private void restoreDefault( Context context, int size )
        {
            // After the defaults replace every rect, the selection is dropped so no stale handle
            // is drawn.
            EditLayoutActivity.this.mLayout.restoreDefault( context, size );
            setSelectedItem( null );
            invalidate();
        }
    }

    /**
     * One editable element, bound to `EmuLayout` by its item index. It has no rect of its own:
     * `getRect` returns the layout's live `Rect`, and `move`, `resize`, `setSize` and
     * `setDragMode` write into that object. It is drawn either from one or two bitmaps or as a
     * colored box with a label. A drag stores the starting rect so each move can be computed from
     * it.
     */
    private class LayoutItem
    {
        /**
         * `MOVE` is set by a touch inside the item and `RESIZE` by a touch on its handle. `NONE`
         * ends a drag and triggers the on-screen correction.
         */
        private static final int DRAG_MODE_NONE = 0;
        private static final int DRAG_MODE_MOVE = 1;
        private static final int DRAG_MODE_RESIZE = 2;

        // ハンドルの位置
        private static final int HANDLE_LEFT = 1;
        private static final int HANDLE_RIGHT = 2;
        private static final int HANDLE_TOP = 4;
        private static final int HANDLE_BOTTOM = 8;
        /**
         * Corners are bit sums of one horizontal and one vertical flag. For example, `LEFT_TOP` is
         * 1|4 = 5 and `RIGHT_BOTTOM` is 2|8 = 10.
         */
        private static final int HANDLE_LEFT_TOP = HANDLE_LEFT | HANDLE_TOP;
        private static final int HANDLE_LEFT_BOTTOM = HANDLE_LEFT | HANDLE_BOTTOM;
        private static final int HANDLE_RIGHT_TOP = HANDLE_RIGHT | HANDLE_TOP;
        private static final int HANDLE_RIGHT_BOTTOM = HANDLE_RIGHT | HANDLE_BOTTOM;

        private LayoutView  mParent;
        private boolean		mMovable;				//!< 移動可能
        private boolean		mResizable;			    //!< 大きさ変更可能

        private boolean     mSelected = false;      //!< 選択時
        private Bitmap      mBitmap1 = null;        //!< アイテムのビットマップ
        private Bitmap      mBitmap2 = null;        //!< アイテムのビットマップ(移動中)
        /**
         * The whole normal bitmap is used as the source and scaled into the destination rect at
         * draw time. It stays null when no bitmap was given.
         */
        private Rect        mRectSrc = null;        //!< アイテムのビットマップを登録した時のビットマップ範囲

        private int         mItemIndex = 0;         //!< アイテムインデックス
        private Paint		mPaintBitmap = new Paint();
        private Paint		mPaintText = new Paint();
        private Paint		mPaintBack = new Paint();

        private String      mText = "";                 //!< アイテム名

        private Rect        mHandleRect = null;         //!< ハンドルの範囲（アイテムの周囲）
        /**
         * Zero while unselected. Zero falls to the default (left-top) branch in the switches.
         */
        private int         mHandleCorner = 0;          //!< 選択されたハンドルの位置

        private int         mDragMode = DRAG_MODE_NONE; //!< ドラッグ状態
        /**
         * Only valid between the start and end of a drag; `move` and `resize` read it.
         */
        private Rect        mDragStartRect = null;      //!< ドラッグ開始時のアイテム
        /**
         * Offset added to the rect's center y so the label text is centered vertically.
         */
        private int     mTextCenter = 0;

        /**
         * A resource id of 0 means no bitmap. With no normal bitmap, `draw` falls through to the
         * text branch and draws an empty label on a transparent box.
         */
        private LayoutItem( LayoutView parent, int index, Context context, int normal, int selected, boolean translucent, boolean movable, boolean resizable )
        {
            this.mParent = parent;
            this.mItemIndex = index;
            this.mMovable = movable;
            this.mResizable = resizable;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding at native pixel size avoids density scaling; the drawn size comes only from
            // the destination rect.
            options.inScaled = false;       // ビットマップを拡大縮小しない

            Resources resources = context.getResources();
            if( normal != 0 )
            {
                this.mBitmap1 = BitmapFactory.decodeResource( resources, normal, options );     // 通常状態
                this.mRectSrc = new Rect( 0, 0, this.mBitmap1.getWidth(), this.mBitmap1.getHeight() );
            }
            if( selected != 0 )
            {
                this.mBitmap2 = BitmapFactory.decodeResource( resources, selected, options ); // 移動中
            }

            this.mPaintBitmap.setAntiAlias( true );
        }

        private LayoutItem( LayoutView parent, int index, int backColor, String text, boolean translucent, boolean movable, boolean resizable )
        {
            this.mParent = parent;
            this.mItemIndex = index;
            this.mMovable = movable;
            this.mResizable = resizable;
            this.mText = text;

            this.mPaintBack.setColor( backColor );
            this.mPaintText.setColor( LayoutView.COLOR_TEXT );
            // Text size scales with the layout's density, so `init` must have run before these
            // items are built.
            this.mPaintText.setTextSize( EditLayoutActivity.this.mLayout.getDensity() * LayoutView.TEXT_SIZE );
            this.mPaintText.setAntiAlias( true );
            this.mPaintText.setTextAlign( Paint.Align.CENTER );

            if( translucent )
            {
                // Box and label use 0x99 alpha so the grid and items beneath show through.
                this.mPaintBack.setAlpha( 0x99 );
                this.mPaintText.setAlpha( 0x99 );
            }

            Paint.FontMetrics metrics = this.mPaintText.getFontMetrics();
            // The middle of the text sits at (ascent+descent)/2 above the baseline. For example,
            // ascent −30 and descent 8 give −(−22)/2 = 11, so the baseline goes 11 px below
            // center.
            this.mTextCenter = (int) (-( metrics.ascent + metrics.descent ) / 2);
        }

        /**
         * 指定したXYがこのアイテムにあるか
         * @param x
         * @param y
         * @return
         */
        private boolean contains( int x, int y )
        {
            Rect rect = getRect();
            if( rect == null )
            {
                return false;
            }

            return rect.contains( x, y );
        }

        /**
         * アイテムを描画
         * @param canvas
         */
        private void draw( Canvas canvas )
        {
            // Fetched from the layout on each draw, so edits made anywhere show on the next frame.
            // Null or empty rects are not drawn.
            Rect rectDest = EditLayoutActivity.this.mLayout.getItemRect( this.mItemIndex );
            if( rectDest == null  ||  rectDest.isEmpty() )
            {
                return;
            }
            if( EditLayoutActivity.this.mLayout.isItemEnabled( this.mItemIndex ) == false )
            {   // 無効になっている
                return;
            }

            if( this.mBitmap1 != null  &&  this.mBitmap2 != null )
            {   // 両方のビットマップを登録した時には移動中とそれ以外とを変える
                // The second image marks a move in progress. A resize keeps the normal image.
                Bitmap bitmap = (this.mDragMode == DRAG_MODE_MOVE) ? this.mBitmap2 : this.mBitmap1;
                canvas.drawBitmap( bitmap, this.mRectSrc, rectDest, this.mPaintBitmap );
            }
            else if( this.mBitmap1 != null )
            {   // １つのビットマップを登録した時
                canvas.drawBitmap( this.mBitmap1, this.mRectSrc, rectDest, this.mPaintBitmap );
            }
            else
            {   // ビットマップを登録しなかった時。アイテム名を表示
                canvas.drawRect( rectDest, this.mPaintBack );
                canvas.drawText( this.mText, rectDest.centerX(), rectDest.centerY() + this.mTextCenter, this.mPaintText );
            }

            if( this.mMovable )
            {
                // Only movable items get an outline, red while selected. The fixed AB/YB labels
                // have none.
                drawLines( canvas, rectDest, this.mSelected ? this.mParent.mPaintLine2 : this.mParent.mPaintLine );
            }
            if( this.mResizable )
            {
                // The handle is hidden while moving, because its position is only refreshed when
                // the drag ends.
                if( this.mDragMode != DRAG_MODE_MOVE )
                {
                    drawHandle( canvas );
                }
            }
        }

        private void drawHandle( Canvas canvas )
        {
            if( this.mHandleRect == null )
            {
                return;
            }

            this.mParent.mHandleDrawable.setBounds( this.mHandleRect );
            this.mParent.mHandleDrawable.draw( canvas );
            drawLines( canvas, this.mHandleRect, this.mParent.mPaintLine2 );
        }

        private void drawLines( Canvas canvas, Rect rect, Paint paint )
        {
            canvas.drawLine( rect.left, rect.top, rect.left, rect.bottom, paint );
            canvas.drawLine( rect.left, rect.bottom, rect.right, rect.bottom, paint );
            canvas.drawLine( rect.right, rect.bottom, rect.right, rect.top, paint );
            canvas.drawLine( rect.right, rect.top, rect.left, rect.top, paint );
        }

        /**
         * Multiplied by density in `getHandleRect`. For example, at density 2 the handle is 80 px
         * square.
         */
        private static final int HANDLE_SIZE = 40;          //!< ハンドルの大きさ（dp）

        /**
         * Builds a square of `HANDLE_SIZE` dp touching the rect's chosen corner from outside. For
         * example, at density 2 with left 100 and top 200, `LEFT_TOP` gives (20, 120, 100, 200).
         * Corner 0 uses the left-top case.
         */
        private Rect getHandleRect( int corner )
        {
            Rect rect = getRect();

            int size = (int) (EditLayoutActivity.this.mLayout.getDensity() * HANDLE_SIZE);
            Rect result;

            switch( corner )
            {
            case HANDLE_LEFT_TOP:      // 左上のハンドルを指定したか
            default:                    // 指定しなかった
                result = new Rect( rect.left - size, rect.top - size, rect.left, rect.top );
                break;

            case HANDLE_LEFT_BOTTOM:       // 左下のハンドルを指定したか
                result = new Rect( rect.left - size, rect.bottom, rect.left, rect.bottom + size );
                break;

            case HANDLE_RIGHT_TOP:    // 右上のハンドルを指定したか
                result = new Rect( rect.right, rect.top - size, rect.right + size, rect.top );
                break;

            case HANDLE_RIGHT_BOTTOM:     // 右下のハンドルを指定したか
                result = new Rect( rect.right, rect.bottom, rect.right + size, rect.bottom + size );
                break;
            }

            return result;
        }

        /**
         * Puts the handle on the side with more free room. For example, in a 1000 px wide view, a
         * rect spanning 700–900 has 700 px free on the left against 100 px on the right, so the
         * handle goes left. Ties choose right and bottom.
         */
        private int getHandleCorner()
        {
            Rect rect = getRect();

            int flags = (rect.left > this.mParent.getWidth() - rect.right) ? HANDLE_LEFT : HANDLE_RIGHT;
            if( rect.top > this.mParent.getHeight() - rect.bottom )
            {
                flags |= HANDLE_TOP;
            }
            else
            {
                flags |= HANDLE_BOTTOM;
            }

            return flags;
        }

        private void setSelected( boolean selected )
        {
            this.mSelected = selected;
            if( this.mResizable )
            {
                updateHandleRect();
            }

            // Selection changes always end any drag, which also clamps the rect and refreshes the
            // combined buttons.
            setDragMode( DRAG_MODE_NONE );
        }

        private void setDragMode( int dragMode )
        {
            this.mDragMode = dragMode;

            if( dragMode == DRAG_MODE_NONE )
            {   //!< ドラッグ終了。画面外へのアイテムの補正をする
                // `reviseRect` works on the layout's live rect, so the corrected position is
                // stored directly.
                Rect rect = getRect();
                EmuLayout.reviseRect( EditLayoutActivity.this.mLayout.getWidth(), EditLayoutActivity.this.mLayout.getHeight(), rect );
                updateAB();     // ABボタンの位置を更新
                this.mDragStartRect = null;
            }
            else if( dragMode == DRAG_MODE_MOVE  ||  dragMode == DRAG_MODE_RESIZE )
            {
                // ドラッグ開始時のサイズを保存しておく
                this.mDragStartRect = new Rect( getRect() );
            }
        }

        /**
         * The combined AB and YB buttons have their positions derived by `EmuLayout` from their
         * parts. B feeds both, so moving B refreshes each one that is enabled.
         */
        private void updateAB()
        {
            if( EditLayoutActivity.this.mLayout.isABEnabled() )
            {
                if( this.mItemIndex == EmuLayout.INDEX_BUTTON_A  ||  this.mItemIndex == EmuLayout.INDEX_BUTTON_B )
                {   // Aボタン、Bボタンを移動したときはABボタンの位置を更新
                    EditLayoutActivity.this.mLayout.updateAB();
                }
            }
            if( EditLayoutActivity.this.mLayout.isYBEnabled() )
            {
                if( this.mItemIndex == EmuLayout.INDEX_BUTTON_Y  ||  this.mItemIndex == EmuLayout.INDEX_BUTTON_B )
                {   // Yボタン、Bボタンを移動したときはYBボタンの位置を更新
                    EditLayoutActivity.this.mLayout.updateYB();
                }
            }
        }

        /**
         * The new rect is built from the drag-start rect plus the snapped total delta, clamped to
         * the layout, then copied field by field into the live rect so the layout holds the new
         * position.
         */
        private void move( int dx, int dy )
        {
            Rect rect = getRect();

            Rect assignRect = new Rect( this.mDragStartRect.left + dx, this.mDragStartRect.top + dy, this.mDragStartRect.right + dx, this.mDragStartRect.bottom + dy );
            EmuLayout.reviseRect( EditLayoutActivity.this.mLayout.getWidth(), EditLayoutActivity.this.mLayout.getHeight(), assignRect );

            rect.left = assignRect.left;
            rect.right = assignRect.right;
            rect.top = assignRect.top;
            rect.bottom = assignRect.bottom;

            updateAB();     // ABボタンの位置を更新
        }

		/**
		 * Only dx drives the resize: both sides change by the same amount and dy is ignored. On
		 * the left corners, dragging right shrinks the item. For example, with `RIGHT_BOTTOM` a
		 * start rect of 100–200 on both axes and dx 40 gives right 240 and bottom 240.
		 */
		private void resize( int dx, int dy )
		{
			Rect rect = getRect();

			Rect assignRect = new Rect( this.mDragStartRect );
			// 縦横同じ量で拡大縮小し、ハンドルの反対側の角を基点に補正する
			switch( this.mHandleCorner )
			{
			case HANDLE_LEFT_TOP:
			default:
                assignRect.left += dx;
                assignRect.top += dx;
                EmuLayout.reviseSize( assignRect, this.mItemIndex, HANDLE_RIGHT_BOTTOM, EditLayoutActivity.this.mLayout.getLayoutUnit(), EditLayoutActivity.this.mLayout.getDensity() );
				break;

			case HANDLE_LEFT_BOTTOM:
                assignRect.left += dx;
                assignRect.bottom -= dx;
                EmuLayout.reviseSize( assignRect, this.mItemIndex, HANDLE_RIGHT_TOP, EditLayoutActivity.this.mLayout.getLayoutUnit(), EditLayoutActivity.this.mLayout.getDensity() );
				break;

			case HANDLE_RIGHT_TOP:
                assignRect.right += dx;
                assignRect.top -= dx;
                EmuLayout.reviseSize( assignRect, this.mItemIndex, HANDLE_LEFT_BOTTOM, EditLayoutActivity.this.mLayout.getLayoutUnit(), EditLayoutActivity.this.mLayout.getDensity() );
                break;

            case HANDLE_RIGHT_BOTTOM:
                assignRect.right += dx;
                assignRect.bottom += dx;
                EmuLayout.reviseSize( assignRect, this.mItemIndex, HANDLE_LEFT_TOP, EditLayoutActivity.this.mLayout.getLayoutUnit(), EditLayoutActivity.this.mLayout.getDensity() );
                break;
			}

            EmuLayout.reviseRect( EditLayoutActivity.this.mLayout.getWidth(), EditLayoutActivity.this.mLayout.getHeight(), assignRect );

            rect.left = assignRect.left;
            rect.right = assignRect.right;
            rect.top = assignRect.top;
            rect.bottom = assignRect.bottom;
            // The handle keeps its corner during the drag so it stays under the finger. Which side
            // it sits on is re-chosen only when the drag ends.
            this.mHandleRect = getHandleRect( this.mHandleCorner );
        }

        private void updateHandleRect()
        {
            // Unselected items have no handle, so a touch on the old handle area no longer starts
            // a resize.
            if( this.mSelected )
            {
                this.mHandleCorner = getHandleCorner();
                this.mHandleRect = getHandleRect( this.mHandleCorner );
            }
            else
            {
                this.mHandleCorner = 0;
                this.mHandleRect = null;
            }
        }

        /**
         * Returns the layout's own object, not a copy. Callers that need a scratch rect copy it
         * first, as `setDragMode` and `setSize` do.
         */
        private Rect getRect()
        {
            return EditLayoutActivity.this.mLayout.getItemRect( this.mItemIndex );
        }

        /**
         * Takes only the width and height of the default size for the given step and applies them
         * around the corner opposite the handle. Edits go to a copy, which is corrected and then
         * written into the live rect.
         */
        private void setSize( int size )
        {
            Rect rect = new Rect( getRect() );
            Rect sizeRect = EmuLayout.getItemDefaultSize( this.mItemIndex, size, EditLayoutActivity.this.mLayout.getDensity(), EditLayoutActivity.this.mLayout.getLayoutFlags() );

            int width = sizeRect.right - sizeRect.left;
            int height = sizeRect.bottom - sizeRect.top;

            // ハンドルの反対側の角を基点に大きさを変更
            switch( this.mHandleCorner )
            {
            case HANDLE_LEFT_TOP:
            default:
                rect.top = rect.bottom - height;
                rect.left = rect.right - width;
                EmuLayout.reviseSize( rect, this.mItemIndex, HANDLE_RIGHT_BOTTOM, EditLayoutActivity.this.mLayout.getLayoutUnit(), EditLayoutActivity.this.mLayout.getDensity() );
                break;

            case HANDLE_LEFT_BOTTOM:
                rect.bottom = rect.top + height;
                rect.left = rect.right - width;
                EmuLayout.reviseSize( rect, this.mItemIndex, HANDLE_RIGHT_TOP, EditLayoutActivity.this.mLayout.getLayoutUnit(), EditLayoutActivity.this.mLayout.getDensity() );
                break;

            case HANDLE_RIGHT_TOP:
                rect.top = rect.bottom - height;
                rect.right = rect.left + width;
                EmuLayout.reviseSize( rect, this.mItemIndex, HANDLE_LEFT_BOTTOM, EditLayoutActivity.this.mLayout.getLayoutUnit(), EditLayoutActivity.this.mLayout.getDensity() );
                break;

            case HANDLE_RIGHT_BOTTOM:
                rect.right = rect.left + width;
                rect.bottom = rect.top + height;
                EmuLayout.reviseSize( rect, this.mItemIndex, HANDLE_LEFT_TOP, EditLayoutActivity.this.mLayout.getLayoutUnit(), EditLayoutActivity.this.mLayout.getDensity() );
                break;
            }

            EmuLayout.reviseRect( EditLayoutActivity.this.mLayout.getWidth(), EditLayoutActivity.this.mLayout.getHeight(), rect );

            // Copies field by field so the layout's stored `Rect` object keeps its identity.
            Rect dstRect = getRect();
            dstRect.left = rect.left;
            dstRect.right = rect.right;
            dstRect.top = rect.top;
            dstRect.bottom = rect.bottom;
            // Without a selected handle, the corner is 0, so the new handle goes at the left-top;
            // only the view's current selection shows it.
            this.mHandleRect = getHandleRect( this.mHandleCorner );
        }
    }
}
