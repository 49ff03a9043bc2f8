/*
 * Shows the ROM entries held in a RomInfo model in either a ListView or a GridView, both driven by
 * one RomListAdapter, and shows a message in a TextView instead when storage access is missing or
 * the list is empty. onCreateView builds the views, adapter, bitmap cache and formatter, and init
 * must then run while the fragment is attached, because it reads resources through getContext().
 * Callers load, sort or filter the model through the delegating methods and then call setViewType,
 * updateView or notifyDataSetChanged, which route through switchView to attach the adapter to the
 * active view. Rows are bound at once when their sub-info and screenshot are ready; otherwise a
 * placeholder is shown and AsyncLoadTask fills them in, using the row view's tag to tell whether
 * that result is still wanted.
 */
package com.dormevex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;
import com.dormevex.utils.AsyncLoadTask;
import com.dormevex.utils.BitmapCache;
import com.dormevex.utils.BitmapUtils;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.RomInfo;
import com.dormevex.utils.RomListPreferences;
import com.dormevex.utils.TextFormatter;

/**
* ROMリストのフラグメント<br>
*/
public class RomListFragment extends Fragment {
	/** リストに表示する項目の種類(すべて) */
	public static final int CONTENT_TYPE_ALL = 0;
	/** リストに表示する項目の種類(ファミコン) */
	public static final int CONTENT_TYPE_NES = 1;
	/** リストに表示する項目の種類(スーファミ) */
	public static final int CONTENT_TYPE_SFC = 2;
	/** リストに表示する項目の種類(ゲームボーイ・カラー) */
	public static final int CONTENT_TYPE_GBC = 3;
	/** リストに表示する項目の種類(ゲームボーイ・アドバンス) */
	public static final int CONTENT_TYPE_GBA = 4;
	/** リストに表示する項目の種類(お気に入り) */
	public static final int CONTENT_TYPE_FAVORITES = -1;
	/** リストに表示する項目の種類(履歴) */
	public static final int CONTENT_TYPE_HISTORY = -2;

	/** ROM ListView表示の種類(タイトルのみ) */
	public static final int VIEW_TYPE_LIST1 = 0;
	/** ROM ListView表示の種類(4項目) */
	public static final int VIEW_TYPE_LIST2 = 1;
	/** ROM GridView表示の種類(小) */
	public static final int VIEW_TYPE_GRID_SMALL = 2;
	/** ROM GridView表示の種類(大) */
	public static final int VIEW_TYPE_GRID_LARGE = 3;

	//Grid 1マスの幅(dp)
	private static final float GRID_ITEM_WIDTH_SMALL = 64.0f * 2.0f;		//128dp
	/**
	 * Both widths are in dp and become pixels when multiplied by mDensity in setGridColumnNum; a
	 * 1080px-wide grid at density 3.0 with large cells gives 1080 / 576 = 1.875, which is rounded
	 * to 2 columns.
	 */
	private static final float GRID_ITEM_WIDTH_LARGE = 64.0f * 3.0f;		//192dp

	//ROM情報
	private RomInfo mRomInfo = new RomInfo();
	//ROM一覧アダプタ
	private RomListAdapter mAdapter = null;
	//ビットマップキャッシュ
	private BitmapCache mBitmapCache = null;
	//フォーマッタ
	private TextFormatter mFormatter;
	//画面の密度
	private float mDensity = 1.0f;
	//ROM一覧の表示形式(VIEW_TYPE_???)
	private int mViewType = 0;
	//外部ストレージへのアクセスが許可されているかどうか
	private boolean mStoragePermitted = false;
	//前回アイテム数
	private int mLastItemCount = -1;
	//グリッド列数
	private int mGridColumns = -1;
	//リストビューのデフォルトデバイダ高さ
	private int mListDefDividerHeight = 0;


	//ListView
	private ListView mListView;
	//GridView
	private GridView mGridView;
	//TextView
	private TextView mTextView;


