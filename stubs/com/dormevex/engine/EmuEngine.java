// SKELETON (signatures only): to be replaced by the emulator core stand-in.
package com.dormevex.engine;

import android.content.Context;

import com.dormevex.fileutils.FileEx;

import java.nio.ByteBuffer;

public class EmuEngine {
	public static final int[] ROM_TYPES = {1, 2, 4, 8};
	public static final String[] TYPE_NAMES = {"NES", "SFC", "GBC", "GBA"};

	public static void loadLib(Context context) {}
	public static boolean openROM(Context context, FileEx file) { return false; }
	public static void closeROM() {}
	public static boolean isOpened() { return false; }
	public static FileEx getCurRomFile() { return null; }
	public static int getCurROMType() { return 0; }
	public static String getCurROMName() { return null; }
	public static String getCurROMFullPath() { return null; }
	public static boolean flagOn(int sel, int flag) { return false; }
	public static int getSpecFlags(int sel) { return 0; }
	public static int getSupportedRomType() { return 8; }
	public static int getSupportedRomTypeCount() { return 1; }
	public static boolean isSupportedRomType(int type) { return false; }
	public static String getTypeName(int type) { return null; }
	public static int getROMType(Context context, FileEx file) { return 0; }
	public static int getROMType(Context context, FileEx file, String ext) { return 0; }
	public static int getBitmapWidth(int index) { return 240; }
	public static int getBitmapHeight(int index) { return 160; }
	public static int doFrame(int keys, ByteBuffer tex, byte[] sound, int soundLen) { return 0; }
	public static int doFrame2(int keys, ByteBuffer tex, ByteBuffer sound, int soundLen) { return 0; }
	public static void flushSaveRAM() {}
	public static long getTotalFrames() { return 0; }
	public static boolean loadState(Context context, FileEx file) { return false; }
	public static boolean saveState(Context context, FileEx file) { return false; }
	public static void reset() {}
	public static void setGBCGraphicSettings(boolean sgb, boolean sgbBorder) {}
	public static void setGBCCustomPalette(boolean enable, int white, int light, int dark, int black) {}
	public static boolean isValidCheatCode(String code) { return false; }
	public static void addCheatCode(String code) {}
	public static void clearCheatCode() {}
	public static float getFrameRate() { return 60f; }
	public static int getSoundChannels() { return 2; }
	public static int getSoundSampleRate() { return 44100; }
	public static void setSoundEnabled(boolean enabled) {}
	public static int getSoundBufferLength() { return -1; }
	public static int getSoundLastWrittenSize() { return 0; }
}
