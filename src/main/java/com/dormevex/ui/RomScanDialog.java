package com.dormevex.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.dormevex.emu.R;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.RomScanRunnable;

/**
* ROMスキャンダイアログ
*/
public class RomScanDialog {
	/**
	* ROMスキャン完了引数インターフェース<br>
	*/
	public interface OnFinishScanListener {
		/**
		* ROMスキャン完了処理<br>
		* @param finished true...スキャン終了。false...キャンセル有り
		* @param romFileCount ROMファイル数総計
		*/
		public void onFinishScan(boolean finished, int romFileCount);
	}

	//ROMスキャン処理
	private RomScanRunnable mRunnable = null;
	//プログレスダイアログ
	private ProgressDialog mProgressDlg = null;
	//スキャンスレッド
	private Thread mThread = null;
	//親Activity
	private Activity mParentActivity;
	//OnFinishScanListener引数
	private OnFinishScanListener mListener;

	/**
	* スレッド間通信ハンドラ
	*/
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// HANDLER_ID_SEARCH_ROM_FINISHED means the scan ended, whether finished or cancelled.
			// The other two refresh the progress text. The handler runs on the main looper, so dialog
			// calls happen on the UI thread.
			switch (msg.what) {
			case RomScanRunnable.HANDLER_ID_SEARCH_ROM_FINISHED:
				//スキャン完了
				finishScan();
				break;
			case RomScanRunnable.HANDLER_ID_UPDATE_SEARCH_PATH:
			case RomScanRunnable.HANDLER_ID_UPDATE_COUNT:
				//スキャン中
				updateProgressMessage();
				break;
			}
		}
	};


	/**
	* Constructor<br>
	*/
	private RomScanDialog(Activity parent, OnFinishScanListener listener) {
		super();
		mParentActivity = parent;
		mListener = listener;
	}

	/**
	* スキャン完了を通知する<br>
	*/
	private void finishScan() {

		if (mRunnable != null) {
			// Scan results are saved only when the scan was not cancelled.
			if (!mRunnable.mCancel) {
				//キャンセル指示されていない場合
				//ROM設定情報を保存
				mRunnable.saveRomListPreferences(mParentActivity);
			}
		}

		if (mProgressDlg != null) {
			//プログレスダイアログを閉じる
			mProgressDlg.dismiss();
		}

		//外部にスキャン完了を通知
		mListener.onFinishScan(!mRunnable.mCancel, mRunnable.getTotalRomPathCount());

		// This undoes the keep-screen-on flag set in startScan.
		mParentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//解放(スレッドも終了しているはず)
		mProgressDlg = null;
		mRunnable = null; mThread = null;
	}

	/**
	* スキャンを新規開始する<br>
	* @param parent 親Activity
	* @param rootFileArr ROMリスト検索カレントディレクトリ(복수 대응)
	* @param listener 完了時リスナ
	* @return RomScanDialogオブジェクト
	*/
	public static RomScanDialog start(Activity parent, FileEx[] rootFileArr, OnFinishScanListener listener) {
		RomScanDialog dlg = new RomScanDialog(parent, listener);
		dlg.startScan(rootFileArr);
		return dlg;
	}

	/**
	* スキャンを開始する<br>
	* @param rootFileArr ROMリスト検索カレントディレクトリ(복수 대응)
	*/
	private void startScan(FileEx[] rootFileArr) {
		// Only one scan runs per object. A second call while a thread exists does nothing.
		if (mThread != null) {	//既にスレッドが立っている場合はreturn
			return;
		}

		//プログレスバー初期化
		mProgressDlg = new ProgressDialog(mParentActivity);
		// The back key cannot close the dialog. Only the Cancel button can, through dialog.cancel,
		// which fires the cancel listener below.
		mProgressDlg.setCancelable(false);		//戻るキーでの終了はさせない
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, 
				mParentActivity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
		});
		mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancelling only sets a flag. The scan thread stops on its own and then sends
				// HANDLER_ID_SEARCH_ROM_FINISHED.
				if ((mRunnable != null) && (mThread != null)) {
					//キャンセル通知
					mRunnable.mCancel = true;
				}
			}
		});
		//プログレスバーメッセージ更新
		updateProgressMessage();
		//プログレスダイアログ表示
		mProgressDlg.show();
		// The screen is kept on for the whole scan and released in finishScan.
		mParentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//スキャン開始
		mRunnable = new RomScanRunnable(mParentActivity, rootFileArr, mHandler);
		mThread = new Thread(mRunnable);
		mThread.start();
	}

	/**
	* スキャン中処理：プログレスバー表示を更新します<br>
	*/
	private void updateProgressMessage() {
		//プログレスメッセージ設定
		if ((mRunnable != null) && (mProgressDlg != null)) {
			StringBuilder message = new StringBuilder();
			message.append(mParentActivity.getString(R.string.msg_romlist_scanning));
			message.append("\n\n");
			message.append(mParentActivity.getString(R.string.msg_romlist_found_count)).append(mRunnable.getTotalRomPathCount());
			message.append("\n");
			message.append(mParentActivity.getString(R.string.msg_romlist_scan_location)).append(mRunnable.mSearchPath);
			mProgressDlg.setMessage(message.toString());
		}
	}

	/**
	* スキャンを強制停止する<br>
	*/
	public void stop() {
		if (mRunnable != null) {
			mRunnable.mCancel = true;
		}
		if (mThread != null) {
			try {
				// This blocks the caller until the scan thread exits. An interrupt is ignored, and
				// the dialog is still dismissed.
				mThread.join();
			}
			catch (InterruptedException e) {
			}
			mThread = null;
		}
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}
}