	/**
	* ROM種別表示用の円形ビットマップ
	*/
	private Bitmap mCircleBitmapNES = null;
	/**
	 * These stay null until init calls createTypedCircleBitmap, so rows bound before init get no
	 * type icon.
	 */
	private Bitmap mCircleBitmapSFC = null;
	private Bitmap mCircleBitmapGBC = null;
	private Bitmap mCircleBitmapGBA = null;

	/**
	* ROM種別表示用の円形ビットマップ生成
	*/
	private void createTypedCircleBitmap() {
		// Needs an attached fragment, since getContext() supplies the resources; each circle takes
		// a per-system colour and is sized with mDensity.
		mCircleBitmapNES = BitmapUtils.createCircleBitmap(getContext().getResources().getColor(R.color.nes_normal,null), mDensity);
		mCircleBitmapSFC = BitmapUtils.createCircleBitmap(getContext().getResources().getColor(R.color.sfc_normal,null), mDensity);
		mCircleBitmapGBC = BitmapUtils.createCircleBitmap(getContext().getResources().getColor(R.color.gbc_normal,null), mDensity);
		mCircleBitmapGBA = BitmapUtils.createCircleBitmap(getContext().getResources().getColor(R.color.gba_normal,null), mDensity);
	}

	/**
	* ROM種別表示用の円形ビットマップ取得
	*/
	private Bitmap getTypedCircleBitmap(int romType) {
		// romType is a bit value (1, 2, 4, 8), the same values loadContentList passes to
		// createItemList; anything other than 2, 4 or 8, including 1, gets the NES circle.
		switch (romType) {
		default:	//FC
			return mCircleBitmapNES;
		case 2:	//SFC
			return mCircleBitmapSFC;
		case 4:	//GBC
			return mCircleBitmapGBC;
		case 8:	//GBA
			return mCircleBitmapGBA;
		}
	}

