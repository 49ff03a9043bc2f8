/*
 * Imports one ROM file into the app's own ROM folder. The source comes from the launching intent's
 * data URI or, when there is none, from a document picker. startImport resolves the file name and
 * detects the ROM type in a ProgressAsyncTask. onTaskFinished then checks the type, storage access
 * and duplicates, and asks for confirmation. importFile copies the file on a worker thread and
 * posts registration and finish back to the main looper. mSrcFile, mDstFile and mType carry state
 * between these steps, and closing any error dialog ends the activity.
 */
package com.dormevex.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;
import com.dormevex.utils.AsyncTask;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.ProgressAsyncTask;
import com.dormevex.utils.RomListPreferences;

public class ImportActivity extends BaseActivity {
	private static final int REQ_OPENFILE = 1;

	/**
	 * Holds the ROM type from EmuEngine.getROMType. 0 means not recognised, and it stays 0 when
	 * the file name has no extension.
	 */
	private int mType = 0;
	private ProgressDialog mProgressDlg = null;
	private FileEx	 mSrcFile;
	private FileEx	 mDstFile;

	// check if storage permission granted (always true without legacy storage)
	private boolean checkStoragePermission() {
		if (DirGrantMan.isExternalStorageLegacy() == false)
			return true;

		return (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) ? false : true;
	}

	private void importFile() {
		Handler handler;

		// The dialog cannot be cancelled, so the user cannot back out while the copy runs.
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setCancelable(false);
		mProgressDlg.setMessage(getString(R.string.msg_import_importing));
		// The handler is bound to the main looper, so the posted completion can show a toast and
		// finish the activity.
		handler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The destination folders are made before copying so the copy has somewhere to
				// write.
				FileNameMan.makeDirs(ImportActivity.this);

				FileEx.copyFile(mSrcFile, mDstFile);

				mProgressDlg.dismiss();

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Registers the copied file under its ROM type and flags the ROM list for
						// reloading before returning RESULT_OK to the caller.
						RomListPreferences.addFile(ImportActivity.this, mType, mDstFile);

						Toast.makeText(ImportActivity.this, R.string.msg_import_completed,
								Toast.LENGTH_LONG).show();
						RomListActivity.setReloadView(ImportActivity.this, true);

						mProgressDlg.dismiss();
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}).start();
		mProgressDlg.show();
	}

	private void onTaskFinished() {
		String		srcName;

		srcName = mSrcFile.getRealName();

		// Stops on an unrecognised type, on missing write permission under legacy storage, or when
		// no access to the data folder has been granted.
		if (mType == 0 ||
			checkStoragePermission() == false ||
			!DirGrantMan.isGrantedAccessDataDir(this)) {

			showErrorDialog(String.format(getString(R.string.msg_import_not_available),
					srcName));
			return;
		}

		// The destination keeps the source name inside the embedded ROM folder for this type. An
		// existing file there, or a list entry with that name, also stops the import.
		mDstFile = FileEx.fromUriWithChildPath(this,
				FileNameMan.getEmbeddedRomDir(this, mType).getUri(),
				mSrcFile.getRealName());

		if (mDstFile.exists()) {
			showErrorDialog(String.format(getString(R.string.msg_import_already_imported),
					srcName, EmuEngine.getTypeName(mType)));
			return;
		}

		if (RomListPreferences.isExistFile(this, mType, mSrcFile.getRealName())) {
			showErrorDialog(String.format(getString(R.string.msg_import_already_registered),
					srcName, EmuEngine.getTypeName(mType)));
			return;
		}
		showImportDialog();
	}

	private void showErrorDialog(String message) {
		AlertDialog.Builder builder;

		if (isFinishing())
			return;

		builder = new AlertDialog.Builder(this);
		builder.setTitle(EnvironmentMan.getAppName(this));
		builder.setMessage(message);
		builder.setPositiveButton(R.string.button_ok, null);
		// Every error path ends the activity once this dialog is dismissed, however it is
		// dismissed.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		builder.show();
	}

	private void showImportDialog() {
		AlertDialog.Builder builder;

		if (isFinishing())
			return;

		builder = new AlertDialog.Builder(this);
		builder.setTitle(EnvironmentMan.getAppName(this));
		// The dialog cannot be cancelled, so it ends only through OK or Cancel. Cancel finishes at
		// once, and OK starts the copy, which finishes the activity when done.
		builder.setCancelable(false);
		builder.setMessage(String.format(getString(R.string.msg_import_confirm),
				mSrcFile.getRealName(), EmuEngine.getTypeName(mType)));
		builder.setPositiveButton(R.string.button_ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					importFile();
					dialog.dismiss();
				}
		});
		builder.setNegativeButton(R.string.button_cancel,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}
		});
		builder.show();
	}
	private void showOpenFile() {
		Intent intent;

		// Lets the user pick any openable document. The choice returns through onActivityResult
		// under REQ_OPENFILE.
		intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult2(intent, REQ_OPENFILE);
		} catch (Exception e) {
		}
	}

	private void startImport(Uri srcUri) {
		final String ext;
		String		srcName;

		mSrcFile = FileEx.fromUri(this, srcUri);

		srcName = mSrcFile.getRealName();
		// Without a real name there is no extension or destination name, so the error shows the
		// raw path instead.
		if (srcName == null) {
			srcName = mSrcFile.getRawPath();
			showErrorDialog(String.format(getString(R.string.msg_import_not_available),
					srcName));
			return;
		}
		ext = FileNameMan.getExt(srcName);
		new ProgressAsyncTask(this, new AsyncTask.Callback() {
			@Override
			public Object onTask() {
				// Runs in the background task. A null extension leaves mType at 0, which
				// onTaskFinished rejects.
				if (ext != null)
					mType = EmuEngine.getROMType(ImportActivity.this, mSrcFile, ext);
				return null;
			}
			@Override
			public void onFinish(Object result) {
				onTaskFinished();
			}
		}).start();
	}

	@Override
	public void finish() {
		super.finish();
		// Fades out only when the activity was launched with a data URI, matching the fade applied
		// on entry in onCreate.
		if (getIntent().getData() != null)
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_OPENFILE:
			onOpenFileActivityResult(resultCode, data);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Uri dataUri;

		mDefaultTheme = false;

		super.onCreate(savedInstanceState);

		dataUri = getIntent().getData();

		// No data means the activity was opened to pick a file; otherwise the intent already names
		// the file.
		if (dataUri == null) {
			showOpenFile();
		} else {
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			startImport(dataUri);
		}
	}

	protected void onOpenFileActivityResult(int resultCode, Intent resultData) {
		// A cancelled picker or an empty result ends the activity.
		if (resultCode != RESULT_OK || resultData == null) {
			finish();
			return;
		}
		startImport(resultData.getData());
	}
}
