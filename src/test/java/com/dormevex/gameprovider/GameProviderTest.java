/*
 * Exercises the game documents provider created under the ROOT authority. ROM files are written
 * from the bundled rom.gba asset into the files directory and registered through the list,
 * favourites or history. The tests then browse the root, the GBA folder and its children (with
 * size and modified time), and open a file for reading only. A rescan update must return 1, and a
 * newly written ROM must show up in the children after the next launch.
 */
package com.dormevex.gameprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import com.dormevex.activity.SystemDriver;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.RomListPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameProviderTest {
	/**
	 * Every URI below is built from this root, and setUp creates the provider under its authority.
	 */
	private static final Uri ROOT = Uri.parse("content://com.dormevex.g0000001.gameprovider");

	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		// Creating the provider under this authority is what lets the resolver's queries reach it.
		Robolectric.buildContentProvider(GameProvider.class).create(ROOT.getAuthority());
	}

	@Test
	public void browsesAndReadsTheListedRoms() throws Exception {
		FileEx listed = rom("Dormevex/GBA/game/listed.gba");
		FileEx favourite = rom("fav.gba");
		FileEx played = rom("played.gba");
		// The three files reach the provider through different lists; listed and fav are also put
		// in history, yet the children below still hold three rows, each name once.
		RomListPreferences.addFile(app, 8, listed);
		RomListPreferences.addToFavorites(app, favourite, 8);
		RomListPreferences.addToHistory(app, played, 8);
		RomListPreferences.addToHistory(app, listed, 8);
		RomListPreferences.addToHistory(app, favourite, 8);

		String[] id = {Document.COLUMN_DOCUMENT_ID};
		// The root query gives a single row whose document id is null.
		assertEquals(Arrays.asList((String) null), column(ROOT, id));
		assertEquals(Arrays.asList("GBA"), column(ROOT.buildUpon().appendPath("children").build(), id));
		assertEquals(Arrays.asList("GBA"), column(ROOT.buildUpon().appendPath("GBA").build(), id));
		// An unknown system folder gives a null cursor, not an empty one.
		assertNull(resolver.query(ROOT.buildUpon().appendPath("NES").build(), id, null, null, null));

		Uri children = ROOT.buildUpon().appendPath("GBA").appendPath("children").build();
		String[] columns = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
		List<String> rows = new ArrayList<>();
		try (Cursor c = resolver.query(children, columns, null, null, null)) {
			while (c.moveToNext()) {
				// The document id is the file's path, so size and modified time are compared with
				// the file on disk.
				File f = new File(c.getString(0));
				assertEquals(f.length(), c.getLong(1));
				assertEquals(f.lastModified(), c.getLong(2));
				rows.add(f.getName());
			}
		}
		// Row order is not asserted, so the names are sorted before the comparison.
		rows.sort(null);
		assertEquals(Arrays.asList("fav.gba", "listed.gba", "played.gba"), rows);

		// A file document sits under the GBA folder, with the whole file path as one path segment.
		Uri file = ROOT.buildUpon().appendPath("GBA").appendPath(favourite.getPath()).build();
		assertEquals(Arrays.asList(favourite.getPath()), column(file, id));
		// closed by its stream: closing the ParcelFileDescriptor needs java.io opened to Robolectric
		ParcelFileDescriptor fd = resolver.openFileDescriptor(file, "r");
		try (InputStream in = new FileInputStream(fd.getFileDescriptor())) {
			assertArrayEquals(bundled(), in.readAllBytes());
		}
		// Opening in "rw" mode gives null, so only reading is served.
		assertNull(resolver.openFileDescriptor(file, "rw"));
		Uri unlisted = ROOT.buildUpon().appendPath("GBA").appendPath(rom("other.gba").getPath()).build();
		// A file that exists on disk but appears in no list cannot be opened.
		assertNull(resolver.openFileDescriptor(unlisted, "r"));
	}

	@Test
	public void rescanListsANewRomOnTheNextLaunch() throws Exception {
		// old.gba is registered in the list, while new.gba is only written under Dormevex/GBA/game
		// and registered nowhere.
		RomListPreferences.addFile(app, 8, rom("old.gba"));
		FileEx added = rom("Dormevex/GBA/game/new.gba");

		// The rescan update reports 1, but the new file may only show up after the app launches,
		// which the wait below allows five seconds for.
		assertEquals(1, resolver.update(ROOT.buildUpon().appendPath("rescan").build(), null, null, null));
		ActivityController<?> game = SystemDriver.launch();
		Uri children = ROOT.buildUpon().appendPath("GBA").appendPath("children").build();
		String[] id = {Document.COLUMN_DOCUMENT_ID};
		// The children are queried again on each poll, because the list can change while the
		// launch idles.
		assertTrue(SystemDriver.idleUntil(() -> column(children, id).contains(added.getPath()), 5000));
		game.pause().stop().destroy();
	}

	/**
	 * Collects the first projected column of every row, closing the cursor even when an assertion
	 * throws.
	 */
	private List<String> column(Uri uri, String[] projection) {
		List<String> values = new ArrayList<>();
		try (Cursor c = resolver.query(uri, projection, null, null, null)) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		return values;
	}

	private byte[] bundled() throws Exception {
		try (InputStream in = app.getAssets().open("rom.gba")) {
			return in.readAllBytes();
		}
	}

	/**
	 * Creates parent directories and writes the bundled bytes, so each file's content equals the
	 * asset that bundled returns.
	 */
	private FileEx rom(String path) throws Exception {
		File file = new File(app.getFilesDir(), path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bundled());
		}
		return FileEx.fromPath(app, file.getPath());
	}
}
