/*
 * Lets the user toggle, add, edit and delete the cheat codes held in an EmuCheat, which is loaded
 * in onCreate, saved in onPause and released in onDestroy. The ArrayAdapter holds the same
 * CheatCode objects as mCheat, in the same order, and the ListView's checked positions mirror each
 * code's enabled flag, so every list change must update all three. The add/edit dialog normalizes
 * input with formatCode and validates it before storing. Leaving the screen with any cheat enabled
 * asks for confirmation first.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.emu.R;
import com.dormevex.emulation.EmuCheat;
import com.dormevex.emulation.EmuCheat.CheatCode;
import com.dormevex.engine.EmuEngine;

public class CheatListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	// variables
	protected EmuCheat mCheat = new EmuCheat();
	/**
	 * Stays null until initCheatList runs from onCreate.
	 */
	protected ArrayAdapter<CheatCode> mAdapter = null;

	// initialize cheat list
	private void initCheatList() {
		// ArrayAdapter
		// check box is on the left
		mAdapter = new ArrayAdapter<CheatCode>(this, android.R.layout.simple_list_item_multiple_choice);

		// initialize ListView
		final ListView lv = (ListView) findViewById(R.id.cheatlist_listview);
		lv.setOnItemClickListener(this);
		lv.setOnCreateContextMenuListener(this);
		// Multiple-choice mode makes the ListView keep a checked state per position, which
		// onItemClick copies into CheatCode.enabled.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setItemsCanFocus(false);

		// add
		int n = mCheat.getCount();
		for (int i = 0; i < n; i++) {
			CheatCode cc = mCheat.getCheatCode(i);
			mAdapter.add(cc);
		}
		lv.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		// initialize check
		for (int i = 0; i < n; i++) {
			CheatCode cc = mCheat.getCheatCode(i);
			lv.setItemChecked(i, cc.enabled);
		}
	}

	// check if any cheat is enabled
	private boolean isEnableCheat() {
		// Stops at the first enabled code; an empty list gives false.
		for (int i = 0; i < mCheat.getCount(); i++) {
			CheatCode cc = mCheat.getCheatCode(i);
			if (cc.enabled) {
				return true;
			}
		}

		return false;
	}

	// format code
	protected String formatCode(String s) {
		// Input is upper-cased, carriage returns are dropped and spaces become line breaks, so
		// "ab12 cd34\r\n" turns into "AB12\nCD34\n" before the split. Lines are read by index
		// until getStringLine returns null. Empty lines are skipped, and kept lines are trimmed
		// and joined with single newlines, with none leading or trailing.
		String ret = "";
		String code = s.toUpperCase();
		code = code.replace("\r", "");
		code = code.replace(" ", "\n");

		for (int i = 0; true; i++) {
			String line = EmuCheat.getStringLine(code, i);
			if (line == null) {
				break;
			}

			if (line.length() == 0) {
				continue;
			}

			if (ret.length() != 0) {
				ret += "\n";
			}
			ret += line.trim();
		}

		return ret;
	}

	// override

	@Override
	public void onBackPressed() {
		// is enable cheat?
		if (!isEnableCheat()) {
			// No cheat is enabled, so the screen closes without a prompt; otherwise OK finishes it
			// and Cancel keeps it open.
			super.onBackPressed();
			return;
		}

		// yes : show confirm dialog

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.title_cheat);
		ab.setMessage(R.string.msg_cheat_confirm);
		ab.setNegativeButton(R.string.button_cancel, null);
		ab.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		ab.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// get entry
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.position indexes both mCheat and the adapter, which works only while the two stay
		// in the same order.
		CheatCode cc = mCheat.getCheatCode(info.position);

		// select menu
		int itemId = item.getItemId();
		if (itemId == R.id.menu_cheatlist_edit) {
			// Edit passes the existing object, and the dialog changes it in place.
			showCheatCodeDialog(cc);
		} else if (itemId == R.id.menu_cheatlist_delete) {
			// Removed from the adapter first while cc is still the object at that position, then
			// from mCheat by index; the ListView keeps checks by position, so they are set again.
			mAdapter.remove(cc);
			mCheat.remove(info.position);
			ListView lv = (ListView) findViewById(R.id.cheatlist_listview);
			lv.clearChoices();
			for (int i = 0; i < mCheat.getCount(); i++) {
				lv.setItemChecked(i, mCheat.getCheatCode(i).enabled);
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cheatlist);
		setToolBar(R.id.toolbar);

		// init EmuCheat
		mCheat.init(this, false);

		// initialize list
		initCheatList();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.cheatlist_ctx, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cheatlist, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// onPause has already saved by this point, so uninit comes after the last save.
		mCheat.uninit(false);
		mCheat = null;

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		ListView lv = (ListView) parent;

		CheatCode cc = mCheat.getCheatCode(pos);
		// The ListView toggles the row's checked state before calling this listener, so
		// isItemChecked already holds the new value.
		cc.enabled = lv.isItemChecked(pos);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_cheatlist_add) {
			showCheatCodeDialog(null);
		} else if (itemId == R.id.menu_cheatlist_help) {
			showHelpDialog();
		}

		// Returns true for every item, including ids not handled above.
		return true;
	}

	@Override
	public void onPause() {
		// save
		mCheat.saveFile();

		// The saveFile call above is the only persistence on this screen; toggles, edits and
		// deletions stay in memory until the activity pauses.
		super.onPause();
	}

	// show cheat code dialog
	protected void showCheatCodeDialog(final CheatCode cc) {
		// create view
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_cheat, null);
		final EditText editTextName = (EditText) ll.findViewById(R.id.cheat_dialog_edit_name);
		final EditText editTextCode = (EditText) ll.findViewById(R.id.cheat_dialog_edit_code);
		TextView CodeText = (TextView) ll.findViewById(R.id.cheat_dialog_text_code);

		// Types other than 2 and 4 fall through to the NES title and hint.
		int sys = EmuEngine.getCurROMType();
		if (sys == 2) { // SNES
			CodeText.setText(R.string.cheat_sfc_title_code);
			editTextCode.setHint(R.string.cheat_sfc_title_hint);
		} else if (sys == 4) { // GBC
			CodeText.setText(R.string.cheat_gbc_title_code);
			editTextCode.setHint(R.string.cheat_gbc_title_hint);
		} else { // NES and others
			CodeText.setText(R.string.cheat_nes_title_code);
			editTextCode.setHint(R.string.cheat_nes_title_hint);
		}

		// init code & name
		editTextName.setText(R.string.title_new_cheat_code);
		// For an edit, each field is replaced only when the stored value is non-null; a new code
		// keeps the placeholder name and an empty code.
		if (cc != null) {
			if (cc.name != null) {
				editTextName.setText(cc.name);
			}
			if (cc.code != null) {
				editTextCode.setText(cc.code);
			}
		}
		// Selecting the name lets the first keystroke replace it.
		editTextName.selectAll();

		// create dialog
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setView(ll);
		ab.setTitle(cc == null ? R.string.menu_add : R.string.menu_edit);
		// Null listeners here only create the buttons; the real handlers are attached to the
		// Button objects after show(), because a builder listener would close the dialog even when
		// the input is rejected.
		ab.setPositiveButton(R.string.button_ok, null);
		ab.setNeutralButton(R.string.menu_help, null);
		ab.setNegativeButton(R.string.button_cancel, null);
		final AlertDialog dlg = ab.show();

		// set OK event
		Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editTextName.getText().toString();
				String code = editTextCode.getText().toString();
				// Validation checks the formatted code, and the formatted form is what gets
				// stored.
				code = formatCode(code); // format

				// check code
				if (!EmuCheat.isValidCheatCode(code)) {
					Toast.makeText(CheatListActivity.this,
							R.string.msg_error_invalid_cheat_code,
							Toast.LENGTH_SHORT).show();
					return; // do not close dialog
				}

				// add or edit
				if (cc == null) { // add
					// On failure the dialog stays open, so the user can correct the input.
					if (!mCheat.add(name, code, true)) {
						Toast.makeText(CheatListActivity.this,
								R.string.msg_error_add_cheat,
								Toast.LENGTH_SHORT).show();
						return; // do not close dialog
					}

					// add ArrayAdapter
					int i = mCheat.getCount() - 1;
					CheatCode added = mCheat.getCheatCode(i);
					mAdapter.add(added);
					mAdapter.notifyDataSetChanged();

					// check it
					if (added.enabled) {
						ListView lv = (ListView) findViewById(R.id.cheatlist_listview);
						lv.setItemChecked(i, true);
					}
				} else { // edit
					// The object is shared with the adapter, so notifying redraws the row; its
					// enabled flag and check mark stay as they were.
					cc.name = name;
					cc.code = code;
					mAdapter.notifyDataSetChanged();
				}

				// close dialog
				dlg.dismiss();
			}
		});

		// set Help event
		b = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
	}

	// show help dialog
	protected void showHelpDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		// Type 8 has its own help text here; any other type besides 2 and 4 gets the NES help.
		int sys = EmuEngine.getCurROMType();
		if (sys == 2) { // SNES
			ab.setMessage(R.string.cheat_sfc_msg_help);
		} else if (sys == 4) { // GBC
			ab.setMessage(R.string.cheat_gbc_msg_help);
		} else if (sys == 8) { // GBA
			ab.setMessage(R.string.cheat_gba_msg_help);
		} else { // NES and others
			ab.setMessage(R.string.cheat_nes_msg_help);
		}
		ab.setTitle(R.string.menu_help);
		ab.setPositiveButton(R.string.button_ok, null);
		ab.show();
	}

}
