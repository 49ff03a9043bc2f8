// SKELETON (signatures only)
package com.dormevex.utils;

import android.content.Context;

import com.dormevex.fileutils.FileEx;

public class RomStateUtil {
	public static void preOpen(Context context, FileEx file, int romType) {}
	public static void openROM(Context context, FileEx file) {}
	public static void closeROM(Context context) {}
	public static void requireRollbackState() {}
	public static void postClose(Context context, FileEx file, int romType) {}
	public static void updateNotificationBitmap(Context context) {}
}
