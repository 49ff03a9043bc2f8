/*
 * Shows a dialog for choosing a directory by browsing the file system one level at a time. show
 * builds the dialog, and initDirList creates a DirAdapter that both feeds the list and handles
 * taps. Each tap moves the adapter's current path up or down and relists its subdirectories. OK
 * reports the adapter's current path to the listener, the neutral button reports the default ROM
 * directory, and cancel reports nothing. Only directories from FileEx.listFiles are listed, sorted
 * ignoring case, with the parent entry on top.
 */
package com.dormevex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.EnvironmentMan;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DirSelectDialog {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Set on every show call and used by the OK and default buttons, so it must be non-null when
	 * either is pressed.
	 */
	private OnSelectDirListener mListener = null;
	/**
	 * Replaced on each show; the button handlers read its current path at click time, so they see
	 * the latest navigation.
	 */
	private DirAdapter mAdapter;


	public DirSelectDialog(Context context) {
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public interface OnSelectDirListener {
		public void onSelectDir(String path);
	}

	private View initDirList(int titleId, String currentDir) {
		View view = mInflater.inflate(R.layout.dialog_dir_select, null);

		TextView tv = (TextView)view.findViewById(R.id.dir_select_dialog_path);
		ListView lv = (ListView)view.findViewById(R.id.dir_select_dialog_list);

		// mAdapter is assigned before searchDir runs because searchDir calls notifyDataSetChanged
		// through this outer field rather than on its own instance.
		mAdapter = new DirAdapter(mContext, titleId, currentDir, lv, tv);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(mAdapter);
		mAdapter.searchDir();

		return view;
	}

	public void show(int titleId, String currentDir, OnSelectDirListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		mListener = listener;

		builder.setView(initDirList(titleId, currentDir));
		builder.setPositiveButton(
					R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reports the directory the user navigated to, not the one passed to show.
				mListener.onSelectDir(mAdapter.mCurrentPath.getPath());
			}
		});
		builder.setNeutralButton(
					R.string.button_default, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ignores the browsed path and reports the default ROM directory instead.
				mListener.onSelectDir(EnvironmentMan.getDefaultRomDir());
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}


	private class DirAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		/**
		 * List entry that navigates up instead of into a folder and is drawn with an arrow icon.
		 */
		final static String PARENT_DIR_NAME = "..";

		int mTitleId;
		File mCurrentPath;
		LayoutInflater mInflater;
		FileNameComparator mComparator;
		ArrayList<String> mFileArray;
		ListView mListView;
		TextView mTextView;

		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 * @param currentDir カレントディレクトリ
		 */
		private DirAdapter(Context context, int titleId, String currentDir, ListView lv, TextView tv) {
			mFileArray = new ArrayList<String>();
			mComparator = new FileNameComparator();
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mTitleId = titleId;
			mCurrentPath = new File(currentDir);
			mListView = lv;
			mTextView = tv;
		}

		/**
		 * カレントディレクトリ内のディレクトリ一覧を取得する
		 */
		private void searchDir() {
			// Rebuilds the list for mCurrentPath: the parent entry first unless the path has no
			// parent, then the subdirectory names.
			mFileArray.clear();

			// ルートディレクトリ以外なら親ディレクトリを表す項目を一覧に追加
			if (mCurrentPath.getParentFile() != null) {
				mFileArray.add(PARENT_DIR_NAME);
			}

			try {
				File[] files = FileEx.listFiles(mContext, mCurrentPath);
				// A null listing jumps to the empty catch, leaving only the parent entry so the
				// user can still go back up.
				if (files == null) {
					throw new Exception();
				}

				// Plain files are skipped. In the sort that follows, at the root indexOf returns
				// -1, so the range starts at index 0 and every name is sorted.
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i].getName();
					if (files[i].isDirectory()) {
						mFileArray.add(fileName);
					}
				}
				// Only the names after ".." are sorted, so it stays first.
				Collections.sort(mFileArray.subList(mFileArray.indexOf(PARENT_DIR_NAME) + 1, mFileArray.size()), mComparator);
			} catch (Exception e) {
			}
			// The refresh also runs after a failed listing, so the list never keeps the previous
			// directory's entries.
			mAdapter.notifyDataSetChanged();

			mTextView.setText(mContext.getText(mTitleId) + ": " + mCurrentPath.getPath());
			// Every navigation scrolls the list back to the top.
			mListView.setSelection(0);
		}

		// ----------------------------------------------------
		// 以下、Adapter継承クラスで定義するメソッド。

		@Override
		public int getCount() {
			return mFileArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mFileArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id; entries have no other stable identifier.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused when given; both text and icon are set on every call, so
			// recycled rows show no stale data.
			if (view == null) {
				view = mInflater.inflate(R.layout.dialog_dir_select_item, null);
			}

			String fileName = mFileArray.get(position);
			TextView tv = (TextView)view.findViewById(R.id.dir_select_dialog_item_name);
			tv.setText(fileName);

			ImageView iv = (ImageView)view.findViewById(R.id.dir_select_dialog_item_image);
			if (fileName.equals(PARENT_DIR_NAME)) {
				iv.setImageResource(R.drawable.dir_select_dialog_arrow_upward);
			} else {
				iv.setImageResource(R.drawable.dir_select_dialog_folder);
			}
			return view;
		}

		// ----------------------------------------------------
		// 以下、Onクリックリスナで定義するメソッド。

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String fileName = (String)getItem(position);
			// Tapping the parent entry moves up one level; any other entry is appended to the
			// current path, e.g. /a with b gives /a/b.
			if (fileName.equals(PARENT_DIR_NAME)) {
				File parentFile = mCurrentPath.getParentFile();
				if (parentFile != null) {
					mCurrentPath = parentFile;
					searchDir();
				}
			} else {
				mCurrentPath = new File(
								mCurrentPath.getPath() + File.separator + fileName);
				searchDir();
			}
		}
	}

	// ファイル名をソートする際に使用するComparator
	// 小文字大文字を無視して比較を行う
	private class FileNameComparator implements Comparator<String> {
		/**
		 * Orders names ignoring case, so "b" and "B" compare equal and "a" comes before "B".
		 */
		@Override
		public int compare(String s1, String s2) {
			return s1.compareToIgnoreCase(s2);
		}
	}

}
