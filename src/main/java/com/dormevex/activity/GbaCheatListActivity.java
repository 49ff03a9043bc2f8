/*
 * Lets the user add or edit a cheat through a dialog, and reshapes the typed text into one of four
 * code formats before storing it. convertCodeForm first regroups the text into one code per line.
 * Each line is then cut down to hex digits and reshaped by a converter for its format. A null from
 * any line rejects the whole entry. The format comes from the spinner, whose position is used as
 * the type constant in mCheatType. When that is UNKNOWN, the format comes from detectCode and then
 * from trying each format in turn. An accepted code is added to, or written back into, the
 * inherited mCheat and mAdapter.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dormevex.emu.R;
import com.dormevex.emulation.EmuCheat;
import com.dormevex.engine.EmuEngine;

public class GbaCheatListActivity extends CheatListActivity {
	/**
	 * These values double as spinner positions. The dialog stores the selected position straight
	 * into mCheatType and passes mCheatType back to setSelection, so UNKNOWN is treated as
	 * position 0 and the rest follow in this order.
	 */
	public static final int GBA_CHEAT_CODE_UNKNOWN	= 0;
	public static final int GBA_CHEAT_CODE_RAW		= 1;
	public static final int GBA_CHEAT_CODE_GS		= 2;
	public static final int GBA_CHEAT_CODE_GS3		= 3;
	public static final int GBA_CHEAT_CODE_CB		= 4;
	/**
	 * Holds the format for the open dialog. Each dialog resets it, detectCode presets it for an
	 * existing code, and the spinner listener overwrites it.
	 */
	private int mCheatType = GBA_CHEAT_CODE_UNKNOWN;

	/**
	 * Keeps only digits and upper-case A to F and drops everything else, including ':' and spaces.
	 * Example: "0200:00FF" gives "020000FF". Lower-case letters are dropped as well, so callers
	 * upper-case the text first, as convertCodeForm does.
	 */
	private static String convertHex(String s) {
		String r = "";

		for (int i = 0; i < s.length(); i++) {
			switch (s.charAt(i)) {
				case '0': case '1': case '2': case '3': case '4':
				case '5': case '6': case '7': case '8': case '9':
				case 'A': case 'B': case 'C': case 'D': case 'E':
				case 'F':
					r += s.charAt(i);
					break;
			}
		}
		return r.trim();
	}

	private static String convertCodeForm(String src) {
		String[] str_lines;
		String[] str_words;
		String[] str_codes;
		String new_lines = "";
		String new_codes = "";

		// Upper-casing here is what lets convertHex keep the letters a to f.
		src = src.trim().toUpperCase();
		str_lines = src.split("\n");

		// The first pass splits on line breaks and single spaces and puts each non-empty word on
		// its own line. Removing '\r' keeps Windows line ends out of the words. Tabs are not
		// treated as separators.
		for (int i = 0; i < str_lines.length; i++) {
			str_words = str_lines[i].replace("\r", "").split(" ");

			for (int j = 0; j < str_words.length; j++) {
				if (str_words[j].length() != 0)
					new_lines += (str_words[j] + "\n");
			}
		}

		str_codes = new_lines.split("\n");

		for (int i = 0; i < str_codes.length; i++) {
			if (str_codes[i].length() == 0)
				continue;

			// A word of 9 or more characters is a whole code. A shorter word is a first half and
			// is joined to the next word by a space. Example: the words "0123ABCD", "45EF",
			// "02000000:FF" give the lines "0123ABCD 45EF" and "02000000:FF". A short word at the
			// very end stays alone.
			if (str_codes[i].length() >= 9) {
				if (new_codes.length() != 0)
					new_codes += "\n";
				new_codes += str_codes[i];
			} else {
				if (new_codes.length() != 0)
					new_codes += "\n";
				new_codes += str_codes[i];
				// Advancing i here consumes the partner word, so the outer loop does not treat it
				// as a code of its own.
				if (++i < str_codes.length)
					new_codes += (" " + str_codes[i]);
			}
		}
		return new_codes;
	}

	/**
	 * Accepts 10, 12 or 16 hex digits and puts ':' after the first eight. Example: "02000000:FF"
	 * reduces to 10 digits and comes back as "02000000:FF". Eleven digits return null.
	 */
	private static String convertToRaw(String src) {
		String conv;
		int dataLen;

		conv = convertHex(src);
		dataLen = conv.length();

		if (dataLen != 10 && dataLen != 12 && dataLen != 16)
			return null;
		conv = conv.substring(0, 8) + ":" + conv.substring(8);

		return conv;
	}

	/**
	 * Needs exactly 16 hex digits and returns them with no separator. Example: "01234567 89ABCDEF"
	 * becomes "0123456789ABCDEF".
	 */
	private static String convertToGS(String src) {
		String conv = convertHex(src);

		if (conv.length() != 16)
			return null;
		return conv;
	}

	/**
	 * Takes the same 16 digits as convertToGS but splits them 8 + 8 with a space, giving a
	 * 17-character line.
	 */
	private static String convertToGS3(String src) {
		String conv;

		conv = convertHex(src);

		if (conv.length() != 16)
			return null;
		conv = conv.substring(0, 8) + " " + conv.substring(8);

		return conv;
	}

	/**
	 * Needs exactly 12 hex digits and splits them 8 + 4 with a space, giving a 13-character line.
	 */
	private static String convertToCB(String src) {
		String conv;

		conv = convertHex(src);

		if (conv.length() != 12)
			return null;
		conv = conv.substring(0, 8) + " " + conv.substring(8);

		return conv;
	}

	/**
	 * Guesses the format from the first line only, matching the shapes the converters produce. A
	 * ':' means RAW, a space with length 13 or 17 means CB or GS3, and length 16 otherwise means
	 * GS. The text is read as given, without convertCodeForm, so a stored code maps back to its
	 * own type. Typed text with extra spaces or a trailing '\r' can come back UNKNOWN. Example:
	 * "01234567 89AB" has a space and length 13, so it is CB.
	 */
	private static int detectCode(String s) {
		String[] array;
		String  line;
		int		len;

		array = s.split("\n");

		if (array == null)
			return GBA_CHEAT_CODE_UNKNOWN;
		if (array.length == 0)
			return GBA_CHEAT_CODE_UNKNOWN;
		line = array[0];
		if (line.length() < 9)
			return GBA_CHEAT_CODE_UNKNOWN;

		// RAW 8 bit
		if (line.contains(":"))
			return GBA_CHEAT_CODE_RAW;
		// GS 3 or CB
		if (line.contains(" ")) {
			len = line.length();
			if (len == 13)
				return GBA_CHEAT_CODE_CB;
			if (len == 17)
				return GBA_CHEAT_CODE_GS3;
		}
		// GS 1
		if (line.length() == 16)
			return GBA_CHEAT_CODE_GS;
		return GBA_CHEAT_CODE_UNKNOWN;
	}

	/**
	 * Returns the converted codes joined by newlines, or null for an empty entry or as soon as any
	 * single line fails, so a partly valid entry is never stored.
	 */
	public String convertCode(int type, String src, boolean toast) {
		String[] codes;
		String new_codes = "";

		if (type == GBA_CHEAT_CODE_UNKNOWN)
			return null;

		// Example: "0123ABCD 45EF" as CB regroups to one line, reduces to 12 digits and is stored
		// as "0123ABCD 45EF". As GS the same line has 12 digits, fails the 16-digit check, and the
		// whole entry becomes null.
		codes = convertCodeForm(src).split("\n");

		if (codes == null)
			return null;
		if (codes.length == 0)
			return null;

		for (int i = 0; i < codes.length; i++) {
			String new_code;
			codes[i] = codes[i].trim();

			switch (type) {
				case GBA_CHEAT_CODE_RAW: // RAW 8 bit
					new_code = convertToRaw(codes[i]);
					break;
				case GBA_CHEAT_CODE_GS: // GS 1
					new_code = convertToGS(codes[i]);
					break;
				case GBA_CHEAT_CODE_GS3: // GS 3
					new_code = convertToGS3(codes[i]);
					break;
				case GBA_CHEAT_CODE_CB: // CB
					new_code = convertToCB(codes[i]);
					break;
				default:
					// Any type outside the four formats rejects the entry.
					return null;
			}

			if (new_code == null) {
				if (toast)
					Toast.makeText(GbaCheatListActivity.this, getResources()
							.getString(R.string.msg_error_invalid_cheat_code),
							Toast.LENGTH_SHORT).show();
				return null;
			}
			// A converted line must also pass the engine's own check. Both kinds of failure show
			// the same message, and only when toast is true.
			if (!EmuEngine.isValidCheatCode(new_code)) {
				if (toast)
					Toast.makeText(GbaCheatListActivity.this, getResources()
							.getString(R.string.msg_error_invalid_cheat_code),
							Toast.LENGTH_SHORT).show();
				return null;
			}
			if (new_codes.length() != 0)
				new_codes += "\n";
			new_codes += new_code;
		}
		return new_codes;
	}

	/**
	 * Tries the detected format first, then GS3, GS, CB and RAW, skipping whichever was already
	 * tried, and returns the first full conversion. Example: "01234567  89ABCDEF", with two
	 * spaces, is 18 characters long, so detection gives UNKNOWN. Regrouping still yields one
	 * 16-digit line, which GS3, GS and RAW could all shape, and GS3 wins because it is tried
	 * first. Each attempt is silent; only total failure shows a toast, with its own message.
	 */
	public String convertUnknownCode(String src) {
		String converted;
		int detectedType;
		
		detectedType = detectCode(src);
		
		if (detectedType != GBA_CHEAT_CODE_UNKNOWN) {
			converted = convertCode(detectedType, src, false);
			if (converted != null)
				return converted;
		}
		
		if (detectedType != GBA_CHEAT_CODE_GS3) {
			converted = convertCode(GBA_CHEAT_CODE_GS3, src, false);
			if (converted != null)
				return converted;
		}
		
		if (detectedType != GBA_CHEAT_CODE_GS) {
			converted = convertCode(GBA_CHEAT_CODE_GS, src, false);
			if (converted != null)
				return converted;
		}
		
		if (detectedType != GBA_CHEAT_CODE_CB) {
			converted = convertCode(GBA_CHEAT_CODE_CB, src, false);
			if (converted != null)
				return converted;
		}
		
		if (detectedType != GBA_CHEAT_CODE_RAW) {
			converted = convertCode(GBA_CHEAT_CODE_RAW, src, false);
			if (converted != null)
				return converted;
		}

		converted = getResources().getString(R.string.cheat_gba_msg_error_invalid_code);
		Toast.makeText(GbaCheatListActivity.this, converted, Toast.LENGTH_SHORT).show();

		return null;
	}

	@Override
	protected void showCheatCodeDialog(final EmuCheat.CheatCode cheatCode) {
		LayoutInflater factory = LayoutInflater.from(this);
		final LinearLayout layout = (LinearLayout) factory.inflate(R.layout.dialog_cheat_gba, null);
		final EditText editTextName = (EditText) layout.findViewById(R.id.cheat_dialog_edit_name);
		final EditText editTextCode = (EditText) layout.findViewById(R.id.cheat_dialog_edit_code);
		final Spinner spinner = (Spinner) layout.findViewById(R.id.cheat_dialog_spinner_type);

		// The reset keeps a previous dialog's choice from carrying over. For an existing code,
		// detectCode sets the value so the spinner opens on the stored format.
		mCheatType = GBA_CHEAT_CODE_UNKNOWN;

		editTextName.setText(R.string.title_new_cheat_code);

		if (cheatCode != null) {
			if (cheatCode.name != null)
				editTextName.setText(cheatCode.name);
			if (cheatCode.code != null) {
				editTextCode.setText(cheatCode.code);
				mCheatType = detectCode(cheatCode.code);
			}
		}
		// Selecting the default name means typing replaces it.
		editTextName.selectAll();

		String[] cheatTypes = getResources().getStringArray(R.array.title_array_gba_cheat_code_type);
		ArrayAdapter<String> cheatTypeAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, cheatTypes);

		cheatTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(cheatTypeAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position is stored directly as the type constant.
				mCheatType = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mCheatType = GBA_CHEAT_CODE_UNKNOWN;
			}
		});
		spinner.setSelection(mCheatType);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(layout);
		alertDialogBuilder.setTitle((cheatCode == null) ? R.string.menu_add : R.string.menu_edit);
		// The buttons get null listeners here and real ones after show(), because getButton only
		// returns them once the dialog is shown. A listener set this way does not close the
		// dialog, so invalid input leaves it open for correction.
		alertDialogBuilder.setPositiveButton(R.string.button_ok, null);
		alertDialogBuilder.setNeutralButton(R.string.menu_help, null);
		alertDialogBuilder.setNegativeButton(R.string.button_cancel, null);

		final AlertDialog dlg = alertDialogBuilder.show();

		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String	name;
				String	code;
				String	result;
				boolean	add;

				name = editTextName.getText().toString();
				code = editTextCode.getText().toString();

				// UNKNOWN means auto-detect, with one toast if every format fails. A chosen format
				// is converted strictly and toasts on the first failing line.
				if (mCheatType == GBA_CHEAT_CODE_UNKNOWN)
					result = convertUnknownCode(code);
				else
					result = convertCode(mCheatType, code, true);

				if (result == null)
					return;

				if (cheatCode == null) {
					// The new entry is read back from the last position of mCheat and appended to
					// the adapter. If it is enabled, its row is checked so the list shows it as
					// on.
					add = mCheat.add(name, result, true);

					if (!add) {
						Toast.makeText(GbaCheatListActivity.this, R.string.msg_error_add_cheat,
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						int pos = mCheat.getCount() - 1;
						EmuCheat.CheatCode adding_code = mCheat.getCheatCode(pos);
						mAdapter.add(adding_code);
						mAdapter.notifyDataSetChanged();
						if (adding_code.enabled) {
							ListView list = (ListView)findViewById(R.id.cheatlist_listview);
							list.setItemChecked(pos, true);
						}
					}
				} else {
					// Editing changes the shared CheatCode in place, so refreshing the adapter is
					// enough. Only the normalised code is kept, not the chosen type.
					cheatCode.name = name;
					cheatCode.code = result;
					mAdapter.notifyDataSetChanged();
				}
				// The dialog closes only after a successful add or edit.
				dlg.dismiss();
			}
		});

		// Help opens on top of this dialog without closing it.
		dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
	}
}