	/**
	* 全てのFileが使用できないのでアプリ再インストールが必要かどうか判定する
	*/
	private boolean isRequiredReinstall() {
		// All three conditions must hold; for example, on an API 30 device with storage denied,
		// the version check returns false and the plain no-permission message is shown.
		if (mStoragePermitted) {				//パーミッションが有効である場合
			return false;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {	//TIRAMISU以前のandroidである場合
			return false;
		}
		if (!Environment.isExternalStorageLegacy()) {	//レガシーモードでない場合
			return false;
		}
		return true;
	}

	/**
	* グリッドの列数を設定する
	*/
	private void setGridColumnNum() {
		int w = mGridView.getWidth();
		int h = mGridView.getHeight();
		// Before the first layout the size is 0; the global-layout listener registered in
		// onCreateView calls this again once the grid has been measured.
		if ((w == 0) || (h == 0)) { return; }
		// While the list is showing, the grid is GONE, so no column count is computed for it.
		if (mGridView.getVisibility() != View.VISIBLE) { return; }

		float itemWidth;
		switch (mViewType) {
		default:
		case VIEW_TYPE_GRID_LARGE:
			itemWidth = GRID_ITEM_WIDTH_LARGE;
			break;
		case VIEW_TYPE_GRID_SMALL:
			itemWidth = GRID_ITEM_WIDTH_SMALL;
			break;
		}
		float tempNum = (float)w / (mDensity * itemWidth);
		//四捨五入を考慮
		int numColumns = (int)(((tempNum % 1.0f) > 0.5f) ? (tempNum + 1.0f) : tempNum);
		// The layout listener fires on every layout pass, so only a real change in column count
		// triggers the reset and refresh.
		if (mGridColumns != numColumns) {
			//現在の表示先頭アイテム位置を取得しておく
			int firstPos = mGridView.getFirstVisiblePosition();			//現在の一番上の行
			//列数変更
			mGridColumns = numColumns;
			// The first visible position was read under the old column count; setSelection then
			// snaps it to the start of its row under the new count.
			mGridView.setNumColumns(mGridColumns);
			//GridView更新
			mAdapter.notifyDataSetChanged();

			//列数変更後の位置に再設定
			setSelection(firstPos);										//列数変更後の位置
		}
	}

	/**
	* ViewType変更に伴ってView切替<br>
	*/
	private void switchView(int firstPos) {
		// ここで一度アダプタを切り離す
		mListView.setAdapter(null); mGridView.setAdapter(null);

		// Both views were detached above, so only the view chosen here is bound to the adapter.
		switch (mViewType) {
		case VIEW_TYPE_LIST1:
		case VIEW_TYPE_LIST2:
			// The cache type follows the view family: normal for list rows, square for grid cells.
			mBitmapCache.setType(BitmapCache.TYPE_NORMAL);
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE); mListView.setAdapter(mAdapter);
			// デバイダ高さ変更(タイトルのみの場合は0)
			mListView.setDividerHeight(mViewType == VIEW_TYPE_LIST1 ? 0 : mListDefDividerHeight);
			break;
		// Any view type other than the two list types is shown in the grid.
		default:
		case VIEW_TYPE_GRID_SMALL:
		case VIEW_TYPE_GRID_LARGE:
			mBitmapCache.setType(BitmapCache.TYPE_SQUARE);
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			//列数設定
			setGridColumnNum();
			// ここでmGridView->mAdapterで連結しなおす
			mGridView.setAdapter(mAdapter);
			// If the grid has not been laid out yet, mGridColumns is still -1, which GridView
			// treats as AUTO_FIT until the layout listener computes the real count.
			mGridView.setNumColumns(mGridColumns);
			break;
		}

		//表示先頭位置を設定
		if (firstPos != -1) {
			// A firstPos of -1 means there is no position to restore.
			setSelection(firstPos);
		}

		//ROM一覧が表示できるかどうかの判断
		if (mStoragePermitted == false) {
			//ROMファイルに対するアクセスが許可されていない場合
			mListView.setVisibility(View.GONE); mGridView.setVisibility(View.GONE);
			//ストレージへのアクセスが許可されていない旨のメッセージを表示する
			mTextView.setText(isRequiredReinstall() ? R.string.msg_romlist_no_permission2 : R.string.msg_romlist_no_permission);
			// The permission check runs after the adapter is attached and overrides the visibility
			// set above; isRequiredReinstall chooses between the two permission messages.
			mTextView.setVisibility(View.VISIBLE);
		}
		else if (mRomInfo.getItemCount() == 0) {
			//アイテムがない場合
			mListView.setVisibility(View.GONE); mGridView.setVisibility(View.GONE);
			//Rom fileが見つからない旨のメッセージを表示する
			mTextView.setText(
				(!DirGrantMan.isExternalStorageLegacy() && RomListPreferences.isRomListEmpty(getContext()) ?
					R.string.msg_romlist_no_game_file2 : R.string.msg_romlist_no_game_file)
			);
			// The second message variant is used when storage is not in legacy mode and the saved
			// preferences record an empty ROM list.
			mTextView.setVisibility(View.VISIBLE);
		}
		else {
			// Only this branch leaves the list or grid visible.
			mTextView.setVisibility(View.GONE);
		}

		//notify
		notifyDataSetChanged();
	}


	/**
	* ROM一覧アダプタ<br>
	*/
	public class RomListAdapter extends BaseAdapter implements SectionIndexer {
		/**
		 * One inflater and one loader serve every row of both views.
		 */
		private LayoutInflater mInflater;
		private AsyncLoadTask mLoadTask;

		/**
		 * Built in onCreateView with the fragment's context.
		 */
		public RomListAdapter(Context context) {
			super();
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//非同期ロード
			mLoadTask = new AsyncLoadTask(context, 2);
		}

		/**
		* アイテム数取得
		*/
		public int getCount() {
			// Reads the model live, so the views pick up changes to mRomInfo only after
			// notifyDataSetChanged.
			return mRomInfo.getItemCount();
		}

		/**
		* アイテム取得
		*/
		public Object getItem(int position) { return mRomInfo.getItem(position); }
		/**
		 * Ids are positions, so they change whenever the list is sorted or filtered.
		 */
		public long getItemId(int position) { return position; }

