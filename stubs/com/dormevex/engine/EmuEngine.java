// Stands in for the native emulator core: a GBA-only Java core whose picture comes from the ROM bytes, the frame counter and the keys held.
package com.dormevex.engine;

import android.content.Context;

import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.FileNameMan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EmuEngine {
	public static final int[] ROM_TYPES = {1, 2, 4, 8};
	public static final String[] TYPE_NAMES = {"NES", "SFC", "GBC", "GBA"};

	private static final int TYPE_GBA = 8;
	private static final int WIDTH = 240;
	private static final int HEIGHT = 160;
	private static final int CURSOR = 16;
	private static final int HEADER_SIZE = 0xC0;
	private static final int MAX_ROM_SIZE = 0x2000000;
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNELS = 2;
	private static final int FRAME_RATE = 60;
	private static final int SOUND_FRAME_BYTES = SAMPLE_RATE / FRAME_RATE * CHANNELS * 2;
	private static final int SRAM_SIZE = 4;
	private static final int STATE_MAGIC = 0x47424153;	// "GBAS"
	// Background colours (RGB565) that A and B step through.
	private static final short[] BACKGROUNDS = {0x0000, 0x000F, 0x01E0, 0x7800, 0x4208, 0x7BE0, 0x03EF, 0x780F};
	private static final Pattern CHEAT_CODE = Pattern.compile(
			"[0-9A-F]{8}(:[0-9A-F]{2}|:[0-9A-F]{4}|:[0-9A-F]{8}|[0-9A-F]{8}| [0-9A-F]{8}| [0-9A-F]{4})");

	private static Context sContext = null;
	private static volatile FileEx sRomFile = null;
	private static byte[] sRom = null;
	private static int sRomCrc = 0;
	private static long sTotalFrames = 0;
	private static boolean sSoundEnabled = false;
	private static int sSoundLastWritten = 0;
	private static int sSoundPhase = 0;
	private static final ArrayList<String> sCheats = new ArrayList<String>();
	private static boolean sSGB, sSGBBorder, sCustomPalette;
	private static int[] sPalette = new int[4];

	// Machine state: frame counter, cursor, colour, keys of the last frame and battery save RAM
	// (START stores the cursor and colour there, reset reads them back).
	private static long sFrame = 0;
	private static int sX, sY, sColor, sLastKeys;
	private static byte[] sSram = new byte[SRAM_SIZE];

	public static void loadLib(Context context) {
		// no native library
	}

	public static synchronized boolean openROM(Context context, FileEx file) {
		closeROM();
		byte[] rom = readGba(file, file.getExt(), MAX_ROM_SIZE);
		if (rom == null) {
			return false;
		}
		sContext = context.getApplicationContext();
		sRom = rom;
		CRC32 crc = new CRC32();
		crc.update(rom);
		sRomCrc = (int) crc.getValue();
		sSram = new byte[SRAM_SIZE];
		sRomFile = file;
		try (InputStream in = getSaveFile().openInputStream()) {
			in.read(sSram);
		} catch (Exception e) {
			// no battery save yet
		}
		reset();
		sTotalFrames = 0;
		return true;
	}

	public static synchronized void closeROM() {
		sRomFile = null;
		sRom = null;
	}

	public static boolean isOpened() {
		return sRomFile != null;
	}

	public static FileEx getCurRomFile() {
		return sRomFile;
	}

	public static int getCurROMType() {
		return isOpened() ? TYPE_GBA : 0;
	}

	public static String getCurROMName() {
		FileEx file = sRomFile;
		return file != null ? file.getDisplayName() : null;
	}

	public static String getCurROMFullPath() {
		FileEx file = sRomFile;
		return file != null ? file.getRawPath() : null;
	}

	/**
	 * sel 256: the core (GBA type bit and L/R buttons); 257: the open ROM; otherwise a ROM type,
	 * whose flags hold no type bit.
	 */
	public static int getSpecFlags(int sel) {
		if (sel == 256) {
			return TYPE_GBA | 64;
		}
		if (sel == 257) {
			sel = getCurROMType();
		}
		return sel == TYPE_GBA ? 64 : 0;
	}

	public static boolean flagOn(int sel, int flag) {
		return (getSpecFlags(sel) & flag) != 0;
	}

	public static int getSupportedRomType() {
		return TYPE_GBA;
	}

	public static int getSupportedRomTypeCount() {
		return 1;
	}

	public static boolean isSupportedRomType(int type) {
		return type == TYPE_GBA;
	}

	public static String getTypeName(int type) {
		for (int i = 0; i < ROM_TYPES.length; i++) {
			if (ROM_TYPES[i] == type) {
				return TYPE_NAMES[i];
			}
		}
		return null;
	}

	public static int getROMType(Context context, FileEx file) {
		return getROMType(context, file, file.getExt());
	}

	public static int getROMType(Context context, FileEx file, String ext) {
		return readGba(file, ext, HEADER_SIZE) != null ? TYPE_GBA : 0;
	}

	// The first max bytes of the GBA image (a .gba file or the first .gba entry of a .zip), or
	// null when it has no valid GBA header (fixed byte 0x96 at 0xB2 and the header checksum).
	private static byte[] readGba(FileEx file, String ext, int max) {
		ext = ext == null ? "" : ext.toLowerCase(Locale.ROOT);
		try (InputStream in = file.openInputStream()) {
			InputStream src = in;
			if (ext.equals(".zip")) {
				ZipInputStream zip = new ZipInputStream(in);
				ZipEntry entry;
				do {
					entry = zip.getNextEntry();
					if (entry == null) {
						return null;
					}
				} while (entry.isDirectory() || !entry.getName().toLowerCase(Locale.ROOT).endsWith(".gba"));
				src = zip;
			} else if (!ext.equals(".gba")) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[Math.min(max, 65536)];
			int n;
			while (out.size() < max && (n = src.read(buf, 0, Math.min(buf.length, max - out.size()))) > 0) {
				out.write(buf, 0, n);
			}
			byte[] data = out.toByteArray();
			if (data.length < HEADER_SIZE || (data[0xB2] & 0xFF) != 0x96) {
				return null;
			}
			int sum = 0;
			for (int i = 0xA0; i <= 0xBC; i++) {
				sum -= data[i];
			}
			return ((sum - 0x19) & 0xFF) == (data[0xBD] & 0xFF) ? data : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static int getBitmapWidth(int index) {
		return WIDTH;
	}

	public static int getBitmapHeight(int index) {
		return HEIGHT;
	}

	public static int doFrame(int keys, ByteBuffer tex, byte[] sound, int soundLen) {
		ByteBuffer buf = sound != null ? ByteBuffer.wrap(sound).order(ByteOrder.nativeOrder()) : null;
		return doFrame2(keys, tex, buf, soundLen);
	}

	/**
	 * Runs one frame. tex (RGB565, native order, 240x160) gets the picture unless null; sound gets
	 * one frame of 16-bit stereo PCM. Returns 1 for a picture, 2 for sound, -1 with no ROM open.
	 */
	public static synchronized int doFrame2(int keys, ByteBuffer tex, ByteBuffer sound, int soundLen) {
		if (!isOpened()) {
			return -1;
		}
		int pressed = keys & ~sLastKeys;
		sX = Math.max(0, Math.min(WIDTH - CURSOR, sX + ((keys & 0x80) != 0 ? 2 : 0) - ((keys & 0x40) != 0 ? 2 : 0)));
		sY = Math.max(0, Math.min(HEIGHT - CURSOR, sY + ((keys & 0x20) != 0 ? 2 : 0) - ((keys & 0x10) != 0 ? 2 : 0)));
		if ((pressed & 0x1) != 0) {
			sColor = (sColor + 1) & 7;
		}
		if ((pressed & 0x2) != 0) {
			sColor = (sColor + 7) & 7;
		}
		if ((pressed & 0x8) != 0) {
			sSram[0] = 1;
			sSram[1] = (byte) sX;
			sSram[2] = (byte) sY;
			sSram[3] = (byte) sColor;
		}
		sLastKeys = keys;
		sFrame++;
		sTotalFrames++;

		int flags = 0;
		if (tex != null) {
			drawPicture(tex);
			flags |= 1;
		}
		sSoundLastWritten = 0;
		if (sound != null && sSoundEnabled) {
			int n = Math.min(SOUND_FRAME_BYTES, Math.min(soundLen, sound.capacity())) & ~3;
			// a quiet square wave while a d-pad key is held, silence otherwise
			int period = (keys & 0xF0) != 0 ? 40 + sY / 2 : 0;
			for (int i = 0; i < n; i += 4) {
				short v = 0;
				if (period != 0) {
					sSoundPhase = (sSoundPhase + 1) % period;
					v = (short) (sSoundPhase < period / 2 ? 1500 : -1500);
				}
				sound.putShort(i, v);
				sound.putShort(i + 2, v);
			}
			sSoundLastWritten = n;
			flags |= 2;
		}
		return flags;
	}

	// 8x8 tiles read from the ROM after its header scroll to the left; each tile byte gives the
	// tile's colour and its bit pattern. The cursor block is drawn on top.
	private static void drawPicture(ByteBuffer tex) {
		byte[] rom = sRom;
		int len = rom.length - HEADER_SIZE;
		int scroll = (int) (sFrame & 511);
		short bg = BACKGROUNDS[sColor];
		for (int y = 0; y < HEIGHT; y++) {
			int row = (y >> 3) * 64;
			int pos = y * WIDTH * 2;
			boolean cursorRow = y >= sY && y < sY + CURSOR;
			for (int x = 0; x < WIDTH; x++, pos += 2) {
				short c;
				if (cursorRow && x >= sX && x < sX + CURSOR) {
					c = (short) ~bg;
				} else {
					int mx = (x + scroll) & 511;
					int b = len > 0 ? rom[HEADER_SIZE + (row + (mx >> 3)) % len] & 0xFF : 0;
					c = ((b >> ((mx ^ y) & 7)) & 1) != 0 ? (short) (((b & 0xE0) << 8) | ((b & 0x1C) << 6) | ((b & 3) << 3)) : bg;
				}
				tex.putShort(pos, c);
			}
		}
	}

	public static synchronized void flushSaveRAM() {
		if (!isOpened()) {
			return;
		}
		try (OutputStream out = getSaveFile().openOutputStream()) {
			out.write(sSram);
		} catch (Exception e) {
			// the save stays in memory
		}
	}

	private static FileEx getSaveFile() {
		return FileEx.fromPath(sContext, FileNameMan.getTempSaveDir(sContext) + "/" + sRomFile.getDisplayName() + ".sav");
	}

	public static long getTotalFrames() {
		return sTotalFrames;
	}

	public static synchronized boolean saveState(Context context, FileEx file) {
		if (!isOpened()) {
			return false;
		}
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(file.openOutputStream()))) {
			out.writeInt(STATE_MAGIC);
			out.writeInt(sRomCrc);
			out.writeLong(sFrame);
			out.writeInt(sX);
			out.writeInt(sY);
			out.writeInt(sColor);
			out.writeInt(sLastKeys);
			out.write(sSram);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static synchronized boolean loadState(Context context, FileEx file) {
		if (!isOpened()) {
			return false;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(file.openInputStream()))) {
			if (in.readInt() != STATE_MAGIC || in.readInt() != sRomCrc) {
				return false;
			}
			long frame = in.readLong();
			int x = in.readInt();
			int y = in.readInt();
			int color = in.readInt();
			int keys = in.readInt();
			byte[] sram = new byte[SRAM_SIZE];
			in.readFully(sram);
			if (x < 0 || x > WIDTH - CURSOR || y < 0 || y > HEIGHT - CURSOR || color < 0 || color > 7) {
				return false;
			}
			sFrame = frame;
			sX = x;
			sY = y;
			sColor = color;
			sLastKeys = keys;
			sSram = sram;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static synchronized void reset() {
		sFrame = 0;
		sLastKeys = 0;
		if (sSram[0] == 1) {
			sX = Math.min(sSram[1] & 0xFF, WIDTH - CURSOR);
			sY = Math.min(sSram[2] & 0xFF, HEIGHT - CURSOR);
			sColor = sSram[3] & 7;
		} else {
			sX = (WIDTH - CURSOR) / 2;
			sY = (HEIGHT - CURSOR) / 2;
			sColor = 0;
		}
	}

	public static void setGBCGraphicSettings(boolean sgb, boolean sgbBorder) {
		sSGB = sgb;
		sSGBBorder = sgbBorder;
	}

	public static void setGBCCustomPalette(boolean enable, int white, int light, int dark, int black) {
		sCustomPalette = enable;
		sPalette = new int[] {white, light, dark, black};
	}

	public static boolean isValidCheatCode(String code) {
		return code != null && CHEAT_CODE.matcher(code).matches();
	}

	public static synchronized void addCheatCode(String code) {
		if (isValidCheatCode(code)) {
			sCheats.add(code);
		}
	}

	public static synchronized void clearCheatCode() {
		sCheats.clear();
	}

	public static float getFrameRate() {
		return FRAME_RATE;
	}

	public static int getSoundChannels() {
		return CHANNELS;
	}

	public static int getSoundSampleRate() {
		return SAMPLE_RATE;
	}

	public static void setSoundEnabled(boolean enabled) {
		sSoundEnabled = enabled;
	}

	public static int getSoundBufferLength() {
		return SOUND_FRAME_BYTES;
	}

	public static int getSoundLastWrittenSize() {
		return sSoundLastWritten;
	}
}
