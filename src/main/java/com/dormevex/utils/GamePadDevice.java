/*
 * Holds one gamepad's key configuration: a list of Button objects built from parallel static
 * tables, plus name, device, descriptor, enable, player and MOGA fields, all stored in numbered
 * slots of a private SharedPreferences file. The static loadPreferences scans slots 0 to 63 and
 * builds one object per used slot. It does this through the instance loadPreferences, which
 * overwrites the key codes of the buttons the constructor created. savePreferences claims the
 * first free slot on the first save and keeps that id, so later saves and clearPreferences address
 * the same slot. Which buttons exist depends on EmuEngine.flagOn checks made when the object is
 * built.
 */
package com.dormevex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;

import java.util.ArrayList;

//ゲームパッド設定のキー設定をまとめるクラス

public class GamePadDevice {

  //プレイヤー指定なし
  public static final int PLAYER_AUTO = 0;

  //最大デバイス数　64個
  public static final int MAX_DEVICE = 64;

  //ボタンの定義
  public static final String BUTTON_A = "A";
  public static final String BUTTON_B = "B";
  public static final String BUTTON_X = "X";
  public static final String BUTTON_Y = "Y";
  public static final String BUTTON_L = "L";
  public static final String BUTTON_R = "R";
  public static final String BUTTON_SELECT = "Select";
  public static final String BUTTON_START = "Start";
  /**
   * Up, Down, Left and Right are the only names whose default key code is not KEYCODE_UNKNOWN;
   * they start on the matching D-pad codes.
   */
  public static final String BUTTON_UP = "Up";
  public static final String BUTTON_DOWN = "Down";
  public static final String BUTTON_LEFT = "Left";
  public static final String BUTTON_RIGHT = "Right";
  /**
   * The four turbo names map to the same emulator bits as A, B, X and Y in both player tables;
   * only TableButtonTurbo tells a turbo entry apart from its plain button.
   */
  public static final String BUTTON_TURBOA = "TurboA";
  public static final String BUTTON_TURBOB = "TurboB";
  public static final String BUTTON_TURBOX = "TurboX";
  public static final String BUTTON_TURBOY = "TurboY";
  public static final String BUTTON_TURBOL = "TurboL";
  public static final String BUTTON_TURBOR = "TurboR";

  //機能の定義
  public static final String FUNCTION_MENU = "Menu";
  /**
   * Function entries carry emulator code 0 in both player tables, so they set no emulator button
   * bit.
   */
  public static final String FUNCTION_SCREENSHOT = "ScreenShot";
  public static final String FUNCTION_QUICKSAVE = "QuickSave";
  public static final String FUNCTION_QUICKLOAD = "QuickLoad";
  public static final String FUNCTION_FASTFORWARD = "FastForward";

  //プレファレンスのファイル名とキー
  private static final String PREFS_GAMEDEVICE = "gamepad_device";

  /**
   * Each key gets the slot number appended, e.g. slot 3 gives "gamepad_name3".
   */
  private static final String PREF_NAME = "gamepad_name";
  /**
   * This has the same text as the file name PREFS_GAMEDEVICE, so its per-slot key doubles as the
   * slot-in-use marker that the loaders and savePreferences test with PREFS_GAMEDEVICE + idx.
   */
  private static final String PREF_DEVICE = "gamepad_device";
  private static final String PREF_ENABLE = "gamepad_enable";
  private static final String PREF_PLAYER = "gamepad_player";
  /**
   * Button keys take the form prefix, slot, underscore, button name, e.g. "gamepad_button3_Up".
   */
  private static final String PREF_BUTTON = "gamepad_button";
  private static final String PREF_MOGA = "gamepad_moga";
  private static final String PREF_DESCRIPTOR = "gamepad_descriptor";

