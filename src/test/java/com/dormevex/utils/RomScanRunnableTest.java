/*
 * Builds a chain of nested folders under the app's files directory, with one copy of the bundled
 * rom.gba asset at each level and one more in a hidden folder. It then runs RomScanRunnable
 * directly on the root, and checks that the names listed for type 8 are exactly the first sixteen
 * levels.
 */
package com.dormevex.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dormevex.fileutils.FileEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class RomScanRunnableTest {
	@Test
	public void findsRomsSixteenFolderLevelsDeepAndNotInHiddenFolders() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		byte[] rom;
		try (InputStream in = c.getAssets().open("rom.gba")) {
			rom = in.readAllBytes();
		}
		File root = new File(c.getFilesDir(), "roms");
		File dir = root;
		Set<String> expected = new TreeSet<>();
		// Level 1 writes into root itself, so L16 sits fifteen subfolders down. L17 sits sixteen
		// down and stays out of expected. Every file holds the same bytes, so only its location
		// decides whether it is expected.
		for (int level = 1; level <= 17; level++) {
			dir.mkdirs();
			Files.write(new File(dir, "L" + level + ".gba").toPath(), rom);
			if (level <= 16) {
				expected.add("L" + level + ".gba");
			}
			dir = new File(dir, "d" + level);
		}
		new File(root, ".hidden").mkdirs();
		Files.write(new File(root, ".hidden/H.gba").toPath(), rom);

		RomScanRunnable scan = new RomScanRunnable(c, new FileEx[]{FileEx.fromPath(c, root.getPath())}, new Handler(Looper.getMainLooper()));
		scan.run();
		Set<String> found = new TreeSet<>();
		for (FileEx f : scan.getRomPathList(8)) {
			found.add(f.getName());
		}
		assertEquals(expected, found);
	}
}
