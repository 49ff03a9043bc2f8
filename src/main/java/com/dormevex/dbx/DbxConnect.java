/*
 * Launches the separate DbxSync package through explicit intents and reports success as a boolean.
 * Before each launch it checks that the package is installed, and the manage dialog also needs a
 * version code of at least 2000. When that check fails, the preferences and manage entries show a
 * dialog that offers to open the package's market page. The activity and service launchers fill
 * the same extras: an emulator index mapped from the system flag, the ROM path, the upload
 * direction and a redirect flag. Any exception during a launch is swallowed and turned into a
 * false return. showManageDropboxDialog is the interactive entry: the user checks one of its list
 * items, and the OK button stays disabled until an item is checked.
 */
package com.dormevex.dbx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;

import com.dormevex.emu.R;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.EnvironmentMan;

public class DbxConnect {
	/**
	 * These values travel as the EmuIndex extra, and EMU_UNKNOWN stands for any system flag that
	 * getEmuIndex does not map.
	 */
	public static final int EMU_UNKNOWN = -1;
	public static final int EMU_NES = 0;
	public static final int EMU_GBC = 1;
	public static final int EMU_GBA = 2;
	public static final int EMU_SNES = 3;
	
	private static final String DBXSYNC_PACKAGE_NAME = "com.dormevex.dbxsync";
	private static final String DBXSYNC_PREF_ACTIVITY = ".DbxSyncPrefActivity";
	private static final String DBXSYNC_DLUL_ACTIVITY = ".DbxDlUlActivity";
	private static final String DBXSYNC_DLUL_SERVICE = ".DbxDlUlService";
	/**
	 * Each action is the service class name plus a suffix, but these actions are set on the
	 * download/upload activity intent through setAction.
	 */
	private static final String DBXSYNC_ACTION_DELETE_DATA = DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE + ".DELETEDATA";
	private static final String DBXSYNC_ACTION_SYNCRONIZE_DATA = DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE + ".SYNCHRONIZEDATA";
	private static final String DBXSYNC_ACTION_UPLOAD_GAME = DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE + ".UPLOADGAME";
	private static final String DBXSYNC_ACTION_ROMLIST = DBXSYNC_PACKAGE_NAME + ".ROMLIST";
	/**
	 * REQ_CODE_DBXSYNC_SYNC is used by the manage dialog's synchronize choice, and a request code
	 * of 0 makes startDlUlActivity start without asking for a result.
	 */
	public static final int REQ_CODE_DBXSYNC_PREF = 1000;
	public static final int REQ_CODE_DBXSYNC_DL = 1001;
	public static final int REQ_CODE_DBXSYNC_UL = 1002;
	public static final int REQ_CODE_DBXSYNC_SYNC = 1003;
	
	//Intent constants
	public static final String INTENT_EMUINDEX = "EmuIndex";
	public static final String INTENT_ROMPATH= "RomPath";
	public static final String INTENT_UPLOAD = "Upload";
	public static final String INTENT_REDIRECTDIR = "RedirectDir";
	public static final String INTENT_SENDER = "Sender";
	public static final String INTENT_PATHLIST = "PathList";
	
	//Map the emulator's system flag to the DbxSync emulator index
	private static int getEmuIndex(int forSystem) {
		// Only the exact values 1, 4, 8 and 2 are mapped, so a combined value such as 3 falls
		// through to EMU_UNKNOWN.
		switch (forSystem) {
		case 1:
			return EMU_NES;
		case 4:
			return EMU_GBC;
		case 8:
			return EMU_GBA;
		case 2:
			return EMU_SNES;
		}
		return EMU_UNKNOWN;
	}