  //サポートするボタンコードリスト
  public static final String[] TableButtonNames = {
    BUTTON_A,
    BUTTON_B,
    BUTTON_X,
    BUTTON_Y,
    BUTTON_L,
    BUTTON_R,
    BUTTON_SELECT,
    BUTTON_START,
    BUTTON_UP,
    BUTTON_DOWN,
    BUTTON_LEFT,
    BUTTON_RIGHT,
    BUTTON_TURBOA,
    BUTTON_TURBOB,
    BUTTON_TURBOX,
    BUTTON_TURBOY,
    FUNCTION_MENU,
    FUNCTION_SCREENSHOT,
    FUNCTION_QUICKSAVE,
    FUNCTION_QUICKLOAD,
    FUNCTION_FASTFORWARD
  };

  //サポートするボタンのキーコードリスト
  public static final int[] TableButtonKeyCodes = {
    KeyEvent.KEYCODE_UNKNOWN,         //BUTTON_A
    KeyEvent.KEYCODE_UNKNOWN,         //BUTTON_B
    KeyEvent.KEYCODE_UNKNOWN,         //BUTTON_X
    KeyEvent.KEYCODE_UNKNOWN,         //BUTTON_Y
    KeyEvent.KEYCODE_UNKNOWN,         //BUTTON_L
    KeyEvent.KEYCODE_UNKNOWN,         //BUTTON_R
    KeyEvent.KEYCODE_UNKNOWN,         //BUTTON_SELECT
    KeyEvent.KEYCODE_UNKNOWN,         //BUTTON_START
    KeyEvent.KEYCODE_DPAD_UP,         //BUTTON_UP
    KeyEvent.KEYCODE_DPAD_DOWN,       //BUTTON_DOWN
    KeyEvent.KEYCODE_DPAD_LEFT,       //BUTTON_LEFT
    KeyEvent.KEYCODE_DPAD_RIGHT,      //BUTTON_RIGHT
    KeyEvent.KEYCODE_UNKNOWN,         //BUTTON_TURBOA
    KeyEvent.KEYCODE_UNKNOWN,         //BUTTON_TURBOB
    KeyEvent.KEYCODE_UNKNOWN,         //BUTTON_TURBOX
    KeyEvent.KEYCODE_UNKNOWN,         //BUTTON_TURBOY
    KeyEvent.KEYCODE_UNKNOWN,         //FUNCTION_MENU
    KeyEvent.KEYCODE_UNKNOWN,         //FUNCTION_SCREENSHOT
    KeyEvent.KEYCODE_UNKNOWN,         //FUNCTION_QUICKSAVE
    KeyEvent.KEYCODE_UNKNOWN,         //FUNCTION_QUICKLOAD
    KeyEvent.KEYCODE_UNKNOWN,         //FUNCTION_FASTFORWARD
  };

  //サポートするエミュレータ用ボタンコードリスト 第1プレイヤー
  public static final int[] TableButtonEmuCodes1 = {
    0x00000001,         //BUTTON_A
    0x00000002,         //BUTTON_B
    0x00000400,         //BUTTON_X
    0x00000800,         //BUTTON_Y
    0x00000100,         //BUTTON_L
    0x00000200,         //BUTTON_R
    0x00000004,         //BUTTON_SELECT
    0x00000008,         //BUTTON_START
    0x00000010,         //BUTTON_UP
    0x00000020,         //BUTTON_DOWN
    0x00000040,         //BUTTON_LEFT
    0x00000080,         //BUTTON_RIGHT
    0x00000001,         //BUTTON_TURBOA
    0x00000002,         //BUTTON_TURBOB
    0x00000400,         //BUTTON_TURBOX
    0x00000800,         //BUTTON_TURBOY
    0,                  //FUNCTION_MENU
    0,                  //FUNCTION_SCREENSHOT
    0,                  //FUNCTION_QUICKSAVE
    0,                  //FUNCTION_QUICKLOAD
    0                   //FUNCTION_FASTFORWARD
  };