		/**
		* Viewを作成<br>
		*/
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				//Viewが存在しない場合は新しく作成
				int resId;
				// The layout is chosen only when inflating; a recycled convertView keeps the
				// layout it was inflated with.
				switch (mViewType) {
				default:
				case VIEW_TYPE_LIST1: resId = R.layout.romlist_list_item1; break;
				case VIEW_TYPE_LIST2: resId = R.layout.romlist_list_item2; break;
				case VIEW_TYPE_GRID_SMALL: resId = R.layout.romlist_grid_item1; break;
				case VIEW_TYPE_GRID_LARGE: resId = R.layout.romlist_grid_item2; break;
				}
				// Inflated with no parent, so it is not attached here; the AdapterView adds it.
				view = mInflater.inflate(resId, null);
			}
			//Itemを取得
			final RomInfo.Item item = mRomInfo.getItem(position);
			// A non-null tag means a load posted for this view has not yet delivered, because
			// onPost clears it; cancelling it keeps the earlier item's data out of the reused row.
			if (view.getTag() != null) {
				//TagにItemが格納されている場合は旧件をCancelする
				mLoadTask.cancel(view);
				view.setTag(null);
			}
			//名前設定
			((TextView)view.findViewById(R.id.romlist_item_text_name)).setText(item.name);
			// ROM種別のカラーアイコン
			ImageView typeImage = (ImageView)view.findViewById(R.id.romlist_item_image_type);
			// Layouts without a type icon return null and are skipped; the favourites icon below
			// works the same way.
			if (typeImage != null) typeImage.setImageBitmap(getTypedCircleBitmap(item.romType));
			//お気に入りアイコン設定
			ImageView favImage = (ImageView)view.findViewById(R.id.romlist_item_favorites);
			if (favImage != null) {
				// The favourite flag is read from preferences on every bind, so a change shows on
				// the next refresh.
				boolean fav = RomListPreferences.isFavorites(getContext(), item.file);
				favImage.setVisibility(fav ? View.VISIBLE : View.INVISIBLE);
			}
			//情報設定
			FileEx bitmapFile = FileNameMan.getAutoSaveBitmapFile(getContext(), item.file, item.romType);

			//비동기 로딩 비트맵 설정
			if (!item.isSubInfoFilled() || !mBitmapCache.isCached(bitmapFile)) {
				// --->로딩 비트맵 설정
				//각 항목 정보 設定
				setEmptySubInfo(view, bitmapFile);
				//비동기 로딩 수행
				view.setTag(item);
				// The callback reads the item back from the tag instead of the captured item, so a
				// tag cleared by a later rebind stops stale work; bitmapFile is the file captured
				// for this bind.
				mLoadTask.postTask(view, new AsyncLoadTask.Callback() {
					public Object onTask(Object target) {
						final View v = (View)target;
						final RomInfo.Item item_ = (RomInfo.Item)v.getTag();
						if (item_ != null) {
							//읽은 정보를 항목정보에 설정
							if (!item_.isSubInfoFilled()) {
								// Sub-info is filled at most once per item; later binds find it
								// filled and skip this step.
								item_.fillSubInfo(getContext());
							}
							//Bitmap을 Cache
							mBitmapCache.getBitmap(bitmapFile);
						}
						return null;
					}
					public void onPost(Object target, Object result) {
						final View v = (View)target;
						//로딩된 항목정보 설정(Tag가 남아 있는 경우만)
						final RomInfo.Item item_ = (RomInfo.Item)v.getTag();
						// A null tag means the view was rebound or cancelled, so the result is
						// dropped.
						if (item_ != null) {
							updateSubInfo(v, item_, bitmapFile);
						}
						// Clearing the tag tells the next getView on this view that nothing is
						// pending to cancel.
						v.setTag(null);
					}
				});
				// <---로딩 비트맵 설정
			}
			else {
				// --->바로 비트맵 설정
				//각 항목 정보 설정
				updateSubInfo(view, item, bitmapFile);
				// <---바로 비트맵 설정
			}

