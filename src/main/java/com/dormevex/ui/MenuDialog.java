/*
 * Shows the visible items of an Android Menu as a list in an AlertDialog. The constructor copies
 * the visible items into a MenuAdapter, and show builds the ListView and the dialog. A tap passes
 * the matching MenuItem to the click listener and closes the dialog. Listeners must be set before
 * show, because the dismiss listener is only attached there.
 */
package com.dormevex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;

import java.util.ArrayList;

public class MenuDialog implements AdapterView.OnItemClickListener {

	private Context mContext = null;
	private MenuItem.OnMenuItemClickListener mMenuItemClickListener = null;
	private DialogInterface.OnDismissListener mDismissListener = null;
	private LayoutInflater mInflater = null;

	private AlertDialog mDialog = null;
	private ListView mListView = null;
	private MenuAdapter mAdapter = null;

	public MenuDialog(Context context, Menu menu) {
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Items are captured now; later visibility changes to the Menu are not reflected in the
		// list.
		mAdapter = new MenuAdapter(menu);
	}

	public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
		mMenuItemClickListener = listener;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDismissListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mMenuItemClickListener != null) {
			int headerCount = mListView.getHeaderViewsCount(); //　ヘッダーはリストのposition(id)に含まれないため
			// Subtracting the headers turns the list position into an adapter index, e.g. with one
			// header, position 3 maps to item 2.
			MenuItem menuItem = mAdapter.getItem(position - headerCount);
			mMenuItemClickListener.onMenuItemClick(menuItem);
		}
		// The dialog closes on every tap, even when no listener is set.
		mDialog.dismiss();
	}


	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		mListView = new ListView(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		builder.setView(mListView);
		builder.setCancelable(true);

		// mDialog is only assigned here, so onItemClick relies on show having run first.
		mDialog = builder.show();
		if (mDismissListener != null) {
			mDialog.setOnDismissListener(mDismissListener);
		}
	}


	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	// Adapter
	public class MenuAdapter extends BaseAdapter {

		/**
		 * Holds only visible items, so adapter positions differ from Menu indexes when some items
		 * are hidden.
		 */
		ArrayList<MenuItem> mMenuItems = new ArrayList<MenuItem>();

		public MenuAdapter(Menu menu) {
			int size = menu.size();
			for (int i=0;i<size;i++) {
				MenuItem menuItem = menu.getItem(i);
				if (menuItem.isVisible()) {
					mMenuItems.add(menuItem);
				}
			}
		}

		private int getSize() {
			return mMenuItems.size();
		}

		//-----------------------------------------------------------------------------

		@Override
		public int getCount() {
			return getSize();
		}

		@Override
		public MenuItem getItem(int position) {
			return mMenuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the menu item's own id rather than its position.
			return mMenuItems.get(position).getItemId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView itemView;
			MenuItem menuItem = mMenuItems.get(position);
			// Checkable items use a CheckedTextView row that shows their checked state, and other
			// items use a plain text row. Rows are inflated fresh on every call, so no recycled
			// state carries over.
			if (menuItem.isCheckable()) {
				CheckedTextView checkedItemView = (CheckedTextView)
							mInflater.inflate(R.layout.menu_dialog_item2, null);
				itemView = checkedItemView;
				itemView.setText(menuItem.getTitle());
				if (menuItem.isChecked()) {
					checkedItemView.setChecked(true);
				}
			} else {
				itemView = (TextView)mInflater.inflate(R.layout.menu_dialog_item1, null);
				itemView.setText(menuItem.getTitle());
			}

			return itemView;
		}
	}
}
