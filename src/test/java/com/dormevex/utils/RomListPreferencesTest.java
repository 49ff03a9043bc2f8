/*
 * Checks two list rules: history keeps only its sixteen newest entries, and duplicate deletion
 * removes files that match an earlier one in both name and size.
 */
package com.dormevex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dormevex.fileutils.FileEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RomListPreferencesTest {
	@Test
	public void historyKeepsTheSixteenLatestGames() {
		Context c = RuntimeEnvironment.getApplication();
		// Seventeen paths are added to history, none of which need exist; the clock moves 1 ms
		// after each add, so every entry gets a distinct time and /roms/0.gba is the oldest.
		for (int i = 0; i < 17; i++) {
			RomListPreferences.addToHistory(c, FileEx.fromPath(c, "/roms/" + i + ".gba"), 8);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		}
		ArrayList<String> paths = new ArrayList<>();
		for (FileEx f : RomListPreferences.loadHistoryList(c).keySet()) {
			// Raw paths are compared, as the files are not on disk.
			paths.add(f.getRawPath());
		}
		assertEquals(16, paths.size());
		assertFalse(paths.contains("/roms/0.gba"));
		assertTrue(paths.contains("/roms/16.gba"));
	}

	@Test
	public void duplicatesAreFilesOfTheSameNameAndSize() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Each row gives a folder, a name and the content: a and b share the name and four bytes,
		// c has the same name but five bytes, and d has four bytes but another name.
		String[][] files = {{"a", "A.gba", "1234"}, {"b", "A.gba", "1234"}, {"c", "A.gba", "12345"}, {"d", "B.gba", "1234"}};
		ArrayList<FileEx> list = new ArrayList<>();
		for (String[] f : files) {
			File file = new File(c.getFilesDir(), f[0] + "/" + f[1]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), f[2].getBytes());
			list.add(FileEx.fromPath(c, file.getPath()));
		}
		// Deletion works on the list passed in, which is read back below.
		RomListPreferences.deleteDuplicateFiles(list);
		ArrayList<String> kept = new ArrayList<>();
		for (FileEx f : list) {
			kept.add(new File(f.getPath()).getParentFile().getName() + "/" + f.getName());
		}
		// Only b goes: it matches a, which came first in the list and is kept, while c and d each
		// differ in size or name.
		assertEquals(Arrays.asList("a/A.gba", "c/A.gba", "d/B.gba"), kept);
	}
}
