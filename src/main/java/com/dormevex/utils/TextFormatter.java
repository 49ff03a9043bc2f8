/*
 * Builds display strings for ROM entries from string resources: a last-played phrase from a day
 * count, the name of a ROM type, a file size in locale units, the help text, and one information
 * text for the dialog. The information text combines the other helpers.
 */
package com.dormevex.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;

/**
 * Texts shown by the ROM list: sub info of a row (last played, ROM type, size), the help text and
 * the ROM information dialog.
 */
public class TextFormatter {
	private Context mContext;

	public TextFormatter(Context context) {
		mContext = context;
	}

	// lastPlayedDay: days since the last play (0 today), -1 never played
	public String formatLastPlayed(int lastPlayedDay, long lastPlayedMs) {
		// A negative day count and a zero time both mean never played.
		if (lastPlayedDay < 0 || lastPlayedMs == 0) {
			return mContext.getString(R.string.text_not_played);
		}
		if (lastPlayedDay == 0) {
			return mContext.getString(R.string.text_played_today);
		}
		if (lastPlayedDay == 1) {
			return mContext.getString(R.string.text_played_yesterday);
		}
		// Two days or more go into the format string, so 5 gives the text with 5 in it.
		return String.format(mContext.getString(R.string.text_format_played_days_ago), lastPlayedDay);
	}

	public String getRomTypeString(Context context, int romType) {
		String[] names = context.getResources().getStringArray(R.array.text_array_rom_type);
		// ROM_TYPES and the string array are parallel, so index i of one names index i of the
		// other; an unlisted type gives the unknown text.
		for (int i = 0; i < EmuEngine.ROM_TYPES.length; i++) {
			if (EmuEngine.ROM_TYPES[i] == romType) {
				return names[i];
			}
		}
		return context.getString(R.string.text_rom_type_unknown);
	}

	public String formatFileSize(long size) {
		// The platform formatter picks the unit and the number format for the context's locale.
		return Formatter.formatFileSize(mContext, size);
	}

	public String getHelpText(Context context) {
		return context.getString(R.string.text_help);
	}

	public String getInformationText(Context context, RomInfo.Item item) {
		// Fills the item's sub info before lastPlayed and size are read below.
		item.fillSubInfo(context);
		// Zero means never played; otherwise the date with year and time is shown.
		String lastPlayed = item.lastPlayed == 0 ? context.getString(R.string.text_not_played)
				: DateUtils.formatDateTime(context, item.lastPlayed, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
		return String.format(context.getString(R.string.text_format_rom_info), item.nameExt,
				item.file.getPath(), getRomTypeString(context, item.romType), formatFileSize(item.size), lastPlayed);
	}
}
