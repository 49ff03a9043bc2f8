/*
 * Clears preference files left by an older install and tells the user once. updatePrefsFromJohn
 * checks whether the default preferences still hold the old ROM list path key. If they do, it
 * wipes the layout, gamepad and default preference files and raises the shared mUpdated flag that
 * isUpdated reports. Starting the activity shows a blocking notice and lowers the flag again, and
 * closing the notice finishes the activity.
 */
package com.dormevex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dormevex.emu.R;
import com.dormevex.utils.EnvironmentMan;

/*----------------------------------------------------------------------------------*/

public class UpdateActivity extends Activity {

	private static final String PREFS_GAMEDEVICE = "gamepad_device";
	private static final String PREFS_LANDSCAPE = "layout_default_landscape";
	private static final String PREFS_PORTRAIT = "layout_default_portrait";
	public static final String PREF_PATH = "RomList_Path";
	/**
	 * Static, so it holds across activity instances for the life of the process; only
	 * updatePrefsFromJohn sets it and only onCreate clears it.
	 */
	private static boolean mUpdated = false;

	/**
	 * 設定を更新したかチェック
	 * @return true:更新した
	 */
	public static boolean isUpdated() {
		return mUpdated;
	}

	/**
	 * 旧バージョンの設定が残っている場合、設定を削除
	 *     レイアウト設定,ゲームデバイス設定,デフォルト設定を削除
	 * @param context context
	 */
	public static void updatePrefsFromJohn(Context context) {
		// * Check
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The probe key is "RomList_Path0"; if it is absent nothing is cleared and the flag keeps
		// its value.
		String checkKey = PREF_PATH + String.valueOf(0);
		if (!sharedPreferences.contains(checkKey)) {
			return;
		}

		// * prefs clear
		String[] prefsName = {
			PREFS_PORTRAIT,
			PREFS_LANDSCAPE,
			PREFS_GAMEDEVICE,
			context.getPackageName() + "_preferences"};
		// The last name is the file behind getDefaultSharedPreferences, so clearing it also
		// removes the probe key and a second call returns early. commit writes synchronously
		// before the flag is raised.
		for (String name : prefsName) {
			context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
		}

		mUpdated = true;
	}

	/*
   * 以下override
   */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 古いバージョンからの移行時、ダイアログを表示
		showUpdatedMessage();

		// builder.show does not block, so the flag drops as soon as the notice appears, not when
		// it is closed.
		mUpdated = false;
	}

	/**
	 * legacyUpdateメッセージ
	 */
	public void showUpdatedMessage() {
		String appName = EnvironmentMan.getAppName(this);
		// The format string receives the app name twice, one per placeholder.
		String msg = String.format(getString(R.string.msg_update_from_legacy), appName, appName);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_update_from_legacy);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.button_ok, null);
		// Not cancelable, so the OK button is the way out, and any dismissal finishes the
		// activity.
		builder.setCancelable(false);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		builder.show();
	}

}
/*-------------------------------------END LINE---------------------------------------*/