  //サポートするエミュレータ用ボタンコードリスト 第2プレイヤー
  public static final int[] TableButtonEmuCodes2 = {
    0x00001000,         //BUTTON_A
    0x00002000,         //BUTTON_B
    0x00400000,         //BUTTON_X
    0x00800000,         //BUTTON_Y
    0x00100000,         //BUTTON_L
    0x00200000,         //BUTTON_R
    0x00004000,         //BUTTON_SELECT
    0x00008000,         //BUTTON_START
    0x00010000,         //BUTTON_UP
    0x00020000,         //BUTTON_DOWN
    0x00040000,         //BUTTON_LEFT
    0x00080000,         //BUTTON_RIGHT
    0x00001000,         //BUTTON_TURBOA
    0x00002000,         //BUTTON_TURBOB
    0x00400000,         //BUTTON_TURBOX
    0x00800000,         //BUTTON_TURBOY
    0,                  //FUNCTION_MENU
    0,                  //FUNCTION_SCREENSHOT
    0,                  //FUNCTION_QUICKSAVE
    0,                  //FUNCTION_QUICKLOAD
    0                   //FUNCTION_FASTFORWARD
  };

  //サポートするボタンのTurbo指定リスト
  public static final boolean[] TableButtonTurbo = {
    false,         //BUTTON_A
    false,         //BUTTON_B
    false,         //BUTTON_X
    false,         //BUTTON_Y
    false,         //BUTTON_L
    false,         //BUTTON_R
    false,         //BUTTON_SELECT
    false,         //BUTTON_START
    false,         //BUTTON_UP
    false,         //BUTTON_DOWN
    false,         //BUTTON_LEFT
    false,         //BUTTON_RIGHT
    true,          //BUTTON_TURBOA
    true,          //BUTTON_TURBOB
    true,          //BUTTON_TURBOX
    true,          //BUTTON_TURBOY
    false,         //FUNCTION_MENU
    false,         //FUNCTION_SCREENSHOT
    false,         //FUNCTION_QUICKSAVE
    false,         //FUNCTION_QUICKLOAD
    false          //FUNCTION_FASTFORWARD
  };

  //ボタンコード文字列リソースID
  public int[] TableButtonResId = {
    R.string.title_gamepad_button_a,
    R.string.title_gamepad_button_b,
    R.string.title_gamepad_button_x,
    R.string.title_gamepad_button_y,
    R.string.title_gamepad_button_l,
    R.string.title_gamepad_button_r,
    R.string.title_gamepad_button_select,
    R.string.title_gamepad_button_start,
    R.string.title_gamepad_button_up,
    R.string.title_gamepad_button_down,
    R.string.title_gamepad_button_left,
    R.string.title_gamepad_button_right,
    R.string.title_gamepad_button_turboa,
    R.string.title_gamepad_button_turbob,
    R.string.title_gamepad_button_turbox,
    R.string.title_gamepad_button_turboy,
    R.string.title_gamepad_function_menu,
    R.string.title_gamepad_function_screenshot,
    R.string.title_gamepad_function_quicksave,
    R.string.title_gamepad_function_quickload,
    R.string.title_gamepad_function_fastforward
  };

  //サポートするゲームパッドのボタンクラス
  public class Button{
    public String name;         //ボタンコード文字列
    public int resId;           //ボタン用文字列リソースID
    /**
     * True only for the four turbo entries, which share emulator codes with their plain buttons.
     */
    public boolean turbo;
    /**
     * Starts at the table default and is replaced by the stored value in loadPreferences; this is
     * the only per-button value that is saved.
     */
    public int keyCode;         //キー入力に対するキーコード
    /**
     * Bit mask for player 1; every player-1 value in the table fits in the low 12 bits.
     */
    public int emuCode1;        //第1プレイヤーに対するキーコード
    /**
     * In the shown tables each player-2 code is the player-1 code shifted left 12 bits, e.g. A 0x1
     * becomes 0x1000 and X 0x400 becomes 0x400000.
     */
    public int emuCode2;        //第2プレイヤーに対するキーコード

