/*
 * Bridges MOGA controller key events to a Callback on the main thread. init obtains the
 * controller, creates a main-looper Handler and registers this object as the listener. onKeyEvent
 * packs the id, key code and controller version into a MogaEvent and posts it with the key action
 * as the message code, and onHandleMessage turns it into onMogaKeyDown or onMogaKeyUp. onPause,
 * onResume and uninit forward to the controller only while init has left it non-null.
 */
package com.dormevex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

public class MogaHelper implements ControllerListener {

  //MOGAコントローラのバージョンを示す定数値
  public static final String NAME_MOGA     = "MOGA";       //バージョン != 1
  public static final String NAME_MOGAPRO  = "MOGAPRO";    //バージョン == 1

  //MOGAの入力を伝える場合
  public interface Callback{
    public void onMogaKeyDown(int id, String moga, int keyCode);
    public void onMogaKeyUp(int id, String moga, int keyCode);
  }

  /**
   * Set only when init succeeds; onKeyEvent drops events while it is null.
   */
  public Callback mCallback = null;

  private Controller mController = null;

  private Handler mHandler = null;

  private class MogaEvent{
    int id;
    int keyCode;
    int version;
  }

/*****************************************************************
  *
  *  Mogaメッセージ処理
  *
  *****************************************************************/
  private void onHandleMessage(Message msg){
    // msg.what carries the controller KeyEvent action, and other codes are ignored. Version 1 is
    // reported as "MOGAPRO" and any other version as "MOGA".
    MogaEvent event = (MogaEvent)msg.obj;
    switch(msg.what) {
    case KeyEvent.ACTION_DOWN:
      mCallback.onMogaKeyDown(event.id,
                         (event.version != 1 ? MogaHelper.NAME_MOGA : MogaHelper.NAME_MOGAPRO),
                         event.keyCode);
      break;
    case KeyEvent.ACTION_UP:
      mCallback.onMogaKeyUp(event.id,
                         (event.version != 1 ? MogaHelper.NAME_MOGA : MogaHelper.NAME_MOGAPRO),
                         event.keyCode);
      break;
    }
  }

/*****************************************************************
  *
  *  一連の初期化処理
  *
  *****************************************************************/
  public void init(Context context, Callback callback){
    mController = Controller.getInstance(context);
    if(mController == null){
      return;
    }
    if(mHandler == null){
      // Created once and bound to the main looper, so callbacks run on the main thread whichever
      // thread delivers controller events.
      mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg){
          onHandleMessage(msg);
        }
      };
    }
    try{
      mController.init();
      mController.setListener(this, null);
      mCallback = callback;
    }catch(Exception e){
      // If init or setListener throws, the controller is released and nulled so later calls become
      // no-ops, and mCallback is left unset.
      mController.exit();
      mController = null;
    }
  }

/*****************************************************************
  *
  *  キーイベント時処理
  *
  *****************************************************************/
  @Override
  public void onKeyEvent(KeyEvent event){
    if(mCallback == null){
      return;
    }
    if(mController == null){
      return;
    }
    MogaEvent mogaEvent = new MogaEvent();
    mogaEvent.id        = event.getControllerId();
    //ステート4 = コントローラのバージョン
    mogaEvent.version   = mController.getState(4);
    mogaEvent.keyCode   = event.getKeyCode();
    // The action becomes the message code, e.g. ACTION_DOWN is dispatched to onMogaKeyDown.
    mHandler.sendMessage(mHandler.obtainMessage(event.getAction(), mogaEvent));
  }

/*****************************************************************
  *
  *  モーションイベント時処理（何もしない）
  *
  *****************************************************************/
  @Override
  public void onMotionEvent(MotionEvent event){
  }

/*****************************************************************
  *
  *  一時停止時処理
  *
  *****************************************************************/
  public void onPause(){
    if(mController == null){
      return;
    }
    mController.onPause();
  }

/*****************************************************************
  *
  *  再開時処理
  *
  *****************************************************************/
  public void onResume(){
    if(mController == null){
      return;
    }
    mController.onResume();
  }

/*****************************************************************
  *
  *  ステートイベント時処理（何もしない）
  *
  *****************************************************************/
  @Override
  public void onStateEvent(StateEvent event){
  }

/*****************************************************************
  *
  *  一連の後始末
  *
  *****************************************************************/
  public void uninit(){
    if(mController == null){
      return;
    }
    mController.exit();
    // Nulling makes later onPause, onResume and onKeyEvent return early; init must be called again
    // to reconnect.
    mController = null;
  }

}
