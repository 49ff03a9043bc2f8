/*
 * Edits one gamepad device. The list shows a name header, a player header when
 * EmuEngine.flagOn(256, 16) holds, and one row per button showing its label and bound key name.
 * Tapping a button row, or choosing Edit on it, starts GamePadKeyDetectActivity with the row index
 * and the device's identity. The detected key is bound to that row and removed from any other row,
 * and the device takes the name and descriptor from the detection if it has none yet. Every change
 * goes through savePreferences, and the save id is kept across recreation in the instance state.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.GamePadDevice;
import com.dormevex.utils.KeyName;

public class GamePadKeyMapActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
	private ListView mListView = null;
	private LayoutInflater mInflater;
	/**
	 * Loaded from the save id in onCreate, or left as a new device when the id is -1.
	 */
	private GamePadDevice mDevice = null;
	private KeyMapAdapter mAdapter = null;
	private View mNameView = null;
	private View mPlayerView = null;

	public static final String INTENT_SAVEID = "SaveID";

	private void initControls() {
		mListView = (ListView) findViewById(R.id.gamepad_keymap_listview);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);

		// Name header
		mNameView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
		((TextView) mNameView.findViewById(android.R.id.text1)).setText(R.string.title_gamepad_name);
		mListView.addHeaderView(mNameView);

		// Player header
		if (EmuEngine.flagOn(256, 16)) {
			mPlayerView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
			((TextView) mPlayerView.findViewById(android.R.id.text1)).setText(R.string.title_gamepad_player);
			mListView.addHeaderView(mPlayerView);
		}

		mAdapter = new KeyMapAdapter(this);
		// The keyCode edits made below change these adapter items before mDevice is saved.
		for (int i = 0; i < mDevice.getButtons().size(); i++) {
			mAdapter.add(mDevice.getButtons().get(i));
		}
		mListView.setAdapter(mAdapter);

		updateNameText();

		updatePlayerText();
	}

	private void onClear(int pos) {
		GamePadDevice.Button button = mAdapter.getItem(pos);
		// A key code of 0 marks a button as unbound; onActivityResult treats 0 the same way.
		button.keyCode = 0;
		mAdapter.notifyDataSetChanged();
		savePreferences();
	}

	private void onEdit(int position) {
		Intent intent = new Intent(this, GamePadKeyDetectActivity.class);
		// The position is the adapter index, not the list position, so header rows do not shift
		// it.
		intent.putExtra(GamePadKeyDetectActivity.INTENT_POSITION, position);
		intent.putExtra(GamePadKeyDetectActivity.INTENT_DEVICENAME, mDevice.getDeviceName());
		intent.putExtra(GamePadKeyDetectActivity.INTENT_MOGA, mDevice.getMoga());
		intent.putExtra(GamePadKeyDetectActivity.INTENT_DESCRIPTOR, mDevice.getDescriptor());
		startActivityForResult(intent, 0);
	}

	private void onEditName() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_gamepad_name));
		final EditText editText = new EditText(this);
		editText.setText(mDevice.getName());
		editText.setSingleLine();
		builder.setView(editText);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, null);
		final AlertDialog dlg = builder.show();
		// The listener is attached after show so that an early return keeps the dialog open on an
		// empty or invalid name.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String name = editText.getText().toString();
				if (name.length() == 0) {
					return;
				}

				// Check invalid character
				final char[] CHARS = {'.','*','/','\\','\"',':','?','<','>','|'};
				for (int i = 0; i < CHARS.length; i++) {
					if (name.contains("" + CHARS[i])) {
						Toast.makeText(GamePadKeyMapActivity.this, R.string.msg_gamepad_error_invalidchar,
							Toast.LENGTH_SHORT).show();
						return;
					}
				}

				mDevice.setName(name);
				savePreferences();
				updateNameText();
				dlg.dismiss();
			}
		});
	}

	private void onEditPlayer() {
		String[] items = {
				getString(R.string.title_gamepad_player_auto),
				getString(R.string.title_gamepad_player1),
				getString(R.string.title_gamepad_player2),
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_gamepad_player);
		builder.setNegativeButton(R.string.button_cancel, null);
		// The current player value preselects an entry: 0 is auto, 1 is player 1, 2 is player 2.
		builder.setSingleChoiceItems(items, mDevice.getPlayer(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				mDevice.setPlayer(i);
				savePreferences();
				updatePlayerText();
				dialogInterface.dismiss();
			}
		});
		builder.show();
	}

	private void savePreferences() {
		// A device with neither a device name nor a descriptor has no detected key yet, so nothing
		// is written.
		if (mDevice.getDeviceName().isEmpty() && mDevice.getDescriptor().isEmpty()) {
			return;
		}
		if (mDevice.getName().isEmpty()) {
			// An empty display name defaults to the hardware device name, or to the new-device
			// title when that is empty too.
			mDevice.setName(mDevice.getDeviceName().isEmpty() ?
				getString(R.string.title_gamepad_name_new) : mDevice.getDeviceName());
			updateNameText();
		}
		mDevice.savePreferences(this);
	}

	private void updateNameText() {
		TextView textView = (TextView) mNameView.findViewById(android.R.id.text2);
		String text = mDevice.getName().isEmpty() ?
			getString(R.string.title_gamepad_name_new) : mDevice.getName();
		// A name "Pad" with device name "USB Joystick" is shown as "Pad (USB Joystick)".
		textView.setText(mDevice.getDeviceName().isEmpty() ? text : text + " (" + mDevice.getDeviceName() + ")");
	}

	private void updatePlayerText() {
		if (mPlayerView == null) {
			return;
		}
		TextView textView = (TextView) mPlayerView.findViewById(android.R.id.text2);
		textView.setText(mDevice.getPlayerName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled detection, from a timeout or a touch, arrives with null data and is ignored
		// here.
		if (data == null) {
			return;
		}

		// Result of GamePadKeyDetectActivity
		if (resultCode != RESULT_OK) {
			return;
		}

		int position = data.getIntExtra(GamePadKeyDetectActivity.INTENT_POSITION, -1);
		String deviceName = data.getStringExtra(GamePadKeyDetectActivity.INTENT_DEVICENAME);
		// When the extra is absent, the device's current MOGA flag is kept.
		boolean moga = data.getBooleanExtra(GamePadKeyDetectActivity.INTENT_MOGA, mDevice.getMoga());
		int keyCode = data.getIntExtra(GamePadKeyDetectActivity.INTENT_KEYCODE, 0);
		String descriptor = data.getStringExtra(GamePadKeyDetectActivity.INTENT_DESCRIPTOR);

		if (position == -1) {
			return;
		}

		if (deviceName.isEmpty() && descriptor.isEmpty()) {
			return;
		}

		if (keyCode == 0) {
			return;
		}

		// Identity fields are filled only while empty, so later detections do not overwrite them.
		if (mDevice.getDeviceName().isEmpty()) {
			mDevice.setDeviceName(deviceName);
			updateNameText();
		}

		if (mDevice.getDescriptor().isEmpty()) {
			mDevice.setDescriptor(descriptor);
		}

		if (mDevice.getName().isEmpty()) {
			mDevice.setName(deviceName);
			updateNameText();
		}

		// A key can belong to only one button: if code 96 is on row 0 and is assigned to row 3,
		// row 0 becomes 0 and row 3 becomes 96.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			GamePadDevice.Button button = mAdapter.getItem(i);
			if (button.keyCode == keyCode) {
				button.keyCode = 0;
			}
		}
		// The position is the adapter index that onEdit passed to the detector and that came back
		// in the result.
		GamePadDevice.Button button = mAdapter.getItem(position);
		button.keyCode = keyCode;

		mDevice.setMoga(moga);

		savePreferences();

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemId = item.getItemId();
		if (itemId == R.id.menu_gamepad_keymap_edit) {
			// info.id is used instead of info.position because headers shift positions; with two
			// headers, list position 2 has id 0.
			onEdit((int) info.id);
		} else if (itemId == R.id.menu_gamepad_keymap_clear) {
			onClear((int) info.id);
		}
		// Returns the superclass result even after handling the item.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamepad_keymap);
		setToolBar(R.id.toolbar);

		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		int saveId = getIntent().getIntExtra(INTENT_SAVEID, -1);
		// An id saved in the instance state takes precedence over the one in the intent.
		if (savedInstanceState != null) {
			saveId = savedInstanceState.getInt(INTENT_SAVEID, -1);
		}

		mDevice = new GamePadDevice(this);
		if (saveId != -1) {
			mDevice.loadPreferences(this, saveId);
		}

		initControls();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) info;
		// Header rows get no context menu.
		if (adapterInfo.targetView == mNameView) {
			return;
		}
		if (adapterInfo.targetView == mPlayerView) {
			return;
		}
		getMenuInflater().inflate(R.menu.gamepad_keymap_ctx, menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view == mNameView) {
			onEditName();
			return;
		}

		if (view == mPlayerView) {
			onEditPlayer();
			return;
		}

		// For button rows the id equals the adapter index, which excludes the headers.
		onEdit((int) id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key as the intent extra, so onCreate reads it back with one name.
		outState.putInt(INTENT_SAVEID, mDevice.getSaveId());
	}

	private class KeyMapAdapter extends ArrayAdapter<GamePadDevice.Button> {
		private KeyMapAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; only rows without one inflate a new layout.
			if (convertView == null) {
				convertView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
			}
			GamePadDevice.Button button = getItem(position);
			TextView text = (TextView) convertView.findViewById(android.R.id.text1);
			text.setText(getString(button.resId));
			text = (TextView) convertView.findViewById(android.R.id.text2);
			// The key name is looked up for the bound code, including 0 for an unbound button.
			text.setText(KeyName.getKeyName(GamePadKeyMapActivity.this, button.keyCode));
			return convertView;
		}
	}
}
