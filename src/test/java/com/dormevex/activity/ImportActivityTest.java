/*
 * Robolectric tests for importing a ROM sent with a VIEW intent, delivered to whichever activity
 * the package manager resolves. A new ROM is confirmed, copied under the app's game folder for its
 * system while a progress dialog shows, and added to the ROM list. Other files get a refusal:
 * non-ROM data, a name already in the game folder, or one already in the list. `bundled` reads the
 * ROM from assets and `write` puts bytes at a path. `nextAlert` waits for a dialog newer than the
 * one it is given, so one test can step through several imports.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dormevex.emu.R;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.RomListPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void importsASharedRomIntoTheGameFolderAndList() throws Exception {
		Activity activity = view(write(new File(app.getCacheDir(), "shared.gba"), bundled())).get();
		AlertDialog confirm = nextAlert(null);
		// The message names the file and its system, GBA.
		assertEquals(app.getString(R.string.msg_import_confirm, "shared.gba", "GBA"), shadowOf(confirm).getMessage());

		// OK: the progress shows while the copy runs, then the toast and the list entry
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs a single main-looper task, so the progress dialog is checked before the copy's
		// completion is handled and before any toast.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertEquals(app.getString(R.string.msg_import_importing), shadowOf((ProgressDialog) progress).getMessage());
		assertNull(ShadowToast.getLatestToast());

		// The activity finishes when the copy ends, then the progress closes, the toast shows and
		// the result is RESULT_OK.
		assertTrue(SystemDriver.idleUntil(activity::isFinishing, 5000));
		assertFalse(progress.isShowing());
		assertEquals(app.getString(R.string.msg_import_completed), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The copy lands in `Dormevex/GBA/game/` under the files directory with its name
		// unchanged, byte for byte.
		File copy = new File(app.getFilesDir(), "Dormevex/GBA/game/shared.gba");
		assertArrayEquals(bundled(), Files.readAllBytes(copy.toPath()));
		assertTrue(RomListPreferences.loadRomList(app, 8).keySet().stream().anyMatch(f -> f.getPath().equals(copy.getPath())));
	}

	@Test
	public void refusesANonRomAndARomAlreadyImportedOrListed() throws Exception {
		write(new File(app.getFilesDir(), "Dormevex/GBA/game/imported.gba"), bundled());
		// A second ROM is listed from outside the game folder, so it is known only to the ROM
		// list.
		RomListPreferences.addFile(app, 8, FileEx.fromPath(app, write(new File(app.getFilesDir(), "listed.gba"), bundled()).getPath()));
		String[][] cases = {
				{"notes.gba", app.getString(R.string.msg_import_not_available, "notes.gba")},
				{"imported.gba", app.getString(R.string.msg_import_already_imported, "imported.gba", "GBA")},
				{"listed.gba", app.getString(R.string.msg_import_already_registered, "listed.gba", "GBA")},
		};
		AlertDialog last = null;
		for (String[] c : cases) {
			// Only the first case gets non-ROM bytes; the other two are valid ROMs refused because
			// the name is already in the game folder or in the list.
			byte[] data = c[0].equals("notes.gba") ? "not a game".getBytes() : bundled();
			Activity activity = view(write(new File(app.getCacheDir(), c[0]), data)).get();
			// Passing the last alert makes the wait skip the dialog of the previous case.
			last = nextAlert(last);
			assertEquals(c[1], shadowOf(last).getMessage());
			last.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// OK on a refusal finishes the activity.
			assertTrue(SystemDriver.idleUntil(activity::isFinishing, 5000));
		}
	}

	// The intent a file manager sends for a file, delivered to the activity the system resolves.
	private ActivityController<?> view(File src) throws Exception {
		// The permission is granted before the start, so the activity starts with it already held.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(src), "application/octet-stream");
		// The component comes from resolution against the manifest, so the test reaches whatever
		// activity handles a file URI of this type.
		intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
		return SystemDriver.start(intent);
	}

	private static AlertDialog nextAlert(AlertDialog previous) throws Exception {
		// Waits up to 5000 ms for a dialog other than `previous`; with null, any dialog will do.
		assertTrue(SystemDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous, 5000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private byte[] bundled() throws Exception {
		try (InputStream in = app.getAssets().open("rom.gba")) {
			return in.readAllBytes();
		}
	}

	private static File write(File file, byte[] data) throws Exception {
		// Creates missing parent folders, such as `Dormevex/GBA/game`, before writing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}
}
