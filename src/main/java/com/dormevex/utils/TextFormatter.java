// SKELETON (signatures only)
package com.dormevex.utils;

import android.content.Context;

public class TextFormatter {
	public TextFormatter(Context context) {}
	public String formatLastPlayed(int lastPlayedDay, long lastPlayedMs) { return ""; }
	public String getRomTypeString(Context context, int romType) { return ""; }
	public String formatFileSize(long size) { return ""; }
	public String getHelpText(Context context) { return ""; }
	public String getInformationText(Context context, RomInfo.Item item) { return ""; }
}
