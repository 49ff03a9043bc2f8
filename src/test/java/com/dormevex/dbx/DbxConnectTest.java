/*
 * Checks the ROM list's Dropbox entries against whether the companion package is installed.
 * Without it, both the ROM's context item and the navigation item must show the install prompt,
 * whose positive button starts a market view intent for the package. With a package of version
 * code 2000 registered in the package manager, the manage dialog keeps OK disabled until a list
 * choice is made. OK then starts the companion's activity for result, with an action per choice
 * and extras naming the emulator, the ROM path, two flags and the sender.
 */
package com.dormevex.dbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;

import com.dormevex.activity.RomListActivity;
import com.dormevex.activity.RomListActivityTest;
import com.dormevex.emu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The Dropbox entries of the ROM list with and without the companion app com.dormevex.dbxsync. */
@RunWith(RobolectricTestRunner.class)
public class DbxConnectTest {
	/**
	 * One constant serves as the installed package name, the prefix of the activity class and
	 * action names, and the id in the market link.
	 */
	private static final String DBXSYNC = "com.dormevex.dbxsync";

	@Test
	public void withoutTheCompanionTheRomEntryAndTheMenuItemOfferItsInstall() throws Exception {
		RomListActivity a = RomListActivityTest.open();
		RomListActivityTest.ctx(a, "rom", R.id.menu_romlistctx_manage_dropbox);
		// The same helper runs after each entry, so both routes must give the same prompt text and
		// the same market intent.
		assertInstallPromptSendsMarketIntent(a);
		RomListActivityTest.nav(a, R.id.menu_romlist_dbxsync);
		assertInstallPromptSendsMarketIntent(a);
	}

	@Test
	public void withTheCompanionTheManageDialogStartsItsActivityForTheChoice() throws Exception {
		// the system's part: the companion, version 2000, is installed
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo companion = new PackageInfo();
		companion.packageName = DBXSYNC;
		companion.versionCode = 2000;
		companion.applicationInfo = new ApplicationInfo();
		companion.applicationInfo.packageName = DBXSYNC;
		// Only after this does the package manager report the companion, so the list must be
		// opened afterwards.
		shadowOf(app.getPackageManager()).installPackage(companion);

		RomListActivity a = RomListActivityTest.open();
		// The arrays run parallel to the dialog's list positions: choice 0 is started with request
		// code 1003, while the other two use -1, the code a plain start without a result records.
		String[] actions = {"SYNCHRONIZEDATA", "DELETEDATA", "UPLOADGAME"};
		int[] requestCodes = {1003, -1, -1};
		for (int choice = 0; choice < actions.length; choice++) {
			// Each pass reopens the manage dialog from the "rom" entry's context menu and takes
			// the newest dialog.
			RomListActivityTest.ctx(a, "rom", R.id.menu_romlistctx_manage_dropbox);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// OK starts disabled and is enabled only by picking a list item, so no start can
			// happen without a choice.
			assertFalse(ok.isEnabled());
			dialog.getListView().performItemClick(null, choice, 0);
			assertTrue(ok.isEnabled());
			ok.performClick();
			shadowOf(Looper.getMainLooper()).idle();

			// The next recorded start is taken off the queue, so each pass checks the start its
			// own choice made.
			ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(requestCodes[choice], started.requestCode);
			Intent intent = started.intent;
			assertEquals(DBXSYNC + ".DbxDlUlActivity", intent.getComponent().getClassName());
			assertEquals(DBXSYNC + ".DbxDlUlService." + actions[choice], intent.getAction());
			assertEquals(DbxConnect.EMU_GBA, intent.getIntExtra("EmuIndex", -1));
			assertEquals(new File(a.getFilesDir(), "rom.gba").getPath(), intent.getStringExtra("RomPath"));
			// The false defaults make a missing extra fail, so both flags must be present and
			// true.
			assertTrue(intent.getBooleanExtra("Upload", false) && intent.getBooleanExtra("RedirectDir", false));
			assertEquals(a.getPackageName(), intent.getStringExtra("Sender"));
		}
	}

	/**
	 * Reads the newest dialog, checks it is the install prompt, confirms it, and takes the next
	 * started activity; taking it clears the queue before a second call.
	 */
	private static void assertInstallPromptSendsMarketIntent(RomListActivity a) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.msg_romlist_dbxsync_install), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + DBXSYNC, market.getDataString());
	}
}
