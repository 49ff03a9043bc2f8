/*
 * Walks a set of root directories and sorts the ROM files it finds into four per-type lists.
 * Progress goes to the Handler through three message IDs: the folder being searched, an updated
 * count, and the end of the scan. Setting mCancel stops the walk at its next check, and the finish
 * message is still sent. Once run has finished, saveRomListPreferences replaces each supported
 * type's saved list with the scan results.
 */
package com.dormevex.utils;

import android.content.Context;
import android.os.Handler;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;

import java.util.ArrayList;
import java.util.Objects;

// ROM検索Runnable
public class RomScanRunnable implements Runnable {

	public static final int HANDLER_ID_SEARCH_ROM_FINISHED = 1;
	public static final int HANDLER_ID_UPDATE_SEARCH_PATH  = 2;	// 検索のパス表示を更新
	public static final int HANDLER_ID_UPDATE_COUNT        = 3;	// 検出数の表示を更新

	/**
	 * Roots count as level 1, so at most 16 directory levels are searched.
	 */
	private static final int PATH_LEVEL_LIMIT = 16;	// 検索パス階層の最大リミット

	/**
	 * Volatile so that a change made on another thread is seen by the scanning loop.
	 */
	public volatile boolean	mCancel = false;	// キャンセルするとtrue
	public String	mSearchPath = "";	// 検索パスの表示用

	private Context mContext = null;
	private FileEx[] mRomRootDirs = null;
	private Handler mHandler = null;

	// ROMリスト
	private ArrayList<FileEx> mRomFileListNES = new ArrayList<FileEx>();
	private ArrayList<FileEx> mRomFileListSFC = new ArrayList<FileEx>();
	private ArrayList<FileEx> mRomFileListGBC = new ArrayList<FileEx>();
	private ArrayList<FileEx> mRomFileListGBA = new ArrayList<FileEx>();


	// ROM検索Runnableを生成する
	public RomScanRunnable(Context context, FileEx[] romRootDirs, Handler handler) {
		mContext = context;
		mRomRootDirs = romRootDirs;
		mHandler = handler;
	}


	// 重複ファイルを削除する
	// 同じファイル名で同じファイルサイズの場合のみ
	private void deleteDuplicateFiles() {
		RomListPreferences.deleteDuplicateFiles(mRomFileListNES);
		RomListPreferences.deleteDuplicateFiles(mRomFileListSFC);
		RomListPreferences.deleteDuplicateFiles(mRomFileListGBC);
		RomListPreferences.deleteDuplicateFiles(mRomFileListGBA);
	}


	// 指定ROMタイプからROMリストを取得する
	public ArrayList<FileEx> getRomPathList(int romType) {
		// Only the four single type flags have a list; any other value gives null, and the scan
		// skips such files.
		switch (romType) {
		case 1:
			return mRomFileListNES;
		case 2:
			return mRomFileListSFC;
		case 4:
			return mRomFileListGBC;
		case 8:
			return mRomFileListGBA;
		default:
			return null;
		}
	}


	// ROMパスのトータル数を取得する
	public int getTotalRomPathCount() {
		return mRomFileListNES.size() + mRomFileListSFC.size()
			+ mRomFileListGBC.size() + mRomFileListGBA.size();
	}


	// 実行
	@Override
	public void run() {
		for (FileEx dir: mRomRootDirs) {
			try {
				// Missing roots and plain files are skipped, and an exception on one root moves on
				// to the next.
				if (dir.exists() && dir.isDirectory()) {
					if (mCancel) {
						mHandler.sendEmptyMessage(HANDLER_ID_SEARCH_ROM_FINISHED);
						return;
					}
					searchRomFiles(dir, 1);
				}
			} catch (Exception e) {
			}
		}
		// Duplicates are removed only after every root is scanned, so copies found under different
		// roots are caught too.
		deleteDuplicateFiles();
		mHandler.sendEmptyMessage(HANDLER_ID_SEARCH_ROM_FINISHED);
	}


	// ROM一覧情報をPreferencesに保存する
	public void saveRomListPreferences(Context context) {
		int romFormat = EmuEngine.getSupportedRomType();
		for (int romType: EmuEngine.ROM_TYPES) {
			if ((romFormat & romType) != 0) {
				// Each supported type's saved list is cleared before the results are written, so
				// ROMs not found this time drop out.
				RomListPreferences.clearRomList(context, romType);
				RomListPreferences.saveRomList(context, romType, getRomPathList(romType));
			}
		}
	}


	// 実際の検索
	// 再帰アルゴリズムを使って実行
	void searchRomFiles(FileEx dir, int level) {
		// 指定の階層以上は処理しない
		if (level > PATH_LEVEL_LIMIT) {
			return;
		}

		// システムファイルならば除外
		if (dir.isSystem()) {
			return;
		}

		if (mCancel) {
			return;
		}

		try {
			// Shows only the folder name, not its full path.
			mSearchPath = dir.getName();
			mHandler.sendEmptyMessage(HANDLER_ID_UPDATE_SEARCH_PATH);

			ArrayList<FileEx> dirs = new ArrayList<FileEx>();
			FileEx[] files = dir.listFiles();
			if (files != null) {
				for (FileEx f: files) {
					if (mCancel) {
						return;
					}

					// Subdirectories are collected and searched only after every file in this
					// folder, so the count message below covers this folder's files first.
					if (f.isDirectory()) {
						dirs.add(f);
					} else {
						// ROM拡張子チェック
						if (FileNameMan.isRomExt(f)) {
							// そしてタイプをチェック
							int romType = EmuEngine.getROMType(mContext, f);
							if (romType == 0) {
								continue;
							}
							ArrayList<FileEx> romList = getRomPathList(romType);
							if (romList == null) {
								continue;
							}
							// 重複データは排除される
							boolean exists = false;
							// Skips a file whose raw path is already in the list.
							for (FileEx rom: romList) {
								if (Objects.equals(rom.getRawPath(), f.getRawPath())) {
									exists = true;
									break;
								}
							}
							if (!exists) {
								romList.add(f);
							}
						}
					}
				}
			}

			mHandler.sendEmptyMessage(HANDLER_ID_UPDATE_COUNT);

			for (int i = 0; i < dirs.size(); i++) {
				if (mCancel) {
					return;
				}
				searchRomFiles(dirs.get(i), level + 1);
			}
		} catch (Exception e) {
		}
	}


}
