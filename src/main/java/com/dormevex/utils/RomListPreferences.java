/*
 * Persists ROM paths in SharedPreferences. There is one file per ROM type flag (1, 2, 4, 8), with
 * the raw path as key and the type as a decimal string value; a favorites file with the same
 * layout; and a history file whose values are type,timestamp. The load methods turn these files
 * into FileEx-to-type maps for RomInfo, and the add, delete and replace methods keep the type
 * lists, favorites and history consistent when a path changes or goes away. Every write uses
 * commit, so it has finished before the method returns. cleanupUriPermission gathers the storage
 * tree IDs still referenced by any list and hands them to DirGrantMan.
 */
package com.dormevex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// ROM一覧情報をPreferencesに保存する
public class RomListPreferences {

	private static final String PREFS_ROM_TYPE_NES = "romlist_nes";
	private static final String PREFS_ROM_TYPE_SFC = "romlist_sfc";
	private static final String PREFS_ROM_TYPE_GBC = "romlist_gbc";
	private static final String PREFS_ROM_TYPE_GBA = "romlist_gba";

	private static final String PREFS_FAVORITES    = "romlist_favorites";
	private static final String PREFS_HISTORY      = "romlist_history";

	/**
	 * When history is full, adding a new path evicts the entry with the oldest timestamp.
	 */
	private static final int MAX_HISTORY = 16;	// 履歴の最大件数


	/**
	 * Case-insensitive name order, so files with the same name sit next to each other before
	 * duplicate removal.
	 */
	private static class FileNameComparator implements Comparator<FileEx> {

		@Override
		public int compare(FileEx f1, FileEx f2) {
			return f1.getName().compareToIgnoreCase(f2.getName());
		}

	}


	public static void addFile(Context context, int romType, FileEx newFile) {
		// Skips the add when any saved path of this type has the same file name, even if it is in
		// another directory.
		if (isExistFile(context, romType, newFile.getName())) {
			return;
		}

		SharedPreferences pref = getPreferences(context, romType);
		// Same value format that saveRomList writes: the type flag as a string.
		pref.edit().putString(newFile.getRawPath(), "" + romType).commit();
	}


	public static void addToFavorites(Context context, FileEx path, int romType) {
		SharedPreferences pref = getFavoritesPreferences(context);
		pref.edit().putString(path.getRawPath(), "" + romType).commit();
	}


	public static void addToHistory(Context context, FileEx path, int romType) {
		String raw = path.getRawPath();
		SharedPreferences pref = getHistoryPreferences(context);

		// An existing path only has its timestamp refreshed below, so the count does not grow and
		// nothing is evicted.
		if (!pref.contains(raw)) {
			Map<String, ?> map = pref.getAll();

			// 上限に達していたら最も古い履歴を削除する
			if (map.size() >= MAX_HISTORY) {
				String delKey = null;
				long min = Long.MAX_VALUE;

				for (Map.Entry<String, ?> entry: map.entrySet()) {
					String value = (String) entry.getValue();
					// Takes the part after the comma as the timestamp: for 4,5000 that is 5000.
					String str = value.substring(value.indexOf(",") + 1, value.length());
					Long time = Long.parseLong(str);
					if (time < min) {
						min = time;
						delKey = entry.getKey();
					}
				}

				if (delKey != null) {
					pref.edit().remove(delKey).commit();
				}
			}
		}

		// Writing the current time makes this path the newest entry.
		pref.edit().putString(raw, romType + "," + System.currentTimeMillis()).commit();
	}


	public static void cleanupUriPermission(Context context, FileEx fileEx) {
		if (DirGrantMan.isExternalStorageLegacy()) {
			return;
		}

		// Null only on legacy external storage, which the check above already handles.
		ArrayList<String> useUriList = createUsingTreeIdList(context);
		if (useUriList == null) {
			return;
		}

		// TreeIDを追加
		String uriStr = FileEx.getTreeDocumentId(fileEx);
		if (uriStr != null && !useUriList.contains(uriStr)) {
			useUriList.add(uriStr);
		}

		DirGrantMan.cleanupUriPermission(context, useUriList);
	}


	/**
	 * Unknown types have no preferences file and are ignored.
	 */
	public static void clearRomList(Context context, int romType) {
		SharedPreferences pref = getPreferences(context, romType);

		if (pref == null) {
			return;
		}

		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}