    /**
     * Takes one column of the parallel tables. createEmptyButtons passes the entries at the same
     * index from all six tables, so a new button must go at the same position in every table, or
     * indexing past a shorter table throws ArrayIndexOutOfBoundsException.
     */
    public Button(String _name, int _keyCode,   int _emuCode1,      int _emuCode2,      boolean _turbo,     int _resId){
      name      = _name;
      keyCode   = _keyCode;
      emuCode1  = _emuCode1;
      emuCode2  = _emuCode2;
      turbo     = _turbo;
      resId     = _resId;
    }

    //ボタンの比較定義
    //クラスの同一性は無視し、キーコードが同じならtrue
    public boolean equals(Button each){
      // Overloads rather than overrides Object.equals, so it is chosen only when the argument's
      // static type is Button. Only keyCode is compared, so two different buttons bound to the
      // same key count as equal.
      if(each == null){
         return false;
      }
      if(keyCode != each.keyCode){
        return false;
      }
      return true;
    }

  }

  //ボタンセーブIDインデックス
  private int mSaveId = -1;

  /**
   * These fields mirror the per-slot preference entries one to one, and their initial values equal
   * the defaults loadPreferences uses for missing keys; mSaveId stays -1 until a slot is loaded or
   * claimed.
   */
  private String mName = "";
  private String mDevice = "";
  private boolean mEnable = true;
  private int mPlayer = PLAYER_AUTO;
  private boolean mMoga = false;
  private String mDescriptor = "";

  //サポートボタンオブジェクトリスト
  private ArrayList<Button> mButtons = new ArrayList<Button>();