			return view;
		}

		/**
		* 각 항목 기본 정보 설정
		*/
		public void setEmptySubInfo(View view, FileEx bitmapFile) {
			//부가 정보 비우기
			TextView textSubInfo = (TextView)view.findViewById(R.id.romlist_item_text_subinfo);
			// A single newline rather than empty text, so the placeholder spans two lines.
			if (textSubInfo != null) textSubInfo.setText("\n");
			TextView textNotPlayed = (TextView)view.findViewById(R.id.romlist_item_text_not_played);
			if (textNotPlayed != null) textNotPlayed.setText("");
			//이미지 설정
			ImageView imageView = (ImageView)view.findViewById(R.id.romlist_item_image);
			// Shows a previously cached screenshot if one exists, otherwise the blank bitmap,
			// until the load completes.
			Bitmap temp = mBitmapCache.getCachedBitmap(bitmapFile);
			imageView.setImageBitmap((temp != null) ? temp : mBitmapCache.getBlankBitmap());
		}

		/**
		* 각 항목 정보 설정
		*/
		public void updateSubInfo(View view, RomInfo.Item item, FileEx bitmapFile) {
			if (item == null) return;
			Context context = getContext();
			// getContext() returns null once the fragment is detached, for example when a load
			// finishes after the screen has closed.
			if (context == null) return;

			//간단정보 표시
			TextView textSubInfo = (TextView)view.findViewById(R.id.romlist_item_text_subinfo);
			if (textSubInfo != null) {
				textSubInfo.setVisibility(View.VISIBLE);
				// The format receives three arguments in order: last-played text, ROM type name
				// and file size.
				textSubInfo.setText(String.format(context.getString(R.string.format_romlist_sub_info),
					mFormatter.formatLastPlayed(item.lastPlayedDay, item.lastPlayed),
					mFormatter.getRomTypeString(context, item.romType),
					mFormatter.formatFileSize(item.size)
				));
			}
			//미열림
			TextView textNotPlayed = (TextView)view.findViewById(R.id.romlist_item_text_not_played);
			if (textNotPlayed != null) {
				// A lastPlayed of 0 marks a ROM that has never been played; INVISIBLE rather than
				// GONE keeps the row layout steady.
				if(item.lastPlayed == 0) {
					textNotPlayed.setText(mFormatter.formatLastPlayed(item.lastPlayedDay, item.lastPlayed));
					textNotPlayed.setVisibility(View.VISIBLE);
				}
				else {
					textNotPlayed.setVisibility(View.INVISIBLE);
				}
			}
			//스크린샷 이미지
			ImageView imageView = (ImageView)view.findViewById(R.id.romlist_item_image);
			Bitmap temp = mBitmapCache.getCachedBitmap(bitmapFile);
			// A null bitmapFile, or a screenshot not yet cached, falls back to the blank bitmap.
			imageView.setImageBitmap((bitmapFile != null && temp != null) ? temp : mBitmapCache.getBlankBitmap());
		}

		/**
		* Sectionを利用している場合、セクション選択時にセクション先頭にあるアイテムの位置を返す<br>
		*/
		public int getPositionForSection(int section) {
			// With no section index built, every section maps to position 0 and getSections
			// returns null.
			return (mRomInfo.getIndexer() != null) ? mRomInfo.getIndexer().getPositionForSection(section) : 0;
		}

		/**
		* Itemの現在のpositionからSectionを取得する<br>
		*/
		public int getSectionForPosition(int position) {
			return (mRomInfo.getIndexer() != null) ? mRomInfo.getIndexer().getSectionForPosition(position) : 0;
		}

		/**
		* Sectionを利用している場合、Sectionの文字列を表す配列を返す<br>
		*/
		public Object[] getSections() { 
			return (mRomInfo.getIndexer() != null) ? mRomInfo.getIndexer().getSections() : null; 
		}
	}  //RomListAdapter


	/**
	* Constructor<br>
	*/
	public RomListFragment() {
		// Fragments need a public no-argument constructor; setup values come through init instead.
		super();
	}


	/**
	* 初期化<br>
	*/
	public void init(float density, int viewType, boolean storagePermitted) {
		// Because mLastItemCount starts at -1, the first setViewType still reaches switchView even
		// though the view type and permission are already set here.
		mDensity = density;
		mViewType = viewType;
		mStoragePermitted = storagePermitted;
		//ROM種別表示用の円形ビットマップ生成
		createTypedCircleBitmap();
	}

	/**
	* 終了時処理<br>
	*/
	public void uninit() {
		//ビットマップキャッシュ解放
		mBitmapCache.evictAll();
	}


	/**
	* 内容種別ごとのリストを作成<br>
	*/
	public void loadContentList(int type) {
		// The model is cleared first, so an unknown type leaves an empty list; content types 1 to
		// 4 map to ROM bit values 1, 2, 4 and 8.
		mRomInfo.clear();
		switch (type) {
		case CONTENT_TYPE_ALL: mRomInfo.createItemList(getContext(), EmuEngine.getSupportedRomType()); break;
		case CONTENT_TYPE_NES: mRomInfo.createItemList(getContext(), 1); break;
		case CONTENT_TYPE_SFC: mRomInfo.createItemList(getContext(), 2); break;
		case CONTENT_TYPE_GBC: mRomInfo.createItemList(getContext(), 4); break;
		case CONTENT_TYPE_GBA: mRomInfo.createItemList(getContext(), 8); break;
		case CONTENT_TYPE_FAVORITES: mRomInfo.createFavoritesList(getContext()); break;
		case CONTENT_TYPE_HISTORY: mRomInfo.createHistoryList(getContext()); break;
		}
	}

	/**
	* セクションインデックスを作成する<br>
	*/
	public void buildSectionIndex() {
		// This method, like sortItems and setSearchWord, only changes the model; the caller must
		// refresh the adapter afterwards.
		mRomInfo.buildSectionIndex();
	}

	/**
	* ソートを実行する<br>
	*/
	public void sortItems(int sortType, boolean reverse) {
		mRomInfo.sortItems(sortType, reverse);
	}

	/**
	* 検索キーワード設定<br>
	*/
	public void setSearchWord(String str) {
		mRomInfo.setSearchWord(str);
	}


	/**
	* Itemを取得<br>
	*/
	public RomInfo.Item getItem(int pos) {
		return mRomInfo.getItem(pos);
	}

	/**
	* 第一表示Item位置<br>
	*/
	public int getFirstVisiblePosition() {
		// Picks the view by grid visibility; when both views are GONE, as after releaseAdapter,
		// the list's position is returned.
		return ((mGridView.getVisibility() == View.VISIBLE) ?
				mGridView.getFirstVisiblePosition() : mListView.getFirstVisiblePosition());
	}

	/**
	* アイテム数を取得<br>
	*/
	public int getItemCount() {
		return mRomInfo.getItemCount();
	}


	/**
	* コンテキストメニューリスナ設定<br>
	*/
	public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener l) {
		// Set on both views so the listener keeps working after switchView changes the visible
		// view; setOnItemClickListener does the same.
		mListView.setOnCreateContextMenuListener(l);
		mGridView.setOnCreateContextMenuListener(l);
	}

	/**
	* Itemクリックリスナ設定<br>
	*/
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		mListView.setOnItemClickListener(l);
		mGridView.setOnItemClickListener(l);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.romlist_view, container, false);

		mTextView = (TextView)view.findViewById(R.id.romlist_textview);

		mListView = (ListView)view.findViewById(R.id.romlist_listview);
		mListView.setFocusableInTouchMode(true);

		//デバイダ高さ取得
		mListDefDividerHeight = mListView.getDividerHeight();

		mGridView = (GridView)view.findViewById(R.id.romlist_gridview);
		mGridView.setFocusableInTouchMode(true);
		// --->グリッド列数変更のため
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Runs on every layout of the tree; setGridColumnNum's early returns and its change
			// check keep repeated calls from redrawing.
			@Override
			public void onGlobalLayout() {
				// サイズ変更後に列数を再設定
				setGridColumnNum();
			}
		});
		// <---グリッド列数変更のため

		mAdapter = new RomListAdapter(getContext());
		// The adapter, cache and formatter exist only after this point, so uninit, switchView and
		// getView must not run before onCreateView.
		mBitmapCache = new BitmapCache(getContext());
		mFormatter = new TextFormatter(getContext());

		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {}



	/**
	* ViewTypeを変更する<br>
	*/
	public void setViewType(int viewType, boolean storagePermitted) {
		// Three triggers: a new view type, a permission change, or an item count that differs from
		// the last applied one.
		if ((mViewType != viewType) || (mStoragePermitted != storagePermitted) || 
			(mLastItemCount != mRomInfo.getItemCount())) {
			//ViewTypeが未反映または
			//未反映の外部ストレージへのアクセスが許可に伴うViewTypeの変更があった場合
			//または前回と比較してリストアイテム数が変わった場合は反映

			// 表示先頭Item位置取得
			int firstPos = getFirstVisiblePosition();

			// firstPos is read before these fields change, because getFirstVisiblePosition depends
			// on which view is currently visible.
			mViewType = viewType;
			mStoragePermitted = storagePermitted;
			mLastItemCount = mRomInfo.getItemCount();

			//表示先頭Item位置を指定してViewTypeに合わせてView切り替え
			switchView(firstPos);			// 表示先頭Item位置を引き継ぐ
		}
	}

	/**
	* アダプタを解放<br>
	*/
	public int releaseAdapter() {
		// The returned position is meant to be passed back to updateView so scrolling resumes
		// where it was.
		int firstSel = getFirstVisiblePosition();		//Now first selection.
		mListView.setAdapter(null); mGridView.setAdapter(null);
		mListView.setVisibility(View.GONE); mGridView.setVisibility(View.GONE);		//Set not visible.
		mTextView.setVisibility(View.GONE);
		return firstSel;
	}

	/**
	* 再ロード<br>
	*/
	public void updateView(int firstSel) {
		//表示Viewを切替て、指定位置に設定して再表示
		switchView(firstSel);
		// switchView has already notified the adapter, so the data is refreshed twice.
		notifyDataSetChanged();
	}

	/**
	* data変更通知<br>
	*/
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	* ROM情報を更新(변경후 정보를 다시 읽는다)<br>
	*/
	public RomInfo.Item updateItemFromPath(String path) {
		return mRomInfo.updateItemFromPath(getContext(), path);
	}

	/**
	* ROM情報を削除<br>
	*/
	public void removeItem(RomInfo.Item item) {
		// The view is switched only when the last item is removed, so the empty-list message
		// appears without a new scan.
		mRomInfo.removeItem(item);

		if (mRomInfo.getItemCount() == 0) {
			//項目が無くなったら再スキャンせずに空文字列表示に切替
			switchView(getFirstVisiblePosition());		//表示先頭Item位置を引き継ぐ
		}
	}

	/**
	* 指定された場所に選択Positionを設定<br>
	*/
	public void setSelection(int position) {
		// In grid mode the position is rounded down to its row start, e.g. position 7 with 3
		// columns selects 6; unknown view types do nothing.
		switch (mViewType) {
		case VIEW_TYPE_LIST1: case VIEW_TYPE_LIST2:		//リスト系
			mListView.setSelection(position);
			break;
		case VIEW_TYPE_GRID_SMALL: case VIEW_TYPE_GRID_LARGE:	//グリッド系
			mGridView.setSelection(position - (position % mGridColumns));		//行頭を取得
			break;
		}
	}

	/**
	* 表示ROM Bitmap更新<br>
	*/
	public void updateCachedBitmap(FileEx file) {
		// Refreshes the cached screenshot for this file so the next bind shows the new image.
		mBitmapCache.update(file);
	}

	/**
	* 表示ROM Bitmap削除<br>
	*/
	public void deleteCachedBitmap(FileEx file) {
		mBitmapCache.remove(file);
	}

	/**
	* ROM情報を検索<br>
	* @param path 検索ROMフルパス
	*/
	public int findItem(String path) {
		return mRomInfo.findItem(path);
	}
	/**
	* ROM情報を検索<br>
	*/
	public int findItem(RomInfo.Item item) {
		return mRomInfo.findItem(item);
	}
	/**
	* 第一表示ROM項目取得
	*/
	public RomInfo.Item getFirstVisibleItem() {
		// Returns the item at the first visible position of whichever view is showing.
		return getItem(getFirstVisiblePosition());
	}


}