	/**
	 * Collects distinct tree document IDs from every supported type list, favorites and history,
	 * skipping files that have none.
	 */
	private static ArrayList<String> createUsingTreeIdList(Context context) {
		if (DirGrantMan.isExternalStorageLegacy()) {
			return null;
		}

		ArrayList<String> useUriList = new ArrayList<String>();

		int[] romTypes = EmuEngine.ROM_TYPES;
		for (int i = 0; i < romTypes.length; i++) {
			if (!EmuEngine.isSupportedRomType(romTypes[i])) {
				continue;
			}

			Map<FileEx, Integer> list = loadRomList(context, romTypes[i]);
			Set<FileEx> set = list.keySet();

			for (FileEx temp: set) {
				String treeUri = FileEx.getTreeDocumentId(temp);
				if (treeUri != null && !useUriList.contains(treeUri)) {
					useUriList.add(treeUri);
				}
			}
		}

		Set<FileEx> set;
		Map<FileEx, Integer> list = loadFavoritesList(context);
		set = list.keySet();
		for (FileEx temp: set) {
			String treeId = FileEx.getTreeDocumentId(temp);
			if (treeId != null && !useUriList.contains(treeId)) {
				useUriList.add(treeId);
			}
		}

		list = loadHistoryList(context);
		set = list.keySet();
		for (FileEx temp: set) {
			String treeId = FileEx.getTreeDocumentId(temp);
			if (treeId != null&& !useUriList.contains(treeId)) {
				useUriList.add(treeId);
			}
		}

		return useUriList;
	}


	// 重複ファイルを削除する
	// 同じファイル名で同じファイルサイズの場合のみ
	public static void deleteDuplicateFiles(ArrayList<FileEx> list) {
		// 同じファイル名を連続して参照する必要があるのでソートが必要
		Collections.sort(list, new FileNameComparator());

		// Within each run of equal names, every later file with the same length as the current one
		// is removed: for x.nes sized 100, 200 and 100, the last copy is removed and the other two
		// are kept.
		for (int i = 0; i < list.size(); i++) {
			FileEx init = list.get(i);

			for (int j = i+1; j < list.size(); j++) {
				FileEx cmp = list.get(j);

				// A failure reading a name or length leaves that pair as it is and moves on to the
				// next file.
				try {
					if (!init.getName().equals(cmp.getName())) {
						break;	// 違うファイル名に変わったら抜ける
					}
					// A size mismatch skips only this file; the rest of the same-name run is
					// still compared.
					if (init.length() != cmp.length()) {
						continue;
					}

					list.remove(j);	// リストから削除する
					// Stepping back keeps j on the element that shifted into the removed slot.
					j--;
				} catch (Exception e) {
				}
			}
		}
	}


	public static void deletePath(Context context, int romType, FileEx fileEx) {
		SharedPreferences pref = getPreferences(context, romType);

		if (pref == null) {
			return;
		}

		// The path also leaves favorites and history, so those lists don't point at a ROM that is
		// no longer listed.
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(fileEx.getRawPath());
		editor.commit();

		removeFromFavorites(context, fileEx);
		removeFromHistory(context, fileEx);
	}


	private static SharedPreferences getFavoritesPreferences(Context context) {
		return context.getSharedPreferences(PREFS_FAVORITES, Context.MODE_PRIVATE);
	}


	private static SharedPreferences getHistoryPreferences(Context context) {
		return context.getSharedPreferences(PREFS_HISTORY, Context.MODE_PRIVATE);
	}


	/**
	 * Maps a single type flag to its file; any other value, including combined flags, gives null.
	 */
	private static SharedPreferences getPreferences(Context context, int romType) {
		String name = null;

		switch (romType) {
		case 1:
			name = PREFS_ROM_TYPE_NES;
			break;
		case 2:
			name = PREFS_ROM_TYPE_SFC;
			break;
		case 4:
			name = PREFS_ROM_TYPE_GBC;
			break;
		case 8:
			name = PREFS_ROM_TYPE_GBA;
			break;
		default:
			return null;
		}
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}


	// 保存されているROMタイプを取得する
	private static int getRomType(Context context, FileEx fileEx) {
		// Returns the first type whose list holds this raw path, or 0 if none does.
		for (int romType: EmuEngine.ROM_TYPES) {
			SharedPreferences pref = getPreferences(context, romType);
			if (pref.contains(fileEx.getRawPath())) {
				return romType;
			}
		}
		return 0;
	}


	public static boolean isExistFile(Context context, int romType, String fileName) {
		Map<FileEx, Integer> list = loadRomList(context, romType);
		Set<FileEx> paths = list.keySet();

		for (FileEx c: paths) {
			// The name comparison is exact and case-sensitive.
			if (c.getName().equals(fileName)) {
				return true;
			}
		}
		return false;
	}


	public static boolean isFavorites(Context context, FileEx path) {
		SharedPreferences pref = getFavoritesPreferences(context);
		return pref.contains(path.getRawPath());
	}


