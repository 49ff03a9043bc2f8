/*
 * Shows an optional purchase prompt driven by string resources looked up by name at runtime, so a
 * build without them hides the menu item or shows nothing. preparePurchaseMenu titles or removes
 * the purchase menu item. showPurchaseMessage shows a dialog whose OK button opens the stored URL
 * through showGooglePlay.
 */
package com.dormevex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.dormevex.emu.R;

//購入案内を扱うクラス

public class PurchaseMan {

/*****************************************************************
  *
  *  購入メニュー処理
  *
  *  @param  context   コンテキスト
  *          menu      メニュー
  *
  *****************************************************************/
  static public void preparePurchaseMenu(Context context, Menu menu){
    MenuItem menuItem;
    int id;

    menuItem = menu.findItem(R.id.menu_purchase);
    if(menuItem == null){
      return;
    }
    // getIdentifier returns 0 when no string named purchase_menu exists, and the item is then
    // removed from the menu.
    id = context.getResources().getIdentifier("purchase_menu", "string", context.getPackageName());
    if(id == 0){
      menu.removeItem(R.id.menu_purchase);
      return;
    }
    menuItem.setTitle(context.getString(id));
  }

/*****************************************************************
  *
  *  GooglePlay画面へと飛ぶ
  *
  *  @param  activity  アクティビティ（呼び出し相手）
  *          url       URL
  *
  *****************************************************************/
  static public void showGooglePlay(Activity activity, String url){
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // NEW_TASK opens the viewer as its own task; if no app can handle the URL, the exception is
    // swallowed and nothing happens.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try{
      activity.startActivity(intent);
    }catch (Exception e){
    }
  }

/*****************************************************************
  *
  *  購入メッセージを表示する
  *
  *****************************************************************/
  static public void showPurchaseMessage(final Activity activity){
    int id;
    int id2;
    int id3;
    id = activity.getResources().getIdentifier("purchase_menu", "string", activity.getPackageName());
    id2 = activity.getResources().getIdentifier("purchase_message", "string", activity.getPackageName());
    id3 = activity.getResources().getIdentifier("purchase_url", "string", activity.getPackageName());
    // All three strings are required; if any one is missing, no dialog is shown.
    if(id == 0){
      return;
    }
    if(id2 == 0){
      return;
    }
    if(id3 == 0){
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(activity.getString(id));
    builder.setMessage(activity.getString(id2));
    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialog, int which){
        showGooglePlay( activity,
                        activity.getString(id3));
      }
    });
    // Cancel only closes the dialog.
    builder.setNegativeButton(R.string.button_cancel, null);
    builder.show();
  }

}
