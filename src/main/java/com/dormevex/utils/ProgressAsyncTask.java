/*
 * Extends the package's AsyncTask with a centered spinner in a transparent, undimmed,
 * non-cancelable dialog, shown from construction until onFinish. cancel sets a flag that stops
 * onFinish from passing the result to the superclass while still dismissing the dialog.
 */
package com.dormevex.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;

public class ProgressAsyncTask extends AsyncTask{

  private Dialog dialog;
  private FrameLayout layout;
  /**
   * Set by cancel and read only in onFinish; onTask does not check it.
   */
  private boolean cancel;

/*****************************************************************
  *
  *  コンストラクタ
  *
  *****************************************************************/
  public ProgressAsyncTask(Context context, Callback callback){
    super(callback);
    // The dialog appears as soon as the task object is built, before any work runs.
    showProgressBar(context);
  }

/*****************************************************************
  *
  *  スレッドのプログレスバーを表示
  *
  *****************************************************************/
  private void showProgressBar(Context context){
    // Any failure while building or showing the dialog is swallowed and can leave dialog null; the
    // try in onFinish absorbs that on dismiss.
    try{
      LayoutParams params;
      ProgressBar bar;

      layout = new FrameLayout(context);
      params = new LayoutParams( LayoutParams.WRAP_CONTENT,
                                 LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER;
      bar = new ProgressBar(context);
      layout.addView( bar,  -1,
                            params );
      //ダイアログを表示
      dialog = new Dialog(context);
      dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      dialog.getWindow().setDimAmount(0);
      dialog.setContentView(layout);
      // Back presses cannot close it; only onFinish dismisses it.
      dialog.setCancelable(false);
      dialog.show();
    }catch(Exception e){
    }
  }

/*****************************************************************
  *
  *  キャンセル強制
  *
  *****************************************************************/
  public void cancel(){
    cancel = true;
  }

/*****************************************************************
  *
  *  終了時処理
  *
  *****************************************************************/
  @Override
  protected void onFinish(Object result){
    // When cancelled, only the hand-off to the superclass's onFinish is skipped; the dialog is
    // dismissed either way.
    if( ! cancel){
      super.onFinish(result);
    }
    try{
      dialog.dismiss();
    }catch(Exception e){
    }
  }

/*****************************************************************
  *
  *  スレッド処理
  *
  *****************************************************************/
  @Override
  protected Object onTask(){
    return super.onTask();
  }

}