  /**
   * Indexed by player number: 0 for PLAYER_AUTO, 1 and 2 for the players; filled from resources in
   * the constructor.
   */
  private String mPlayerName[] = new String[3];

/*****************************************************************
  *
  *  コンストラクタ
  *
  *****************************************************************/
  public GamePadDevice(Context context){
    // Buttons are built first so that a later loadPreferences call has a list whose key codes it
    // can overwrite.
    createEmptyButtons();
    mPlayerName[PLAYER_AUTO]  = context.getString(R.string.title_gamepad_player_auto);
    mPlayerName[1]            = context.getString(R.string.title_gamepad_player1);
    mPlayerName[2]            = context.getString(R.string.title_gamepad_player2);
  }

/*****************************************************************
  *
  *  空のボタンリストを生成
  *
  *****************************************************************/
  private void createEmptyButtons(){
    mButtons.clear();
    // Walks the tables in order, so mButtons keeps table order minus the skipped entries; e.g.
    // with neither flag on, L, R, X, Y, TurboX and TurboY are dropped and 15 of the 21 entries
    // remain.
    for(int idx = 0; idx < TableButtonNames.length; ++idx){
      //L/Rボタンを使わない場合
      if( ! EmuEngine.flagOn(256, 64)){
        if(                       TableButtonNames[idx].equals(GamePadDevice.BUTTON_L) ||
                                  TableButtonNames[idx].equals(GamePadDevice.BUTTON_R) ||
                                  TableButtonNames[idx].equals(GamePadDevice.BUTTON_TURBOL) ||
                                  TableButtonNames[idx].equals(GamePadDevice.BUTTON_TURBOR)){
        continue;
        }
      }
      //XYボタンを使わない場合
      if( ! EmuEngine.flagOn(256, 32)){
        if(                       TableButtonNames[idx].equals(GamePadDevice.BUTTON_X) ||
                                  TableButtonNames[idx].equals(GamePadDevice.BUTTON_Y) ||
                                  TableButtonNames[idx].equals(GamePadDevice.BUTTON_TURBOX) ||
                                  TableButtonNames[idx].equals(GamePadDevice.BUTTON_TURBOY)){
        continue;
        }
      }
      Button newButton = new Button(  TableButtonNames[idx],
                                      TableButtonKeyCodes[idx],
                                      TableButtonEmuCodes1[idx],
                                      TableButtonEmuCodes2[idx],
                                      TableButtonTurbo[idx],
                                      TableButtonResId[idx]);
      mButtons.add(newButton);
    }
  }

/*****************************************************************
  *
  *  入力デバイスの記述子の取得
  *
  *****************************************************************/
  static public String getInputDeviceDescriptor(int deviceId){
    // Returns an empty string instead of null when the id has no device or the device reports no
    // descriptor, so callers can call equals on the result directly.
    InputDevice device = InputDevice.getDevice(deviceId);
    if(device == null){
      return "";
    }
    String descriptor = device.getDescriptor();
    return ( descriptor != null) ? descriptor : "";
  }

/*****************************************************************
  *
  *  入力デバイスの名前を取得(但し特殊キーは除く)
  *
  *****************************************************************/
  static public String getInputDeviceName(int deviceId){
    // Two ids return fixed labels without asking InputDevice; any other id uses the device's own
    // name, or an empty string if the device is gone or unnamed.
    switch(deviceId){
    case 0:
      return "Default";
    case 5120:
      //Gametelのデバイス
      return "Gametel Android mode";
    default:
      break;
    }
    InputDevice device = InputDevice.getDevice(deviceId);
    if(device == null){
      return "";
    }
    String name = device.getName();
    return ( name != null) ? name : "";
  }

/*****************************************************************
  *
  *  ゲームパッド設定をプレファレンス管理領域から読み込む
  *
  *  return  Null          見つからなかった
  *          オブジェクト
  *
  *****************************************************************/
  static public GamePadDevice[] loadPreferences(Context context){
    int idx;
    int cnt;

    // A slot counts as used when the key PREFS_GAMEDEVICE + idx exists, which is the per-slot
    // device-name entry written by savePreferences.
    SharedPreferences preference = context.getSharedPreferences(PREFS_GAMEDEVICE, Context.MODE_PRIVATE);
    //該当箇所が何個あるかカウント
    for(cnt = idx = 0; idx < MAX_DEVICE; ++idx){
      if(preference.contains(PREFS_GAMEDEVICE + idx)){
        ++cnt;
      }
    }
    // No stored configuration gives null, not an empty array, so callers must null-check.
    if(cnt == 0){ return null; }
    GamePadDevice[] result = new GamePadDevice[cnt];
    //該当箇所からそれぞれ設定を読み込む
    for(cnt = idx = 0; idx < MAX_DEVICE; ++idx){
      if(preference.contains(PREFS_GAMEDEVICE + idx)){
        GamePadDevice newObject = new GamePadDevice(context);
        newObject.loadPreferences(context, idx);
        result[cnt++] = newObject;
      }
    }
    return result;
  }

/*****************************************************************
  *
  *  ゲームパッド設定をプレファレンス管理領域からクリアする
  *
  *****************************************************************/
  public void clearPreferences(Context context){
    // A configuration that was never loaded or saved has nothing to remove.
    if(mSaveId == -1){
      return;
    }
    SharedPreferences preference = context.getSharedPreferences(PREFS_GAMEDEVICE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preference.edit();
    //まず基本部分を削除
    editor.remove( PREF_NAME + mSaveId);
    editor.remove( PREF_DEVICE + mSaveId);
    editor.remove( PREF_ENABLE + mSaveId);
    editor.remove( PREF_PLAYER + mSaveId);
    editor.remove( PREF_MOGA + mSaveId);
    editor.remove( PREF_DESCRIPTOR + mSaveId);
    //続いてボタン設定を削除
    for(int idx = 0; idx < mButtons.size(); ++idx){
      Button that = mButtons.get( idx );
      editor.remove( PREF_BUTTON + mSaveId + "_" + that.name);
    }
    //変更を確定
    editor.commit();
  }

/*****************************************************************
  *
  *  同一性の比較定義
  *
  *****************************************************************/
  public boolean equals(GamePadDevice each){
    // Also an overload of Object.equals. It compares every stored field including the slot id,
    // then compares buttons pairwise by key code at the same indices. Both lists must therefore be
    // built under the same flags, and the other list must be at least as long.
    if(each == null){
       return false;
    }
    if(mSaveId != each.getSaveId()){
      return false;
    }
    if(mName.equals(each.getName()) != true){
      return false;
    }
    if(mDevice.equals(each.getDeviceName()) != true){
      return false;
    }
    if(mEnable != each.getEnable()){
      return false;
    }
    if(mPlayer != each.getPlayer()){
      return false;
    }
    if(mMoga != each.getMoga()){
      return false;
    }
    if(mDescriptor.equals(each.getDescriptor()) != true){
      return false;
    }
    for(int idx = 0; idx < mButtons.size(); ++idx){
      Button that = mButtons.get( idx );
      if(that.equals( each.getButtons().get( idx ))){
        continue;
      }
      return false;
    }

    return true;
  }

/*****************************************************************
  *
  *  ボタンオブジェクトのリスト取得
  *
  *****************************************************************/
  public ArrayList<Button> getButtons(){
    // Returns the live list, so key codes changed through it are what savePreferences writes.
    return mButtons;
  }

/*****************************************************************
  *
  *  記述子文字列を取得する
  *
  *****************************************************************/
  public String getDescriptor(){
    return mDescriptor;
  }

/*****************************************************************
  *
  *  ゲームパッドキー設定のデバイス名を取得する
  *
  *****************************************************************/
  public String getDeviceName(){
    return mDevice;
  }

  public boolean getEnable(){
    return mEnable;
  }

  public boolean getMoga(){
    return mMoga;
  }

/*****************************************************************
  *
  *  キー設定の名前を取得する
  *
  *****************************************************************/
  public String getName(){
    return mName;
  }

  public int getPlayer(){
    return mPlayer;
  }

/*****************************************************************
  *
  *  選択しているプレイヤー名を取得
  *
  *  return  プレイヤー名文字列
  *
  *****************************************************************/
  public String getPlayerName(){
    // Player values other than 1 and 2 fall back to the automatic label, so a value set through
    // setPlayer never indexes past the three-entry name array.
    switch(mPlayer){
    case 1:
      return mPlayerName[mPlayer];
    case 2:
      return mPlayerName[mPlayer];
    default:
      break;
    }
    return mPlayerName[PLAYER_AUTO];
  }

/*****************************************************************
  *
  *  Saveから読み込まれた際のインデックス取得
  *
  *****************************************************************/
  public int getSaveId(){
    return mSaveId;
  }

/*****************************************************************
  *
  *  ゲームパッド設定をプレファレンス管理領域から読み込む
  *
  *****************************************************************/
  public void loadPreferences(Context context, int saveId){
    SharedPreferences preference = context.getSharedPreferences(PREFS_GAMEDEVICE, Context.MODE_PRIVATE);
    // An absent slot leaves the object untouched, including mSaveId.
    if( ! preference.contains(PREFS_GAMEDEVICE + saveId)){
      return;
    }
    // Set before reading so the keys below, and any later save or clear, use this slot.
    mSaveId = saveId;
    //まず基本部分を処理
    mName = preference.getString(PREF_NAME + mSaveId, "");
    mDevice = preference.getString(PREF_DEVICE + mSaveId, "");
    mEnable = preference.getBoolean(PREF_ENABLE + mSaveId, true);
    mPlayer = preference.getInt(PREF_PLAYER + mSaveId, PLAYER_AUTO);
    mMoga = preference.getBoolean(PREF_MOGA + mSaveId, false);
    mDescriptor = preference.getString(PREF_DESCRIPTOR + mSaveId, "");
    //続いてボタン設定を処理
    for(int idx = 0; idx < mButtons.size(); ++idx){
      Button that = mButtons.get( idx );
      // A missing key reads as KEYCODE_UNKNOWN, so a direction saved without a key loses its
      // D-pad default.
      that.keyCode = preference.getInt(PREF_BUTTON + mSaveId + "_" + that.name, KeyEvent.KEYCODE_UNKNOWN);
    }
    //プレイヤー指定が適正かチェック
    switch(mPlayer){
    case 1:
    case 2:
      break;
    default:
      mPlayer = PLAYER_AUTO;
      break;
    }
  }

/*****************************************************************
  *
  *  ゲームパッド設定をプレファレンス管理領域に書き込む
  *
  *****************************************************************/
  public boolean savePreferences(Context context){
    SharedPreferences preference = context.getSharedPreferences(PREFS_GAMEDEVICE, Context.MODE_PRIVATE);
    //まず空場所を確保
    if(mSaveId == -1){
      for(int idx = 0; idx < MAX_DEVICE; ++idx){
        if( ! preference.contains(PREFS_GAMEDEVICE + idx)){
          mSaveId = idx;
          break;
        }
      }
    }
    //場所の確保が出来なかったら失敗にする
    if(mSaveId == -1){
      return false;
    }

    SharedPreferences.Editor editor = preference.edit();
    //まず基本部分を処理
    editor.putString(PREF_NAME + mSaveId, mName);
    editor.putString(PREF_DEVICE + mSaveId, mDevice);
    editor.putBoolean(PREF_ENABLE + mSaveId, mEnable);
    editor.putInt(PREF_PLAYER + mSaveId, mPlayer);
    editor.putBoolean(PREF_MOGA + mSaveId, mMoga);
    editor.putString(PREF_DESCRIPTOR + mSaveId, mDescriptor);
    //続いてボタン設定を処理
    for(int idx = 0; idx < mButtons.size(); ++idx){
      Button that = mButtons.get( idx );
      // Every listed button's key code is written, including D-pad defaults and KEYCODE_UNKNOWN.
      editor.putInt( PREF_BUTTON + mSaveId + "_" + that.name, that.keyCode);
    }
    //変更を確定
    editor.commit();
  return true;
  }

/*****************************************************************
  *
  *  記述子を設定する
  *
  *****************************************************************/
  public void setDescriptor(String mDescriptor){
    this.mDescriptor = mDescriptor;
  }

/*****************************************************************
  *
  *  デバイスに名前を設定する
  *
  *****************************************************************/
  public void setDeviceName(String mDevice){
    this.mDevice = mDevice;
  }

  public void setEnable(boolean mEnable){
    this.mEnable = mEnable;
  }

/*****************************************************************
  *
  *  MOGAかどうか設定する
  *
  *****************************************************************/
  public void setMoga(boolean mMoga){
    this.mMoga = mMoga;
  }

/*****************************************************************
  *
  *  キー設定に名前を設定する
  *
  *****************************************************************/
  public void setName(String mName){
    this.mName = mName;
  }

  /**
   * Stores the value unchecked; getPlayerName and toString map anything other than 1 and 2 to the
   * automatic label.
   */
  public void setPlayer(int mPlayer){
    this.mPlayer = mPlayer;
  }

/*****************************************************************
  *
  *  文字列化した場合
  *
  *****************************************************************/
  @Override
  public String toString(){
    String mark = mName;
    // The player suffix appears only when EmuEngine.flagOn(256, 16) is true; e.g. name "Pad" with
    // player 2 gives "Pad", a newline, then " (" plus the player-2 label plus ")".
    if(EmuEngine.flagOn(256, 16)){
      switch(mPlayer){
      case 1:
        mark += "\n (" + mPlayerName[mPlayer] + ")";
        break;
      case 2:
        mark += "\n (" + mPlayerName[mPlayer] + ")";
        break;
      default:
        mark += "\n (" + mPlayerName[PLAYER_AUTO] + ")";
      }
    }
    return mark;
  }

}
