/*
 * Keeps an in-memory list of cheat entries and syncs it with a per-ROM XML file and with the
 * engine. Each entry holds an optional name, one or more code lines and an enabled flag. init
 * resolves the file from the engine's current ROM and loads it. Every entry, whether read from the
 * file or added by a caller, passes through add, which checks each line with the engine and caps
 * the list. add and remove only change the list: apply must run for the engine to see the changes,
 * and saveFile for the file to keep them.
 */
package com.dormevex.emulation;

import android.content.Context;
import android.util.Xml;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.FileNameMan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class EmuCheat {

	/**
	 * add refuses entries once the list holds this many, and loadFile drops the surplus without
	 * notice.
	 */
	public static final int MAX_CHEATCODE = 256;

	private static final String ATTRIBUTE_CODE = "code";
	private static final String ATTRIBUTE_DISABLED = "disabled";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String TAG_CHEATS = "cheats";
	private static final String TAG_ITEM = "item";

	private static final String XML_ENCODE_UTF8 = "UTF-8";

	private List<CheatCode> mCheatCodeList = null;
	private Context mContext = null;

	private FileEx mFile = null;

	public class CheatCode {
		public String name = null;
		public String code = null;
		public boolean enabled = true;

		@Override
		public String toString() {
			if (code == null) {
				return "";
			}
			if (name != null) {
				return name + "\n" + code;
			}
			return code;
		}
	}

	/**
	 * Splits on "\n" and strips every "\r", so CRLF text works: for "A\r\nB", index 0 gives "A"
	 * and index 1 gives "B". Null text or an index past the last line gives null. A trailing
	 * newline yields one extra empty line, so "A\n" gives "" at index 1 and null at index 2.
	 */
	public static String getStringLine(String text, int lineIndex) {

		int count = 0;
		String tmpStr = text;
		while (tmpStr != null) {
			int end = tmpStr.indexOf("\n");
			if (count == lineIndex) {
				if (end != -1) {
					tmpStr = tmpStr.substring(0, end);
				}
				tmpStr = tmpStr.replace("\r", "");
				return tmpStr;
			}
			if (end == -1) {
				return null;
			}
			tmpStr = tmpStr.substring(end + 1);
			count++;
		}
		return null;
	}

	/**
	 * Blank lines are skipped, so null text or text made only of blank lines counts as valid.
	 * Otherwise the first line the engine rejects makes the whole text invalid.
	 */
	public static boolean isValidCheatCode(String text) {

		boolean isValid = true;
		int count = 0;
		while (true) {
			String str = getStringLine(text, count);
			if (str == null) {
				break;
			}
			if (str.length() != 0) {
				// 有効・無効判定
				if (!EmuEngine.isValidCheatCode(str)) {
					isValid = false;
					break;
				}
			}
			count++;
		}
		return isValid;
	}

	public EmuCheat() {
		super();
		mContext = null;
		mFile = null;
		mCheatCodeList = new ArrayList<CheatCode>();
	}

	/**
	 * Returns false when code is null, fails validation or the list is full; otherwise the code is
	 * stored upper-cased. There is no duplicate check, so the same code can be held twice.
	 */
	public boolean add(String name, String code, boolean enabled) {
		if (code == null) {
			return false;
		}
		if (!isValidCheatCode(code)) {
			return false;
		}
		if (mCheatCodeList.size() >= MAX_CHEATCODE) {
			return false;
		}
		CheatCode cheat = new CheatCode();
		if (name != null) {
			cheat.name = name;
		}
		cheat.code = code.toUpperCase();
		cheat.enabled = enabled;

		mCheatCodeList.add(cheat);
		return true;
	}

	/**
	 * Hands each non-blank line to the engine as a separate cheat; nothing is validated here.
	 */
	public void addCheatCode(String code) {
		int count = 0;
		while (true) {
			String str = getStringLine(code, count);
			if (str == null) {
				break;
			}
			if (str.length() != 0) {
				// チートコードの追加
				EmuEngine.addCheatCode(str);
			}
			count++;
		}
	}

	public void apply() {
		// Clearing first makes the engine hold exactly the enabled entries, so removed or disabled
		// ones drop out.
		EmuEngine.clearCheatCode();
		for (int i = 0; i < mCheatCodeList.size(); i++) {
			CheatCode cc = mCheatCodeList.get(i);
			if (cc.enabled) {
				addCheatCode(cc.code);
			}
		}
	}

	public void clear(boolean isApply) {
		mCheatCodeList.clear();
		if (isApply) {
			apply();
		}
	}

	public CheatCode getCheatCode(int index) {
		// Only the upper bound is checked; a negative index reaches ArrayList.get and throws.
		if (index >= mCheatCodeList.size()) {
			return null;
		}
		return mCheatCodeList.get(index);
	}

	public int getCount() {
		return mCheatCodeList.size();
	}

	public void init(Context context, boolean isApply) {
		mContext = context;
		// チートファイルパスの取得
		mFile = FileNameMan.getCheatFilePath(context, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());

		// loadFile appends to whatever the list already holds and does not clear it first.
		loadFile();
		if (isApply) {
			apply();
		}
	}

	public void loadFile() {
		// A missing or unresolved file leaves the list unchanged. Every exception is swallowed, so
		// items parsed before a malformed part stay in the list and the rest are lost.
		if (mFile == null) {
			return;
		}

		BufferedInputStream bufStream = null;
		try {
			if (!mFile.exists()) {
				return;
			}
			// ファイルのオープン
			InputStream stream = mFile.openInputStream();
			bufStream = new BufferedInputStream(stream);

			XmlPullParser parser = null;
			parser = Xml.newPullParser();
			parser.setInput(bufStream, XML_ENCODE_UTF8);

			String code;
			String name;
			String disabled;

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equals(TAG_ITEM))) {
					code = parser.getAttributeValue(null, ATTRIBUTE_CODE);
					name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
					disabled = parser.getAttributeValue(null, ATTRIBUTE_DISABLED);
					// An entry is enabled unless its disabled attribute is exactly "true".
					add(name, code, disabled != null ? !disabled.equals("true") : true);
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
		} finally {
			// ファイルのクローズ
			try {
				if (bufStream != null) {
					bufStream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public void remove(int index) {
		if (index >= mCheatCodeList.size()) {
			return;
		}
		mCheatCodeList.remove(index);
	}

	/**
	 * Writes one item element per entry inside a cheats root. The disabled attribute is added only
	 * for disabled entries and name only when non-empty, which is the form loadFile reads back.
	 * Exceptions are swallowed, so a failure mid-write can leave a partial file.
	 */
	public void saveFile() {
		if (mFile == null) {
			return;
		}

		BufferedOutputStream bufStream = null;
		try {
			if (mCheatCodeList.isEmpty()) {
				// チート一覧が空の場合はファイルを削除
				mFile.delete();
				return;
			}
			// ファイルのオープン
			OutputStream stream = mFile.openOutputStream();
			bufStream = new BufferedOutputStream(stream);

			// シリアライザの作成
			XmlSerializer serializer = Xml.newSerializer();
			// シリアライザにファイルを設定
			serializer.setOutput(bufStream, XML_ENCODE_UTF8);

			// ドキュメント情報の開始
			serializer.startDocument(null, null);

			// タグの開始
			serializer.startTag(null, TAG_CHEATS);

			// チート一覧の分だけループ
			for (int i = 0; i < mCheatCodeList.size(); i++) {

				CheatCode ccode = mCheatCodeList.get(i);

				serializer.startTag(null, TAG_ITEM);
				if (ccode.enabled == false) {
					serializer.attribute(null, ATTRIBUTE_DISABLED, "true");
				}
				serializer.attribute(null, ATTRIBUTE_CODE, ccode.code);
				if (ccode.name != null && ccode.name.length() != 0) {
					serializer.attribute(null, ATTRIBUTE_NAME, ccode.name);
				}
				serializer.endTag(null, TAG_ITEM);
			}
			// タグの終了
			serializer.endTag(null, TAG_CHEATS);

			// ドキュメント情報の終了
			serializer.endDocument();
		} catch (Exception e) {
		} finally {
			// ファイルのクローズ
			try {
				if (bufStream != null) {
					bufStream.close();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Dropping the file makes later loadFile and saveFile calls do nothing until init runs again.
	 */
	public void uninit(boolean isApply) {
		clear(isApply);

		mFile = null;
	}
}