	public static boolean isRomListEmpty(Context context) {
		// Returns false at the first supported type that has any saved path.
		for (int romType: EmuEngine.ROM_TYPES) {
			if (!EmuEngine.isSupportedRomType(romType)) {
				continue;
			}
			// Masking with 15 keeps only the low four bits, the range of the known type flags.
			SharedPreferences pref = getPreferences(context, romType & 15);
			Map<String, ?> paths = pref.getAll();
			if (!paths.isEmpty()) {
				return false;
			}
		}
		return true;
	}


	public static Map<FileEx, Integer> loadFavoritesList(Context context) {
		Map<FileEx, Integer> list = new HashMap<FileEx, Integer>();
		SharedPreferences pref = getFavoritesPreferences(context);

		Map<String, ?> paths = pref.getAll();

		for (Map.Entry<String, ?> entry: paths.entrySet()) {
			String raw = entry.getKey();
			String value = (String) entry.getValue();
			FileEx fileEx = FileEx.fromPath(context, raw);
			// A missing or empty value is read as type 0.
			if (value == null || value.length() == 0) {
				value = "0";
			}
			int romType = Integer.parseInt(value);
			if (romType == 0) {
				// 0の場合はgetRomTypeから取得を試み、それでも0の場合は削除
				romType = getRomType(context, fileEx);
				if (romType == 0) {
					pref.edit().remove(raw).commit();
					continue;
				} else {
					// The recovered type is written back, so the next load does not have to search
					// again.
					pref.edit().putString(raw, "" + romType).commit();
				}
			}
			list.put(fileEx, romType);
		}
		return list;
	}


	public static Map<FileEx, Integer> loadHistoryList(Context context) {
		Map<FileEx, Integer> list = new HashMap<FileEx, Integer>();
		SharedPreferences pref = getHistoryPreferences(context);

		Map<String, ?> paths = pref.getAll();

		for (Map.Entry<String, ?> entry: paths.entrySet()) {
			String raw = entry.getKey();
			String value = (String) entry.getValue();
			// Keeps only the type before the comma; unlike favorites, a type of 0 is returned as
			// it is.
			int pos = value.indexOf(",");
			if (pos != -1) {
				value = value.substring(0, pos);
			}
			if (value == null || value.length() == 0) {
				value = "0";
			}
			int romType = Integer.parseInt(value);
			FileEx fileEx = FileEx.fromPath(context, raw);
			list.put(fileEx, romType);
		}
		return list;
	}


	public static Map<FileEx, Integer> loadRomList(Context context, int romType) {
		Map<FileEx, Integer> list = new HashMap<FileEx, Integer>();

		// Every key in the returned map gets the caller's romType, not the stored value.
		SharedPreferences pref = getPreferences(context, romType & 15);

		if (pref == null) {
			// A type without a preferences file gives null, not an empty map.
			return null;
		}

		Map<String, ?> paths = pref.getAll();

		for (Map.Entry<String, ?> entry: paths.entrySet()) {
			String raw = entry.getKey();
			FileEx fileEx = FileEx.fromPath(context, raw);
			list.put(fileEx, romType);
		}
		return list;
	}


	public static void removeFromFavorites(Context context, FileEx fileEx) {
		SharedPreferences pref = getFavoritesPreferences(context);
		pref.edit().remove(fileEx.getRawPath()).commit();
	}


	public static void removeFromHistory(Context context, FileEx fileEx) {
		SharedPreferences pref = getHistoryPreferences(context);
		pref.edit().remove(fileEx.getRawPath()).commit();
	}


	public static void replacePath(Context context, int romType, FileEx oldFileEx, FileEx newFileEx) {
		SharedPreferences pref = getPreferences(context, romType);

		if (pref == null) {
			return;
		}

		// A path missing from the list is stored under the new key with an empty value.
		String value = pref.getString(oldFileEx.getRawPath(), "");
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(newFileEx.getRawPath(), value);
		editor.remove(oldFileEx.getRawPath());
		editor.commit();

		boolean favorite = isFavorites(context, oldFileEx);
		removeFromFavorites(context, oldFileEx);
		// The new path goes into favorites and history only where the old one was.
		if (favorite) {
			addToFavorites(context, newFileEx, romType);
		}

		// The re-added history entry gets the current time, so the moved ROM becomes the newest
		// entry.
		boolean history = getHistoryPreferences(context).contains(oldFileEx.getRawPath());
		removeFromHistory(context, oldFileEx);
		if (history) {
			addToHistory(context, newFileEx, romType);
		}
	}


	/**
	 * Adds to the existing entries without clearing them; saveRomListPreferences clears the list
	 * first.
	 */
	public static void saveRomList(Context context, int romType, ArrayList<FileEx> list) {
		SharedPreferences pref = getPreferences(context, romType);

		if (pref == null) {
			return;
		}

		SharedPreferences.Editor editor = pref.edit();

		for (FileEx path: list) {
			editor.putString(path.getRawPath(), "" + romType);
		}
		editor.commit();
	}

}
