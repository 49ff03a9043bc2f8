/*
 * Lists the save-state slots of the ROM given by the intent's path, each with a thumbnail, a name
 * and a save time. The chosen slot's id and name are returned as the activity result. The
 * INTENT_SAVE extra picks the mode. Load mode adds an undo slot with id STATEID_UNDO at the top
 * and ignores taps on empty slots, while save mode lets any slot be chosen. A context menu deletes
 * a slot's state file and thumbnail file, and the adapter redraws from mStateList.
 */
package com.dormevex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.BitmapUtils;
import com.dormevex.utils.FileNameMan;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

public class StateListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	public static final String		INTENT_SAVE = "save";
	public static final String		INTENT_ROMPATH	= "path";
	public static final String		INTENT_STATENAME = "state_name";
	public static final String		INTENT_STATEID = "state_id";
	public static final int			STATEID_ERROR = -100;
	/**
	 * Id of the undo slot. Ordinary slots use ids 0 up to FileNameMan.STATE_MAX - 1.
	 */
	public static final int			STATEID_UNDO = -1;

	private ArrayList<StateItem> mStateList = new ArrayList<StateItem>();
	private StateAdapter		mAdapter = null;
	private boolean				mSave = false;
	private String				mRomPath = null;
	/**
	 * Blank thumbnail sized to the engine's bitmap 0, shared by every item whose image is missing
	 * or fails to load.
	 */
	private Bitmap				mEmptyBitmap = null;

	/**
	 * Builds one row. Slot 0 has its own title string, and other slots get the generic title plus
	 * id + 1, so id 2 shows that title followed by 3. A slot counts as empty when its save file
	 * does not exist, whatever the thumbnail.
	 */
	private StateItem createStateItem(int id, FileEx saveFile, FileEx bitmapFile) {
		StateItem item = new StateItem();
		item.id = id;
		item.saveFile = saveFile;
		item.bitmapFile = bitmapFile;

		switch (id) {
			case STATEID_UNDO:
				item.name = getString(R.string.title_state_undo);
				break;
			case 0:
				item.name = getString(R.string.title_state_slot1);
				break;
			default:
				item.name = getString(R.string.title_state_slot) + (id + 1);
				break;
		}

		// Any exception from loading the thumbnail is caught, and the shared blank image is used
		// instead.
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;	// keep original size
			item.bitmap = BitmapUtils.loadBitmap(this, item.bitmapFile, options);
		} catch (Exception e) {
		}

		if (item.bitmap == null)
			item.bitmap = mEmptyBitmap;

		if (!item.saveFile.exists()) {
			item.empty = true;
			item.time = getString(R.string.title_state_empty);
		} else {
			item.empty = false;
			item.time = getStateTime(item.saveFile);
		}
		return item;
	}

	class StateItem {
		public int		id;
		public boolean	empty;		// true if no save file
		public FileEx		saveFile;
		public FileEx		bitmapFile;
		public String	name;
		public String	time;
		public Bitmap	bitmap;
	}

	/**
	 * Serves mStateList directly, so changes to items appear after notifyDataSetChanged. Each row
	 * id is simply its position.
	 */
	public class StateAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public StateAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mStateList.size();
		}

		@Override
		public Object getItem(int position) {
			return mStateList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when a recycled view is passed in. Every field is set again below,
			// so nothing from an earlier slot stays in the row.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.statelist_item, null);

			StateItem item = mStateList.get(position);

			ImageView image = convertView.findViewById(R.id.imageView_state_image);
			image.setImageBitmap(item.bitmap);

			TextView name = convertView.findViewById(R.id.textView_state_name);
			name.setText(item.name);
			// The text of an empty slot is shown disabled.
			name.setEnabled(!item.empty);

			TextView time = convertView.findViewById(R.id.textView_state_time);
			time.setText(item.time);
			time.setEnabled(!item.empty);
			return convertView;
		}
	}

	/**
	 * Formats the file's last-modified time with the default date and time formats, joined by a
	 * space.
	 */
	private String getStateTime(FileEx stateFile) {
		Date date;
		String	dateStr;
		String	timeStr;

		date = new Date(stateFile.lastModified());
		dateStr = DateFormat.getDateInstance().format(date);
		timeStr = DateFormat.getTimeInstance().format(date);
		return dateStr + " "  + timeStr;
	}

	/**
	 * Does nothing for an empty slot. Otherwise it frees the slot's own thumbnail (never the
	 * shared blank one), deletes both files, and marks the row empty while keeping it in the list.
	 */
	private void deleteState(int position) {
		StateItem item = mStateList.get(position);

		if (item.empty)
			return;

		if (item.bitmap != null && !item.bitmap.equals(mEmptyBitmap)) {
			item.bitmap.recycle();
			item.bitmap = mEmptyBitmap;
		}
		item.saveFile.delete();
		item.bitmapFile.delete();
		item.empty = true;
		item.time = getString(R.string.title_state_empty);
		mAdapter.notifyDataSetChanged();
	}

	private void makeStateList(String romPath) {
		// With no ROM open the list stays empty, so no slots are shown.
		if (!EmuEngine.isOpened())
			return;

		FileEx rom = FileEx.fromPath(this, romPath);
		// The slot files depend on the running ROM's type; the undo files depend only on the ROM.
		int curROMType = EmuEngine.getCurROMType();

		StateItem item;

		if (!mSave) { // When loading, put undo slot at top
			item = createStateItem(STATEID_UNDO,
					FileNameMan.getUndoSaveStateFile(this, rom),
					FileNameMan.getUndoSaveStateBitmapFile(this, rom));

			mStateList.add(item);
		}

		for (int i = 0; i < FileNameMan.STATE_MAX; i++) {
			item = createStateItem(i,
					FileNameMan.getSaveStateFile(this, rom, curROMType, i),
					FileNameMan.getSaveStateBitmapFile(this, rom, curROMType, i));
			mStateList.add(item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		if (item.getItemId() == R.id.menu_statelist_delete)
			deleteState(info.position);

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_statelist);
		setToolBar(R.id.toolbar);
		// The blank bitmap is created before makeStateList, which needs it as the fallback
		// thumbnail.
		mEmptyBitmap = BitmapUtils.createBlankBitmap(
				EmuEngine.getBitmapWidth(0),
				EmuEngine.getBitmapHeight(0));

		Intent intent = getIntent();

		mSave = intent.getBooleanExtra(INTENT_SAVE, false);
		setTitle(getString(mSave ? R.string.title_statelist_save :
				R.string.title_statelist_load));

		mRomPath = intent.getStringExtra(INTENT_ROMPATH);

		makeStateList(mRomPath);

		mAdapter = new StateAdapter(this);

		ListView list = (ListView)findViewById(R.id.statelist_listview);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		list.setOnCreateContextMenuListener(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.statelist_ctx, menu);
	}

	@Override
	public void onDestroy() {
		// Releases every item's thumbnail when the screen is destroyed.
		if (mStateList != null) {
			for (int i = 0; i < mStateList.size(); i++) {
				StateItem item = mStateList.get(i);
				Bitmap bitmap = item.bitmap;
				if (bitmap != null)
					bitmap.recycle();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView list = (ListView)parent;
		StateItem item = (StateItem)list.getItemAtPosition(position);

		// Loading needs an existing state, so empty slots are ignored in that mode; saving may use
		// an empty slot.
		if (!mSave && item.empty)
			return;

		Intent intent = new Intent();
		intent.putExtra(INTENT_STATENAME, item.name);
		// The caller receives the slot id, which is STATEID_UNDO for the undo row.
		intent.putExtra(INTENT_STATEID, item.id);
		setResult(RESULT_OK, intent);
		finish();
	}
}
