package com.dormevex.utils;

import android.content.Context;
import android.content.Intent;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.service.NotifyService;

import java.util.ArrayList;

/**
 * Opens and closes the ROM in the engine around GameActivity: the battery save moves through the
 * engine's temp save dir, the notification service runs while a ROM is open, and the auto state
 * found at open is kept as the previous set so that an exit without saving can put it back.
 */
public class RomStateUtil {
	private static boolean sRollbackState = false;

	//ROMを開く前の準備
	public static void preOpen(Context context, FileEx file, int romType) {
		// The engine reads the battery save from the temp save dir. A missing save also removes an
		// old temp copy, because copyFile deletes the target when it fails.
		FileNameMan.copySaveFileToTempSaveDir(context, file, romType);

		// GameActivity saves the auto state on every pause, so the set found now is kept as the
		// previous set (x.jga0 ...). A missing file also removes its old previous copy, so that
		// deleted data does not come back.
		ArrayList<FileEx> autoList = FileNameMan.getAutoSaveStateFileList(context, file, romType);
		ArrayList<FileEx> prevList = FileNameMan.getPrevAutoSaveStateFileList(context, file, romType);
		// Both lists come in the same order, and prevList must be at least as long as autoList.
		for (int i = 0; i < autoList.size(); i++) {
			FileEx.copyFile(autoList.get(i), prevList.get(i));
		}
	}

	//ROMを開く
	public static void openROM(Context context, FileEx file) {
		// A rollback requested in an earlier session must not apply to this one.
		sRollbackState = false;

		// A ROM that fails to open starts no notification service.
		if (!EmuEngine.openROM(context, file)) {
			return;
		}

		EnvironmentMan.startService(context, new Intent(context, NotifyService.class));
	}

	//ROMを閉じる。2回呼ばれても良い
	public static void closeROM(Context context) {
		if (EmuEngine.isOpened()) {
			// Read while the ROM is still open.
			FileEx file = EmuEngine.getCurRomFile();
			int romType = EmuEngine.getCurROMType();

			EmuEngine.closeROM();

			// Exit without saving: the files written since preOpen are replaced by the previous
			// set. A file that had no previous copy is deleted, since copyFile deletes the target
			// when the source is missing.
			if (sRollbackState) {
				ArrayList<FileEx> autoList = FileNameMan.getAutoSaveStateFileList(context, file, romType);
				ArrayList<FileEx> prevList = FileNameMan.getPrevAutoSaveStateFileList(context, file, romType);
				for (int i = 0; i < autoList.size(); i++) {
					FileEx.copyFile(prevList.get(i), autoList.get(i));
				}
			}
		}
		// Also reached on a second call, which only clears the flag and stops the service.
		sRollbackState = false;

		context.stopService(new Intent(context, NotifyService.class));
	}

	//保存せずに終了する
	public static void requireRollbackState() {
		sRollbackState = true;
	}

	//ROMを閉じた後の処理
	public static void postClose(Context context, FileEx file, int romType) {
		// Removes the battery save copy that preOpen put in the temp save dir.
		FileNameMan.clearSaveFileFromTempSaveDir(context, file);
	}

	//通知の画像を更新
	public static void updateNotificationBitmap(Context context) {
		// With no ROM open there is no notification to refresh.
		if (!EmuEngine.isOpened()) {
			return;
		}

		// The service's receiver is not exported, so the broadcast is kept inside the app.
		Intent intent = new Intent(NotifyService.ACTION_SYNC);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
