/*
 * Static wrappers over the app's default SharedPreferences, where each key is a string resource id
 * resolved through context.getString. Integers and floats are stored as strings. getInt and
 * getFloat parse what setInt, setFloat, setDefInt and setDefFloat write, and each default is
 * turned into a string first so a missing key parses back to it. The setDef methods write only
 * when the key is absent, which lets setDefaultPreferences seed values without overwriting user
 * choices. Every write is committed synchronously.
 */
package com.dormevex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.dormevex.emu.R;

public class PreferencesMan {

/*****************************************************************
  *
  *  キー指定のプレファレンスが存在しているかチェック
  *
  *****************************************************************/
  public static boolean contains(Context context, int keyId){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    return preference.contains(context.getString(keyId));
  }

/*****************************************************************
  *
  *  ステート自動ロードを返す
  *
  *****************************************************************/
  public static boolean getAutoLoadState(Context context){
    // Defaults to true when the key has never been written.
    return getBoolean(context, R.string.pref_key_other_auto_load_state, true);
  }

/*****************************************************************
  *
  *  真偽型を取得
  *
  *****************************************************************/
  public static boolean getBoolean(Context context, int keyId, boolean def){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    return preference.getBoolean(context.getString(keyId), def);
  }

/*****************************************************************
  *
  *  浮動小数点数値を取得
  *
  *****************************************************************/
  public static float getFloat(Context context, int keyId, float def){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    // The default also goes through a string, e.g. def 1.5f becomes "1.5" and parses back to 1.5f.
    // A stored value that is not a number throws NumberFormatException, and a value stored as a
    // real float makes getString throw ClassCastException.
    return Float.parseFloat(preference.getString(context.getString(keyId), "" + def));
  }

/*****************************************************************
  *
  *  整数数値を取得
  *
  *****************************************************************/
  public static int getInt(Context context, int keyId, int def){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    // Uses the same string round trip as getFloat, e.g. def 2 reads as "2" and then 2; the key
    // must have been written as a string.
    return Integer.parseInt(preference.getString(context.getString(keyId), "" + def));
  }

/*****************************************************************
  *
  *  文字列を取得
  *
  *****************************************************************/
  public static String getString(Context context, int keyId, String def){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    return preference.getString(context.getString(keyId), def);
  }

/*****************************************************************
  *
  *  デバッグ機能が有効かチェック
  *
  *****************************************************************/
  public static boolean isDebugEnabled(Context context){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    // Reads a fixed key with default false, the same as getBoolean with that key and default.
    return preference.getBoolean(context.getString(R.string.pref_key_other_debug), false);
  }

/*****************************************************************
  *
  *  真偽型を設定
  *
  *****************************************************************/
  public static void setBoolean(Context context, int keyId, boolean bool){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    // commit writes synchronously, and its boolean result is not used.
    preference.edit().putBoolean(context.getString(keyId), bool).commit();
  }

/*****************************************************************
  *
  *  デフォルト値を用いて真偽型を設定（無ければ新規に設定）
  *
  *****************************************************************/
  public static void setDefBoolean(Context context, int keyId, boolean def){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    // Only absent keys are written, so a value the user already chose is kept.
    if(preference.contains(context.getString(keyId)) != true){
      preference.edit().putBoolean(context.getString(keyId), def).commit();
    }
  }

/*****************************************************************
  *
  *  デフォルト値を用いて浮動小数点数値を設定（無ければ新規に設定）
  *
  *****************************************************************/
  public static void setDefFloat(Context context, int keyId, float def){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    if(preference.contains(context.getString(keyId)) != true){
      // Stored as a string so getFloat can parse it back.
      preference.edit().putString(context.getString(keyId), "" + def).commit();
    }
  }

/*****************************************************************
  *
  *  デフォルト値を用いて数値を設定（無ければ新規に設定）
  *
  *****************************************************************/
  public static void setDefInt(Context context, int keyId, int def){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    if(preference.contains(context.getString(keyId)) != true){
      // Stored as a string so getInt can parse it back, e.g. 4 is kept as "4".
      preference.edit().putString(context.getString(keyId), "" + def).commit();
    }
  }

/*****************************************************************
  *
  *  デフォルト値を用いて文字列を設定（無ければ新規に設定）
  *
  *****************************************************************/
  public static void setDefString(Context context, int keyId, String def){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    if(preference.contains(context.getString(keyId)) != true){
      preference.edit().putString(context.getString(keyId), def).commit();
    }
  }

/*****************************************************************
  *
  *  デフォルトのプレファレンスを設定
  *
  *****************************************************************/
  public static void setDefaultPreferences(Context context){
    // Both defaults match their getters.
    setDefInt( context,     R.string.pref_key_layout_orientation,           ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    // Each call fills only keys that are still missing, so running this on every start keeps user
    // settings.
    setDefBoolean( context, R.string.pref_key_other_auto_load_state,        true);
  }

/*****************************************************************
  *
  *  浮動小数点数値を設定
  *
  *****************************************************************/
  public static void setFloat(Context context, int keyId, float value){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    // Written as a string to match getFloat.
    preference.edit().putString(context.getString(keyId), "" + value).commit();
  }

/*****************************************************************
  *
  *  数値を設定
  *
  *****************************************************************/
  public static void setInt(Context context, int keyId, int value){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    // Written as a string; getInt parses it back.
    preference.edit().putString(context.getString(keyId), "" + value).commit();
  }

/*****************************************************************
  *
  *  プレファレンスに従って画面向きを設定
  *
  *****************************************************************/
  public static void setRequestedOrientation(Activity activity){
    // The stored orientation string is parsed to an int and passed to the activity; an unset key
    // gives SCREEN_ORIENTATION_UNSPECIFIED.
    activity.setRequestedOrientation( PreferencesMan.getInt(  activity,
                                                              R.string.pref_key_layout_orientation,
                                                              ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
  }

/*****************************************************************
  *
  *  文字列を設定
  *
  *****************************************************************/
  public static void setString(Context context, int keyId, String value){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    preference.edit().putString(context.getString(keyId), value).commit();
  }

}
