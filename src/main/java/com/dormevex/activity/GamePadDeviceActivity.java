/*
 * Lists saved gamepad devices in a list of checkbox rows sorted by name, where each row's check
 * mark mirrors the device's enable flag and tapping a row toggles and saves that flag. The add
 * menu item and the context-menu edit both open GamePadKeyMapActivity, and any result from it
 * reloads the whole list from preferences. Context-menu delete asks for confirmation, then clears
 * the device's preferences and removes it from the adapter. After each change to the adapter, the
 * check marks and the choice between the empty-text view and the list are refreshed.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.utils.GamePadDevice;

import java.util.Comparator;

public class GamePadDeviceActivity extends BaseActivity
		implements AdapterView.OnItemClickListener {
	private ArrayAdapter<GamePadDevice> mAdapter = null;
	private ListView mListView = null;
	private TextView mTextView = null;

	/**
	 * Request code for GamePadKeyMapActivity; onActivityResult reloads the list for every result
	 * with this code, including a cancel.
	 */
	private static final int REQ_CODE_EDIT = 1;

	// Confirm and delete device
	private void deleteDevice(int position) {
		final GamePadDevice device = mAdapter.getItem(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_delete);
		// The device name is appended directly to the message text, with no separator added here.
		builder.setMessage(getString(R.string.msg_gamepad_device_delete) + device.getName());
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				device.clearPreferences(GamePadDeviceActivity.this);
				mAdapter.remove(device);
				// Removing an item shifts the rows below it, and ListView keeps check state by
				// position, so the checks are reapplied from the enable flags.
				updateDeviceChecked();
				updateControls();
			}
		});
		builder.show();
	}

	// Show GamePadKeyMapActivity
	private void editDevice(GamePadDevice device) {
		Intent intent = new Intent(this, GamePadKeyMapActivity.class);
		// A save id of -1 makes GamePadKeyMapActivity start with a fresh, unloaded device.
		intent.putExtra(GamePadKeyMapActivity.INTENT_SAVEID, device == null ? -1 : device.getSaveId());
		startActivityForResult(intent, REQ_CODE_EDIT);
	}

	private void initControls() {
		mTextView = (TextView) findViewById(R.id.gamepad_device_textview);
		mListView = (ListView) findViewById(R.id.gamepad_device_listview);
		// The multiple-choice layout gives checkbox rows whose checked state is held by the
		// ListView, not by the adapter.
		mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Keeps row children from taking focus so that row clicks reach onItemClick.
		mListView.setItemsCanFocus(false);
		mListView.setAdapter(mAdapter);
	}

	private void updateControls() {
		// An empty adapter shows the text view in place of the list.
		if (mAdapter.getCount() == 0) {
			mTextView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mTextView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	// Update check
	private void updateDeviceChecked() {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			GamePadDevice device = mAdapter.getItem(i);
			// Check state is set by index, so this must run after any reorder or removal.
			mListView.setItemChecked(i, device.getEnable());
		}
	}

	// Update device list
	private void updateDeviceList() {
		mAdapter.clear();
		// A null result is treated the same as having no devices.
		GamePadDevice[] devices = GamePadDevice.loadPreferences(this);
		if (devices != null) {
			for (int i = 0; i < devices.length; i++) {
				mAdapter.add(devices[i]);
			}
		}
		// Case-insensitive ordering by display name, so "alpha" sorts before "Beta".
		mAdapter.sort(new Comparator<GamePadDevice>() {
			@Override
			public int compare(GamePadDevice o1, GamePadDevice o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
		mAdapter.notifyDataSetChanged();
		// Runs after the sort because check marks are applied by position.
		updateDeviceChecked();
		updateControls();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of GamePadKeyMapActivity
		if (requestCode == REQ_CODE_EDIT) {
			updateDeviceList();
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemId = item.getItemId();
		if (itemId == R.id.menu_gamepad_device_delete) {
			// This list has no header views, so info.position is the adapter index.
			deleteDevice(info.position);
			return true;
		}
		if (itemId == R.id.menu_gamepad_device_edit) {
			GamePadDevice device = mAdapter.getItem(info.position);
			editDevice(device);
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamepad_device);
		setToolBar(R.id.toolbar);

		initControls();
		updateDeviceList();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		getMenuInflater().inflate(R.menu.gamepad_device_ctx, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gamepad_device, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = (ListView) parent;
		GamePadDevice device = mAdapter.getItem(position);
		// In multiple-choice mode the ListView has already toggled the row's check when this runs,
		// so reading it gives the new state.
		device.setEnable(listView.isItemChecked(position));
		device.savePreferences(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_gamepad_device_add) {
			editDevice(null);
			return true;
		}
		return false;
	}
}