	public static boolean isDbxSyncInstalled(Context context) {
		// Any lookup failure, such as NameNotFoundException for an absent package, counts as not
		// installed.
		try {
			context.getPackageManager().getApplicationInfo(DBXSYNC_PACKAGE_NAME, PackageManager.GET_META_DATA);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	public static boolean isDbxSyncV2Installed(Context context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(DBXSYNC_PACKAGE_NAME, 0);
			// A missing package or a version code below 2000 both give false.
			return (pinfo.versionCode >= 2000);
		} catch (Exception e) {
			return false;
		}
	}
	private static void sendMarketIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DBXSYNC_PACKAGE_NAME));
		// NEW_TASK is set because the context passed in may not be an Activity, and starting an
		// activity from such a context needs that flag.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// If no app can handle the market URI, the exception is ignored and nothing is shown.
			context.startActivity(intent);
		} catch(Exception e) {
		}
	}
	public static void showManageDropboxDialog(final Activity activity, final String gamePath, final int system, String title) {
		// The dialog needs the version-2 check, while every other entry only checks that some
		// version is installed.
		if (!isDbxSyncV2Installed(activity)) {
			showMarketInternal(activity);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()  {
			public void onClick(
					DialogInterface dialog, int which) {
				// The which argument here is the button id, so the choice is read from the
				// dialog's list instead. Position 0 synchronizes and asks for a result, 1 deletes
				// and 2 uploads the game without a result, and toDropbox is true in all three
				// cases.
				AlertDialog dialog2 = (AlertDialog) dialog;
				ListView list = dialog2.getListView();
				int sel = list.getCheckedItemPosition();
				switch (sel) {
					case 0:
						startDlUlActivity(activity, DBXSYNC_ACTION_SYNCRONIZE_DATA, gamePath, system, REQ_CODE_DBXSYNC_SYNC, true);
						break;
					case 1:
						startDlUlActivity(activity, DBXSYNC_ACTION_DELETE_DATA, gamePath, system, 0, true);
						break;
					case 2:
						startDlUlActivity(activity, DBXSYNC_ACTION_UPLOAD_GAME, gamePath, system, 0, true);
						break;
				}
			}
		});
		// No item is checked at first (-1), so this listener is what enables OK once the user
		// picks an item.
		builder.setSingleChoiceItems(R.array.title_array_manage_drobox, -1, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog dialog2 = (AlertDialog) dialog;
				Button okButton = dialog2.getButton(DialogInterface.BUTTON_POSITIVE);
				okButton.setEnabled(which != -1);
			}
		});	
		
		AlertDialog dialog = builder.show();
		// This has to come after show(), because getButton returns the button only once the dialog
		// has been created.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
	private static void showMarketInternal(final Activity activity) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_romlist_dbxsync);
		builder.setMessage(R.string.msg_romlist_dbxsync_install);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()  {
			public void onClick(DialogInterface dialog,	int which) {
				sendMarketIntent(activity);
			}});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}
	
	//Open the DbxSync preferences, or offer to install DbxSync
	public static boolean showPreferences(Activity activity, 
			int req_code) {
		// Unlike the manage dialog, this entry only checks that the package is present, not its
		// version.
		if (isDbxSyncInstalled(activity)) {
			return showPreferencesInternal(activity, req_code);
		} else {
			showMarketInternal(activity);
			return false;
		}
	}
	//Activity を開始する
	private static boolean showPreferencesInternal(Activity activity, 
			int req_code) {
		try {
			Intent intent = new Intent();			
			intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_PREF_ACTIVITY);
			// Every launch in this class sets the RedirectDir extra to true.
			intent.putExtra(INTENT_REDIRECTDIR, true);
			activity.startActivityForResult(intent, req_code);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	public static boolean startDlUlActivity(Activity activity, 
			String gamePath, int system, int req_code, boolean toDropbox) {
		// The public overload passes a null action, so the activity receives no action string.
		return startDlUlActivity(activity, null, gamePath, system, req_code, toDropbox);
	}
	//Activity を開始する
	private static boolean startDlUlActivity(Activity activity, 
			String action, String gamePath, int system, int req_code, boolean toDropbox) {
		// When the package is missing this returns false quietly; unlike showPreferences, it
		// offers no market dialog.
		if (!isDbxSyncInstalled(activity)) {
			return false;
		}
		
		FileEx.fromPath(activity, gamePath);
		try {
			Intent intent = new Intent();
			intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_ACTIVITY);
			intent.putExtra(INTENT_EMUINDEX, getEmuIndex(system));
			intent.putExtra(INTENT_ROMPATH, gamePath);
			intent.putExtra(INTENT_UPLOAD, toDropbox);
			intent.putExtra(INTENT_REDIRECTDIR, true);
			// The activity intent carries this app's package name as the sender, but the service
			// intent below does not.
			intent.putExtra(INTENT_SENDER, activity.getComponentName().getPackageName());
			intent.setAction(action);
			// A request code of 0 means the activity is started without waiting for a result.
			if (req_code == 0) {
				activity.startActivity(intent);
			} else {
				activity.startActivityForResult(intent, req_code);
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	public static boolean startDlUlService(Context context, 
			String gamePath, int system, boolean toDropbox) {
		return startDlUlService(context, null, gamePath, system, toDropbox);
	}
	private static boolean startDlUlService(Context context, 
			String action, String gamePath, int system, boolean toDropbox) {
		if (!isDbxSyncInstalled(context)) {
			return false;
		}
		FileEx.fromPath(context, gamePath);
		try {
			Intent intent = new Intent();			
			intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE);
			intent.putExtra(INTENT_EMUINDEX, getEmuIndex(system));
			intent.putExtra(INTENT_ROMPATH, gamePath);
			intent.putExtra(INTENT_UPLOAD, toDropbox);
			intent.putExtra(INTENT_REDIRECTDIR, true);
			intent.setAction(action);
			// The service is started through EnvironmentMan.startService, not Context.startService
			// directly.
			EnvironmentMan.startService(context, intent);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
