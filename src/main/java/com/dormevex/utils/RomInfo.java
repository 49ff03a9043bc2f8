/*
 * Holds the ROM list shown to the user, plus the comparators that order it and build its
 * fast-scroll sections. Items are loaded from saved lists in RomListPreferences (per-type lists,
 * favorites or history) into mAllItems. setSearchWord filters them into mSearchedItems, and
 * mCurrentItems points at whichever of the two is on view, so getItem, getItemCount, findItem and
 * the indexers all read that list. sortItems must run before setSearchWord or buildSectionIndex,
 * because both call the indexer it creates; it sorts the lists and rebuilds the sections.
 */
package com.dormevex.utils;

import android.content.Context;
import android.widget.SectionIndexer;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

// ROM一覧情報を管理するクラス
public class RomInfo {

	public static final int SORT_TYPE_NAME       = 0;
	public static final int SORT_TYPE_DIR        = 1;
	public static final int SORT_TYPE_SIZE       = 2;
	public static final int SORT_TYPE_LASTPLAYED = 3;

	// アイテム情報
	public static class Item {
		/**
		 * romType is a single ROM-type flag; 0 means unknown, and fillBasicInfo then asks
		 * EmuEngine to detect it.
		 */
		public int     romType = 0;		// ROMフォーマット
		public FileEx  file = null;		// ファイル情報 (絶対パス)
		public String  name = "";		// ファイル名 (拡張子なし)
		public String  nameExt = "";	// ファイル名 (拡張子あり)
		public String  dir = "";		// ディレクトリ名
		/**
		 * Stays -1 until fillSubInfo reads the file length, so unfilled items sort first in
		 * ascending size order.
		 */
		public long    size = -1;		// ファイルサイズ
		/**
		 * Modification time of the auto-save state file in milliseconds; 0 when there is none,
		 * which puts the item last in the default newest-first order.
		 */
		public long    lastPlayed = 0;	// 最終プレイ時刻
		public int     lastPlayedDay = -1;	// 最終プレイ時刻 (何日前)
		/**
		 * Upper-cased first character of the display name; NameIndexer groups its sections by this
		 * value.
		 */
		public String  letter = "";

		/**
		 * Makes fillSubInfo read the file only once; update clears it to force a re-read.
		 */
		boolean subInfoFilled = false;	// サブ情報の読み込みが終わったらtrue


		private Item(Context context, int romType, FileEx file) {
			this.romType = romType;
			this.file = file;

			fillBasicInfo(context);
		}


		// 何日前かを計算
		private int getElapsedDayCount(long time) {
			// Both today and the play time are cut to local midnight, so the result counts
			// calendar days, not 24-hour spans: a game played yesterday at 23:00 and checked today
			// at 01:00 gives 1, and one played earlier today gives 0.
			Calendar now = Calendar.getInstance();
			Calendar today = Calendar.getInstance();
			today.clear();
			today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), 0, 0, 0);

			now.setTimeInMillis(time);
			Calendar target = Calendar.getInstance();
			target.clear();
			target.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), 0, 0, 0);

			// Rounded, as a daylight-saving change makes the difference an hour off whole days.
			return (int)Math.round((today.getTimeInMillis() - target.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
		}


		// 基本情報をセットする
		public void fillBasicInfo(Context context) {
			this.name = file.getDisplayName();
			this.letter = name.substring(0, 1).toUpperCase();
			this.nameExt = file.getName();

			this.dir = file.getParentDir();

			// Only a zero type is detected here, so a type passed in from a saved list is kept as
			// it is.
			if (romType == 0) {
				romType = EmuEngine.getROMType(context, file);
			}
		}


		// サブ情報をセットする
		public void fillSubInfo(Context context) {
			if (subInfoFilled) {
				return;
			}
			this.size = file.length();

			// A null save file leaves lastPlayed and lastPlayedDay unchanged, which for a new item
			// means 0 and -1.
			FileEx saveFile = FileNameMan.getAutoSaveStateFile(context, file, romType);
			if (saveFile != null) {
				this.lastPlayed = saveFile.lastModified();
				// A zero modification time is treated as never played.
				if (lastPlayed == 0) {
					this.lastPlayedDay = -1;
				} else {
					this.lastPlayedDay = getElapsedDayCount(lastPlayed);
				}
			}

			subInfoFilled = true;
		}


		public boolean isSubInfoFilled() {
			return subInfoFilled;
		}


		// 情報を更新する
		public void update(Context context) {
			// Clearing the flag first makes fillSubInfo reread the size and play time instead of
			// returning early.
			subInfoFilled = false;
			fillBasicInfo(context);
			fillSubInfo(context);
		}


		// 情報を更新する
		public void update(Context context, FileEx fileEx) {
			// The new file replaces the old one, and every derived field is then refilled from it.
			this.file = fileEx;
			update(context);
		}

	}


	/**
	 * Sorts by display name ignoring case, and builds one fast-scroll section per distinct first
	 * letter.
	 */
	private class NameIndexer extends BaseIndexer {
		private class NameIndex {
			Item item = null;
			int position = 0;

			NameIndex(Item item, int position) {
				this.item = item;
				this.position = position;
			}


			@Override
			public String toString() {
				// The section label that the list's section indexer displays.
				return item.letter;
			}
		}

		/**
		 * Null until buildSectionIndex runs.
		 */
		private NameIndex[] mNameIndex;


		NameIndexer(boolean reverse) {
			super(reverse);
		}


		@Override
		public void buildSectionIndex() {
			ArrayList<NameIndex> list = new ArrayList<NameIndex>();

			// A section is added at the first position where each letter appears in the current
			// list. With the list sorted by name, letters form contiguous runs, so for Apple,
			// avocado, Banana the sections are A at 0 and B at 2. The inner search makes this
			// quadratic in the worst case.
			for (int i = 0; i < getItemCount();) {
				Item item = getItem(i);

				boolean exist = false;
				for (int j = 0; j < list.size(); j++) {
					if (item.letter.equals(list.get(j).item.letter)) {
						exist = true;
						break;
					}
				}

				if (!exist) {
					list.add(new NameIndex(item, i));
				}
				i++;
			}

			mNameIndex = new NameIndex[list.size()];
			list.toArray(mNameIndex);
		}


		@Override
		public int compare(Item obj1, Item obj2) {
			if (!mReverse)
				return obj1.name.compareToIgnoreCase(obj2.name);
			else
				return obj2.name.compareToIgnoreCase(obj1.name);
		}


		@Override
		public int getPositionForSection(int section) {
			try {
				// A section out of range, or an index not yet built, gives position 0.
				return mNameIndex[section].position;
			} catch (Exception e) {
				return 0;
			}
		}


		@Override
		public int getSectionForPosition(int position) {
			Item item = getItem(position);

			// Linear search for the section that holds the item's letter; 0 if none matches.
			for (int index = 0; index < mNameIndex.length; index++) {
				if (item.letter.equals(mNameIndex[index].item.letter)) {
					return index;
				}
			}
			return 0;
		}


		@Override
		public Object[] getSections() {
			return mNameIndex;
		}
	}


	/**
	 * Orders by parent directory with a case-sensitive comparison, and keeps the base class's
	 * empty sections.
	 */
	public class DirIndexer extends BaseIndexer {
		DirIndexer(boolean reverse) {
			super(reverse);
		}


		@Override
		public int compare(Item obj1, Item obj2) {
			if (!mReverse)
				return obj1.dir.compareTo(obj2.dir);
			else {
				return obj2.dir.compareTo(obj1.dir);
			}
		}

	}


	private class LastPlayedIndexer extends BaseIndexer {
		LastPlayedIndexer(boolean reverse) {
			super(reverse);
		}


		// 通常は新しい順
		@Override
		public int compare(Item obj1, Item obj2) {
			if (!mReverse)
				return Long.compare(obj2.lastPlayed, obj1.lastPlayed);
			else {
				return Long.compare(obj1.lastPlayed, obj2.lastPlayed);
			}
		}

	}


	private class SizeIndexer extends BaseIndexer {
		SizeIndexer(boolean reverse) {
			super(reverse);
		}


		@Override
		public int compare(Item obj1, Item obj2) {
			if (!mReverse)
				return Long.compare(obj1.size, obj2.size);
			else {
				return Long.compare(obj2.size, obj1.size);
			}
		}

	}


	private BaseIndexer mIndexer = null;
	/**
	 * Refilled on each non-empty search and cleared by an empty one.
	 */
	private ArrayList<Item> mSearchedItems = new ArrayList<Item>();
	private ArrayList<Item> mAllItems = new ArrayList<Item>();

	// 検索前はmAllItemsの表示になる
	// 検索するとmSearchedItemsの表示に切り替わる
	private ArrayList<Item> mCurrentItems = mAllItems;


	/**
	 * Appends without checking for duplicates, so calling two of the create methods adds both
	 * lists' items to mAllItems.
	 */
	private void addItemList(Context context, Map<FileEx, Integer> list) {
		for (Map.Entry<FileEx, Integer> entry: list.entrySet()) {
			FileEx file = entry.getKey();
			int romType = entry.getValue();

			Item info = new Item(context, romType, file);
			mAllItems.add(info);
		}
	}


	// 単独のItemを作って返す
	public static Item createRomInfoItem(Context context, String path) {
		if (path == null) {
			return null;
		}

		// Returns null for a null path or for a file the engine reports as type 0; otherwise the
		// item comes back with its sub info already filled.
		FileEx file = FileEx.fromPath(context, path);
		int romType = EmuEngine.getROMType(context, file);
		if (romType == 0) {
			return null;
		}

		Item info = new Item(context, romType, file);
		info.update(context);

		return info;
	}


	public void buildSectionIndex() {
		mIndexer.buildSectionIndex();
	}


	/**
	 * mCurrentItems is not reset, but both lists it can point at are emptied.
	 */
	public void clear() {
		mAllItems.clear();
		mSearchedItems.clear();
	}


	public void createFavoritesList(Context context) {
		Map<FileEx, Integer> list = RomListPreferences.loadFavoritesList(context);
		addItemList(context, list);
	}


	public void createHistoryList(Context context) {
		Map<FileEx, Integer> list = RomListPreferences.loadHistoryList(context);
		addItemList(context, list);
	}


	public void createItemList(Context context, int romTypes) {
		for (int romType: EmuEngine.ROM_TYPES) {
			// romTypes is a bitmask; each ROM_TYPES flag set in it loads that type's saved list.
			if ((romTypes & romType) != 0) {
				Map<FileEx, Integer> list = RomListPreferences.loadRomList(context, romType);
				addItemList(context, list);
			}
		}
		// Shows the full list again, so any earlier search is dropped from view.
		mCurrentItems = mAllItems;
	}


	public int findItem(Item item) {
		// Index in the visible list; -1 if the item is filtered out or absent.
		return mCurrentItems.indexOf(item);
	}


	public int findItem(String name) {
		for (int i = 0; i < mCurrentItems.size(); i++) {
			Item info = mCurrentItems.get(i);
			// Matches on the raw path, so the argument must be a full raw path, not a display
			// name.
			if (name.equals(info.file.getRawPath())) {
				return i;
			}
		}
		return -1;
	}


	public BaseIndexer getIndexer() {
		return mIndexer;
	}


	public Item getItem(int position) {
		try {
			// Out-of-range positions return null instead of throwing.
			return mCurrentItems.get(position);
		} catch (Exception e) {
			return null;
		}
	}


	public int getItemCount() {
		return mCurrentItems.size();
	}


	public void removeItem(Item item) {
		// Removed from both lists so the item stays gone after the search is cleared.
		mSearchedItems.remove(item);
		mAllItems.remove(item);
	}


	public void setSearchWord(String word) {
		if (word == null || word.length() == 0) {
			mSearchedItems.clear();
			mCurrentItems = mAllItems;
		} else {
			// Case-insensitive substring match on the name without extension, using Locale.ROOT so
			// lowercasing does not depend on the device language: mario matches Super Mario World.
			// Results keep the current order of mAllItems.
			String current = word.toLowerCase(Locale.ROOT);

			mSearchedItems.clear();
			for (Item item: mAllItems) {
				if (item.name.toLowerCase(Locale.ROOT).contains(current)) {
					mSearchedItems.add(item);
				}
			}
			mCurrentItems = mSearchedItems;
		}

		// The sections must follow the new visible list.
		buildSectionIndex();
	}


	/**
	 * A sortType other than the four constants leaves the previous indexer in place.
	 */
	public synchronized void sortItems(int sortType, boolean reverse) {
		switch (sortType) {
		case SORT_TYPE_NAME:
			mIndexer = new NameIndexer(reverse);
			break;
		case SORT_TYPE_DIR:
			mIndexer = new DirIndexer(reverse);
			break;
		case SORT_TYPE_SIZE:
			mIndexer = new SizeIndexer(reverse);
			break;
		case SORT_TYPE_LASTPLAYED:
			mIndexer = new LastPlayedIndexer(reverse);
			break;
		}

		// The full list is sorted too, so it keeps the order after the search is cleared.
		Collections.sort(mCurrentItems, mIndexer);
		if (mCurrentItems != mAllItems) {
			Collections.sort(mAllItems, mIndexer);
		}

		mIndexer.buildSectionIndex();
	}


	// 表示されているアイテムを検索して情報を設定する
	public Item updateItemFromPath(Context context, String path) {
		// Only the visible list is searched; the first item with this raw path is refreshed and
		// returned, otherwise null.
		Item ret = null;
		for (int i = 0; i < mCurrentItems.size(); i++) {
			Item item = mCurrentItems.get(i);
			if (path.equals(item.file.getRawPath())) {
				item.update(context);
				ret = item;
				break;
			}
		}
		return ret;
	}


	/**
	 * Default indexer: compare returns 0, which leaves the order unchanged because
	 * Collections.sort is stable, and the section methods report no sections. Subclasses that
	 * don't override those methods therefore show no fast-scroll sections.
	 */
	public class BaseIndexer implements Comparator<Item>, SectionIndexer {
		protected boolean mReverse = false;

		BaseIndexer(boolean reverse) {
			mReverse = reverse;
		}


		public void buildSectionIndex() {
		}


		@Override
		public int compare(Item obj1, Item obj2) {
			return 0;
		}


		public Object[] getSections() {
			return new Object[0];
		}


		public int getPositionForSection(int position) {
			return 0;
		}


		public int getSectionForPosition(int section) {
			return 0;
		}
	}

}
