/*
 * Runs the ROM list screen: a navigation drawer of content filters, a searchable list fragment,
 * context actions on each ROM, and the launch path into GameActivity. onCreate restores
 * preferences, builds the drawer and list, covers the screen with a black view and posts
 * LoadGameWhenPermitted, which polls checkStoragePermission every 500 ms and then calls loadGame.
 * A launch passes through startGame's gates, records the last ROM, sets mBusy, optionally waits
 * for a permission or sync result, and ends in startGameActivity, which opens GameActivity and
 * finishes this screen. Only one background task is tracked at a time in mAsyncTask. All settings
 * live in the default SharedPreferences.
 */
package com.dormevex.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.dormevex.ads.AdUtils;
import com.dormevex.dbx.DbxConnect;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;
import com.dormevex.license.LicenseMan;
import com.dormevex.service.NotifyService;
import com.dormevex.ui.DirSelectDialog;
import com.dormevex.ui.RomListFragment;
import com.dormevex.ui.RomScanDialog;
import com.dormevex.ui.ThemeMan;
import com.dormevex.utils.AsyncTask;
import com.dormevex.utils.BitmapUtils;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.PreferencesMan;
import com.dormevex.utils.ProgressAsyncTask;
import com.dormevex.utils.PurchaseMan;
import com.dormevex.utils.RomInfo;
import com.dormevex.utils.RomListPreferences;
import com.dormevex.utils.RomStateUtil;
import com.dormevex.utils.TextFormatter;

import java.io.File;
import java.util.ArrayList;

import m.i.n.i;

/**
 * Activity that is both the list's item-click listener and the drawer's item listener, so taps and
 * drawer choices both end up in the methods below.
 */
public class RomListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Keys in the default SharedPreferences. The rescan and reload-view flags are also exposed
	 * through static getters and setters so other screens can ask this one to rescan or reload on
	 * its next onResume.
	 */
	private static final String PREF_RESCAN = "RomList_Rescan";
	private static final String PREF_VIEWTYPE_PORTRAIT = "RomList_ViewTypePortrait";
	private static final String PREF_VIEWTYPE_LANDSCAPE = "RomList_ViewTypeLandscape";
	private static final String PREF_SORTTYPE = "RomList_SortType";
	private static final String PREF_SORTREVERSE = "RomList_SortReverse";
	private static final String PREF_ROMROOTDIR = "RomList_RomRootDir";
	private static final String PREF_VIEW_CONTENTTYPE = "RomList_ContentType";
	/**
	 * Raw path of the last launched ROM and the first visible list position; loadPreferences reads
	 * both back, and savePreferences writes them.
	 */
	private static final String PREF_LASTROM = "RomList_LastRom";
	private static final String PREF_LASTPOSITION = "RomList_LastPosition";
	private static final String PREF_SCANFINISH = "RomList_ScanFinish";
	private static final String PREF_RELOADVIEW = "RomList_ReloadView";

	private static final boolean DISABLE_SORT = true;

	/**
	 * Activity result codes are matched in onActivityResult; the permission codes are matched in
	 * onRequestPermissionsResult, so the shared value 1 of REQ_CODE_EMUACTIVITY and
	 * REQ_PERMISSION_STORAGE reaches different callbacks.
	 */
	private static final int REQ_CODE_EMUACTIVITY = 1;
	private static final int REQ_CODE_DOCTREE_DATA = 100;
	private static final int REQ_CODE_DOCTREE_ROM = 101;
	private static final int REQ_CODE_IMPORTFILE = 99;
	private static final int REQ_PERMISSION_STORAGE = 1;
	private static final int REQ_PERMISSION_NOTIFICATION = 2;

	private TextFormatter mFormatter;
	private FileEx mRomRootDir;
	/**
	 * True from the moment startGame commits to a launch until the game returns or a sync result
	 * ends without a launch; it is saved in the instance state so a recreated screen keeps
	 * blocking a second launch.
	 */
	private boolean mBusy = false;
	/**
	 * Non-null while a scan runs; startRomScanDialog returns early while it is set, and the scan's
	 * finish listener resets it.
	 */
	private RomScanDialog mRomScanDialog = null;

	/**
	 * Auto-load choice captured by startGame and read later in startGameActivity, after any
	 * permission or sync detour in between.
	 */
	private boolean mAutoLoadState = false;
	private RomListFragment mRomList = null;
	private DrawerLayout mDrawer = null;
	private NavigationView mNavView = null;
	private MenuItem mMenuItemSearch = null;
	/**
	 * ROM most recently chosen for play; it feeds the drawer header, the launch that resumes after
	 * a notification permission request, and the post-game refresh.
	 */
	private RomInfo.Item mLastRomItem = null;
	/**
	 * Single tracked background task; each task's onFinish sets it back to null, and
	 * cancelAsyncTask cancels and waits for it.
	 */
	private ProgressAsyncTask mAsyncTask = null;

	/**
	 * Defaults only; loadPreferences replaces both view types with stored values or package-based
	 * defaults.
	 */
	private int mViewTypePort = RomListFragment.VIEW_TYPE_LIST1;
	private int mViewTypeLand = RomListFragment.VIEW_TYPE_GRID_LARGE;
	private int mSortType = RomInfo.SORT_TYPE_NAME;
	private boolean mSortReverse = false;
	private int mContentType = RomListFragment.CONTENT_TYPE_ALL;
	/**
	 * -1 means no stored position. It holds the scroll position saved across restarts and also the
	 * spot search mode returns to.
	 */
	private int mLastPosition = -1;
	private boolean mSearchMode = false;

	private void AddHistory(RomInfo.Item item) {
		// Records the ROM in the play history kept by RomListPreferences, keyed by file and ROM
		// type.
		RomListPreferences.addToHistory(this, item.file, item.romType);
	}

	/**
	 * Toggles the favourite mark. When the list is showing favourites, an unmarked ROM also leaves
	 * the list and the section index is rebuilt so the index matches the remaining rows.
	 */
	private void AddorRemoveFavorites(RomInfo.Item item) {
		if (RomListPreferences.isFavorites(this, item.file)) {
			RomListPreferences.removeFromFavorites(this, item.file);
			if (mContentType == RomListFragment.CONTENT_TYPE_FAVORITES) {
				mRomList.removeItem(item);
				mRomList.buildSectionIndex();
				mRomList.notifyDataSetChanged();
			}

		} else {
			RomListPreferences.addToFavorites(this, item.file, item.romType);
		}
		// Redraws in every content type, so a row's favourite state updates even when the item
		// stays in the list.
		mRomList.notifyDataSetChanged();

	}

	/**
	 * Creates a file in the cache directory and tries to open it, returning false if creation
	 * fails or opening throws. The file is deleted after the attempt either way, so no temp file
	 * is left behind once it was created.
	 */
	private boolean canReadTempFile() {
		FileEx file = FileEx.fromPath(this, getCacheDir().getPath() + "/temp.temp");
		if (!file.createFile()) {
			return false;
		}
		boolean result = false;
		try {
			file.openInputStream().close();
			result = true;
		} catch (Exception e) {
		}
		file.delete();
		return result;
	}

	private boolean checkNotificationPermission() {
		// Before API 33 posting notifications needs no runtime permission, so this reports it as
		// granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return true;
		}
		return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
	}

	private void collapseSearchMode() {
		// Collapsing an expanded search triggers the collapse listener, which clears the query and
		// restores the pre-search position.
		if (mMenuItemSearch.isActionViewExpanded()) {
			mMenuItemSearch.collapseActionView();
		}
	}

	private void createLastRomItem(String romPath) {
		mLastRomItem = RomInfo.createRomInfoItem(this, romPath);
	}

	/**
	 * The auto-save step runs first; it refreshes the item and re-sorts the list while the item is
	 * still in it.
	 */
	private void deleteAllDataFile(RomInfo.Item item) {
		deleteAutoSaveState(item);
		deleteSaveFile(item);
		deleteSaveState(item);
		deleteCheatFile(item);
	}

	/**
	 * Removes the auto-save state and its thumbnail. The cached bitmap is dropped as well so the
	 * list does not keep showing the deleted thumbnail, then the item is refreshed and the list
	 * re-sorted with this item kept in view.
	 */
	private void deleteAutoSaveState(RomInfo.Item item) {
		FileEx saveStateFile = FileNameMan.getAutoSaveStateFile(this, item.file, item.romType);
		if (saveStateFile.exists()) {
			saveStateFile.delete();
		}
		FileEx bitmapFile = FileNameMan.getAutoSaveBitmapFile(this, item.file, item.romType);
		if (bitmapFile.exists()) {
			bitmapFile.delete();
			mRomList.deleteCachedBitmap(bitmapFile);
		}
		item.update(this);
		sortRomList(item);
	}

	private void deleteCheatFile(RomInfo.Item item) {
		FileEx cheatFile = FileNameMan.getCheatFilePath(this, item.file, item.romType);
		if (cheatFile.exists()) {
			cheatFile.delete();
		}
	}

	/**
	 * Deletes the ROM file if present, forgets its path, releases URI permissions that the root no
	 * longer needs, and removes the row. When the list becomes empty, preferences are saved and
	 * the view type re-applied.
	 */
	private void deleteRomFile(RomInfo.Item item) {
		if (item.file.exists()) {
			item.file.delete();
		}
		RomListPreferences.deletePath(this, item.romType, item.file);
		RomListPreferences.cleanupUriPermission(this, mRomRootDir);
		mRomList.removeItem(item);
		mRomList.buildSectionIndex();
		mRomList.notifyDataSetChanged();
		if (mRomList.getItemCount() == 0) {
			savePreferences();
			switchListView();
		}
	}

	/**
	 * Data files are removed first because every data path is derived from item.file and the
	 * auto-save step re-sorts a list that must still contain the item.
	 */
	private void deleteRomFileAndAllDataFile(RomInfo.Item item) {
		deleteAllDataFile(item);
		deleteRomFile(item);
	}

	/**
	 * Removes the battery save and the RTC file, both derived from the ROM's path and type.
	 */
	private void deleteSaveFile(RomInfo.Item item) {
		FileEx saveFile = FileNameMan.getSaveFilePath(this, item.file, item.romType);
		if (saveFile.exists()) {
			saveFile.delete();
		}
		FileEx rtcFile = FileNameMan.getRtcFilePath(this, item.file, item.romType);
		if (rtcFile.exists()) {
			rtcFile.delete();
		}
	}

	private void deleteSaveState(RomInfo.Item item) {
		// Walks every state slot from 0 to STATE_MAX - 1, deleting the state and its thumbnail in
		// each slot.
		for (int i = 0; i < FileNameMan.STATE_MAX; i++) {
			FileEx saveStateFile = FileNameMan.getSaveStateFile(this, item.file, item.romType, i);
			if (saveStateFile.exists()) {
				saveStateFile.delete();
			}
			FileEx bitmapFile = FileNameMan.getSaveStateBitmapFile(this, item.file, item.romType, i);
			if (bitmapFile.exists()) {
				bitmapFile.delete();
			}
		}
	}

	/**
	 * Records the scroll position only on the first entry, so repeated expands do not overwrite
	 * the spot that leaveSearchMode returns to.
	 */
	private void enterSearchMode() {
		if (mSearchMode) {
			return;
		}
		mLastPosition = mRomList.getFirstVisiblePosition();
		mSearchMode = true;
	}

	/**
	 * Picks the first-run portrait layout by package name: the two listed packages get
	 * VIEW_TYPE_LIST1 and any other gets VIEW_TYPE_LIST2.
	 */
	private int getDefaultPortraitViewType() {
		String packageName = getPackageName();
		if (packageName.equals("com.dormevex.g0000001") || packageName.equals("com.dormevex.johnness")) {
			return RomListFragment.VIEW_TYPE_LIST1;
		} else {
			return RomListFragment.VIEW_TYPE_LIST2;
		}

	}

	/**
	 * Read by onResume; when true the list is reloaded once and the flag cleared.
	 */
	public static boolean getReloadView(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(PREF_RELOADVIEW, false);
	}

	/**
	 * Read by onResume; when true a scan starts once and the flag is cleared.
	 */
	public static boolean getRescan(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(PREF_RESCAN, false);
	}

	/**
	 * Same bookkeeping as deleteRomFile but the file stays on disk; only the stored path and the
	 * row are removed.
	 */
	private void hideRomFile(RomInfo.Item item) {
		RomListPreferences.deletePath(this, item.romType, item.file);
		RomListPreferences.cleanupUriPermission(this, mRomRootDir);
		mRomList.removeItem(item);
		mRomList.buildSectionIndex();
		mRomList.notifyDataSetChanged();
		if (mRomList.getItemCount() == 0) {
			savePreferences();
			switchListView();
		}
	}

	/**
	 * Loads the engine library through EmuEngine.loadLib and writes GameActivity's default
	 * preferences before the list is built.
	 */
	private void initApplication() {
		EmuEngine.loadLib(this);
		GameActivity.setDefaultPreferences(this);
	}

	/**
	 * Needs loadPreferences and initNavigationDrawer to have run first: it reads the stored view
	 * types and position, and updateRomList sets the title from the drawer menu.
	 */
	private void initRomList() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mFormatter = new TextFormatter(this);
		mRomList = (RomListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.romlist_romlist);
		// The fragment gets the screen density, the view type for the current orientation, and
		// whether data access is permitted.
		mRomList.init(metrics.density, isLandscape() ? mViewTypeLand : mViewTypePort,
				permittedDataAccess());
		mRomList.setOnItemClickListener(this);
		mRomList.setOnCreateContextMenuListener(this);

		// Restores the stored scroll position once; resetting to -1 keeps later reloads from
		// jumping back to it.
		updateRomList(mLastPosition);
		mLastPosition = -1; // valid only first time
	}

	private void initSearchView(Menu menu) {
		mMenuItemSearch = menu.findItem(R.id.menu_romlist_search);
		final SearchView searchView = (SearchView) mMenuItemSearch.getActionView();
		// The field is kept expanded with no submit button; filtering happens on each text change
		// instead.
		searchView.setIconifiedByDefault(false);
		searchView.setSubmitButtonEnabled(false);
		searchView.setIconified(false);
		searchView.setImeOptions(
				EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		searchView.setQueryHint(getString(R.string.menu_romlist_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting only hides the keyboard, since the list is already filtered.
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Each keystroke sets the filter word, re-applies the view type, redraws and
				// scrolls to the top of the filtered list.
				mRomList.setSearchWord(newText);
				switchListView();
				mRomList.notifyDataSetChanged();
				mRomList.setSelection(0);
				return true;
			}
		});
		mMenuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Toggling iconified off and on again reopens the field in its expanded state each
				// time the item is expanded.
				searchView.setIconified(true);
				searchView.setIconified(false);
				enterSearchMode();
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Setting an empty query with submit fires onQueryTextChange with "", restoring
				// the full list before leaveSearchMode scrolls back.
				searchView.setQuery("", true);
				searchView.clearFocus();
				leaveSearchMode();
				return true;
			}
		});
	}

	/**
	 * Scrolls back to the position recorded by enterSearchMode; a second call does nothing because
	 * mSearchMode is already false.
	 */
	private void leaveSearchMode() {
		if (!mSearchMode) {
			return;
		}
		mRomList.setSelection(mLastPosition);
		mSearchMode = false;
	}

	private void loadPreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Portrait falls back to the package-based default and landscape to the large grid.
		mViewTypePort = pref.getInt(PREF_VIEWTYPE_PORTRAIT, getDefaultPortraitViewType());
		mViewTypeLand = pref.getInt(PREF_VIEWTYPE_LANDSCAPE, RomListFragment.VIEW_TYPE_GRID_LARGE);
		pref.getString(PREF_ROMROOTDIR, EnvironmentMan.getDefaultRomDir());
		// The ROM root is the app's private files directory.
		mRomRootDir = FileEx.fromPath(this, getFilesDir().getPath());
		mContentType = pref.getInt(PREF_VIEW_CONTENTTYPE, RomListFragment.CONTENT_TYPE_ALL);
		// -1 when no position was saved; initRomList then passes -1 as the selection.
		mLastPosition = pref.getInt(PREF_LASTPOSITION, -1);
		String lastRomPath = pref.getString(PREF_LASTROM, null);
		// May pass null when no ROM has been played yet.
		createLastRomItem(lastRomPath);
	}

	/**
	 * Reloads only on an actual change, saving the choice first and starting the reloaded list at
	 * the top.
	 */
	private void onContentType(int contentType) {
		if (mContentType != contentType) {
			mContentType = contentType;
			savePreferences();
			updateRomList(0);
		}
	}

	/**
	 * Handles the return from the sync screen. Returning false tells onActivityResult to clear
	 * mBusy because no game will start. The item is looked up in the visible list first, then
	 * compared with the last played ROM, since a filter may hide it. Only the download request
	 * continues on to the game, and only on RESULT_OK.
	 */
	private boolean onDbxSyncResult(int requestCode, int resultCode, Intent intent) {
		if (intent == null) {
			return false;
		}
		String path = intent.getStringExtra("RomPath");
		if (path == null) {
			return false;
		}
		// The fragment refreshes the matching row and returns it, or null when no visible row has
		// this path.
		RomInfo.Item item = mRomList.updateItemFromPath(path);
		if (item == null) {
			if (mLastRomItem.file.getRawPath().equals(path)) {
				item = mLastRomItem;
			} else {
				return false;
			}

		}
		// Refreshes the cached auto-save thumbnail for the ROM before the list is redrawn.
		updateAutoSaveStateBitmap(item.file, item.romType);
		mRomList.notifyDataSetChanged();
		// A download that ends with RESULT_OK continues into the game, so mBusy stays set; other
		// download results return false and let onActivityResult clear it.
		if (requestCode == DbxConnect.REQ_CODE_DBXSYNC_DL) {
			if (resultCode != RESULT_OK) {
				return false;
			}
			startGameActivity(item.file, item.romType);
		}
		return true;
	}

	/**
	 * Handles a folder picked in the system tree picker: a data folder grant re-applies the view,
	 * a ROM folder grant becomes the persisted root and starts a scan. Cancelled or empty results
	 * change nothing.
	 */
	private void onDocumentTreeResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode != RESULT_OK) {
			return;
		}
		if (intent.getData() == null) {
			return;
		}
		Uri uri = intent.getData();
		if (requestCode == REQ_CODE_DOCTREE_DATA) {
			DirGrantMan.takeDataDirPermission(this, uri);
			switchListView();
		} else if (requestCode == REQ_CODE_DOCTREE_ROM) {
			DirGrantMan.takePersistableUriPermission(this, uri);
			mRomRootDir = FileEx.fromUri(this, uri);
			startRomScanDialog();
		}
		// Re-runs onPrepareOptionsMenu, whose import item depends on the data folder grant.
		invalidateOptionsMenu();
	}

	/**
	 * Runs RomStateUtil.postClose on a worker thread after the game returns, then on completion
	 * refreshes the last ROM's thumbnail, item data and drawer header. Any exception in that
	 * refresh falls back to a full reload from the top.
	 */
	private void onEmuActivityFinish(final int resultCode, final Intent intent) {
		final RomListActivity context = this;
		mAsyncTask = new ProgressAsyncTask(this, new AsyncTask.Callback() {

			@Override
			public Object onTask() {
				RomStateUtil.postClose(context, mLastRomItem.file, mLastRomItem.romType);
				return null;
			}

			@Override
			public void onFinish(Object result) {
				try {
					updateAutoSaveStateBitmap(mLastRomItem.file, mLastRomItem.romType);
					mLastRomItem.update(context);
					updateNavigationHeaderView();
					if (resultCode == RESULT_OK) {
						// Only a game that ended with RESULT_OK re-sorts, and only under
						// last-played sorting, where the just-played ROM changes place.
						if (mSortType == RomInfo.SORT_TYPE_LASTPLAYED) {
							sortRomList(null);
						}
					}
					mRomList.notifyDataSetChanged();
				} catch (Exception e) {
					updateRomList(0);
				}
				mAsyncTask = null;
			}
		});
		mAsyncTask.start();
	}

	private void onImportActivityResult(int resultCode, Intent intent) {
	}

	private void onRomListScan() {
		startRomScanDialog();
	}

	/**
	 * Choosing the current sort again flips the direction; choosing another resets it to
	 * ascending. For example, with name sorting selected, tapping name again sets mSortReverse to
	 * true, and tapping another type sets it back to false.
	 */
	private void onSortType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_romlist_sort_type);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setSingleChoiceItems(R.array.title_array_sort_type, mSortType,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// -1 means no valid row was chosen, so nothing changes.
						if (which == -1) {
							return;
						}
						if (mSortType == which) {
							mSortReverse = !mSortReverse;
						} else {
							mSortReverse = false;
						}
						mSortType = which;
						savePreferences();
						// The first visible ROM is remembered so sortRomList can scroll it back
						// into view after reordering.
						RomInfo.Item topItem = mRomList.getFirstVisibleItem();
						sortRomList(topItem);
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private void onViewType() {
		// The orientation is captured when the dialog opens, so the choice is stored for that
		// orientation even if the device rotates meanwhile.
		final boolean isLandscape = isLandscape();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_romlist_view_type);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setSingleChoiceItems(R.array.title_array_view_type,
				isLandscape ? mViewTypeLand : mViewTypePort, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == -1) {
							return;
						}
						if (isLandscape) {
							mViewTypeLand = which;
						} else {
							mViewTypePort = which;
						}
						savePreferences();
						switchListView();
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Data access needs both the storage check and a granted data folder.
	 */
	private boolean permittedDataAccess() {
		return checkStoragePermission() && DirGrantMan.isGrantedAccessDataDir(this);
	}

	/**
	 * Renames the ROM and every related data file in two passes over parallel lists, where index i
	 * of the new list is the renamed form of index i of the old list. The first pass returns false
	 * if any target that differs from its source already exists, before anything is renamed; the
	 * second pass renames only files that exist and whose name changes. The ROM itself is appended
	 * last, so it is renamed after its data files.
	 */
	private boolean renameRomFile(RomInfo.Item item, String newRomName) {
		// Kept because item.update refreshes the item, and the stored history and favourite
		// entries must move from this old path to the new one.
		String oldRawPath = item.file.getRawPath();
		// The new name is resolved in the same parent folder as the current ROM.
		FileEx newRomFile = FileEx.fromUriWithChildPath(this, item.file.getParentUri(), newRomName);

		ArrayList<FileEx> oldList = FileNameMan.createSaveFileList(this, item.file, item.romType);
		ArrayList<FileEx> newList = FileNameMan.createSaveFileList(this, newRomFile, item.romType);
		oldList.add(item.file);
		newList.add(newRomFile);

		for (int i = 0; i < oldList.size(); i++) {
			FileEx oldFile = oldList.get(i);
			FileEx newFile = newList.get(i);
			if (!newFile.equals(oldFile) && newFile.exists()) {
				return false;
			}
		}
		for (int i = 0; i < oldList.size(); i++) {
			FileEx oldFile = oldList.get(i);
			FileEx newFile = newList.get(i);
			if (!newFile.equals(oldFile) && oldFile.exists() && !oldFile.renameTo(newFile.getName())) {
				return false;
			}
		}
		FileEx oldPath = FileEx.fromPath(this, oldRawPath);
		item.update(this);
		// Moves the stored entries for this ROM from the old path to the renamed file, then
		// rebuilds the index and re-sorts with the item kept in view.
		RomListPreferences.replacePath(this, item.romType, oldPath, item.file);
		mRomList.buildSectionIndex();
		sortRomList(item);
		return true;
	}

	/**
	 * When DbxConnect starts its sync screen, the launch resumes in onActivityResult under
	 * REQ_CODE_DBXSYNC_DL; when it does not, the game starts at once.
	 */
	private void requestDownloadFromDbx(FileEx file, int romType) {
		if (DbxConnect.startDlUlActivity(this, file.getRawPath(), romType,
				DbxConnect.REQ_CODE_DBXSYNC_DL, false)) {
		} else {
			startGameActivity(file, romType);
		}
	}

	private void requestNotificationPermission() {
		requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_PERMISSION_NOTIFICATION);
	}

	private void requestStoragePermission() {
		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSION_STORAGE);
	}

	/**
	 * Writes every setting in one commit, which blocks until stored. The last ROM is written only
	 * when one exists, so an earlier stored path is left in place otherwise.
	 */
	private void savePreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PREF_VIEWTYPE_LANDSCAPE, mViewTypeLand);
		editor.putInt(PREF_VIEWTYPE_PORTRAIT, mViewTypePort);
		editor.putInt(PREF_SORTTYPE, mSortType);
		editor.putBoolean(PREF_SORTREVERSE, mSortReverse);
		editor.putString(PREF_ROMROOTDIR, mRomRootDir.getRawPath());
		editor.putInt(PREF_VIEW_CONTENTTYPE, mContentType);
		if (mLastRomItem != null) {
			editor.putString(PREF_LASTROM, mLastRomItem.file.getRawPath());
		}
		editor.putInt(PREF_LASTPOSITION, mLastPosition);
		editor.commit();
	}

	/**
	 * Static so other screens can request a one-time reload of this list.
	 */
	public static void setReloadView(Context context, boolean reload) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_RELOADVIEW, reload);
		editor.commit();
	}

	/**
	 * Static so other screens can request a one-time rescan on the next onResume.
	 */
	public static void setRescan(Context context, boolean rescan) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_RESCAN, rescan);
		editor.commit();
	}

	private void showDataDirDocumentTree() {
		DirGrantMan.showDataDirDocumentTree(this, EnvironmentMan.getAppName(this), REQ_CODE_DOCTREE_DATA);
	}

	/**
	 * Offers one data category to delete, with OK disabled until a row is picked. Positions follow
	 * R.array.title_array_del_data: 0 auto-save state, 1 state slots, 2 save and RTC files, 3
	 * cheat file, 4 all of them; any other position deletes nothing.
	 */
	private void showDeleteDataFileDialog(final RomInfo.Item item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.name);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				switch (checked) {
					case 0:
						deleteAutoSaveState(item);
						break;
					case 1:
						deleteSaveState(item);
						break;
					case 2:
						deleteSaveFile(item);
						break;
					case 3:
						deleteCheatFile(item);
						break;
					case 4:
						deleteAllDataFile(item);
						break;
				}
			}
		});
		builder.setSingleChoiceItems(R.array.title_array_del_data, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(which != -1);
					}
				});
		// The button only exists once the dialog is shown, so it is disabled on the returned
		// dialog.
		builder.show().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Positions follow R.array.title_array_del_rom: 0 hides the ROM, 1 deletes the file, 2 deletes
	 * the file and all its data. OK stays disabled until a row is picked.
	 */
	private void showDeleteRomFileDialog(final RomInfo.Item item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.name);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				switch (checked) {
					case 0:
						hideRomFile(item);
						break;
					case 1:
						deleteRomFile(item);
						break;
					case 2:
						deleteRomFileAndAllDataFile(item);
						break;
				}
			}
		});
		builder.setSingleChoiceItems(R.array.title_array_del_rom, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(which != -1);
					}
				});
		builder.show().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	private void showEmptyDialog() {
		// A finishing screen shows no dialog.
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(EnvironmentMan.getAppName(this));
		builder.setMessage(R.string.msg_romlist_not_found);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNegativeButton(R.string.menu_help, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The empty-list message is dismissed before the help text opens, so only one
				// dialog is on screen.
				showHelpDialog();
			}
		});
		builder.show();
	}

	private void showHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(mFormatter.getHelpText(this));
		builder.setTitle(R.string.menu_help);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}

	/**
	 * Non-cancellable confirmation; Next opens ImportActivity, whose result comes back under
	 * REQ_CODE_IMPORTFILE.
	 */
	private void showImportActivity() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.msg_romlist_import);
		builder.setTitle(R.string.menu_romlist_import);
		builder.setNegativeButton(com.dormevex.common.R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(RomListActivity.this, ImportActivity.class);
				startActivityForResult2(intent, REQ_CODE_IMPORTFILE);
			}
		});
		builder.show();
	}

	private void showInformationDialog(final RomInfo.Item item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_romlist_rom_info));
		builder.setNegativeButton(R.string.button_ok, null);
		String text = mFormatter.getInformationText(this, item);
		builder.setMessage(text);
		builder.show();
	}

	/**
	 * Warns only when storage is legacy, access is reported as granted and a temp file in the
	 * cache still cannot be created and opened; each passing check returns silently.
	 */
	private void showLegacyStorageMessage() {
		if (!DirGrantMan.isExternalStorageLegacy()) {
			return;
		}
		if (!checkStoragePermission()) {
			return;
		}
		if (canReadTempFile()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_update_from_legacy);
		builder.setMessage(R.string.msg_legacy_storage);
		builder.setNegativeButton(R.string.button_ok, null);
		builder.show();
	}

	private void showPreferencesActivity() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Edits only the base name and keeps the extension. With nameExt "Game.v2.gba", lastIndexOf
	 * finds the last dot, ext becomes ".gba", and typing "New" renames to "New.gba"; without a dot
	 * ext is "".
	 */
	private void showRenameDialog(final RomInfo.Item item) {
		int extpos = item.nameExt.lastIndexOf(".");
		final String dir = item.dir;
		final String ext = (extpos == -1) ? "" : item.nameExt.substring(extpos);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.menu_romlistctx_rename));
		final EditText editText = new EditText(this);
		editText.setText(item.name);
		editText.setSingleLine();
		builder.setView(editText);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, null);
		final AlertDialog dlg = builder.show();
		// The OK listener is set on the shown button, which replaces the dialog's automatic
		// dismiss, so the dialog stays open after an empty name, a bad character or a failed
		// rename.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editText.getText().toString();
				// An empty name is ignored without a message.
				if (name.length() == 0) {
					return;
				}
				// A dot is rejected with the path separators and reserved characters, so the
				// extension cannot be altered through the name.
				char[] charlist = new char[]{'.', '*', '/', '\\', '"', ':', '?', '<', '>', '|'};
				for (int i = 0; i < charlist.length; i++) {
					if (name.contains("" + charlist[i])) {
						Toast.makeText(RomListActivity.this,
								R.string.msg_romlist_error_invalidchar, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (renameRomFile(item, name + ext)) {
					dlg.dismiss();
				} else {
					Toast.makeText(RomListActivity.this,
							R.string.msg_romlist_error_rename, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Each missing requirement opens the step that grants it and returns; the user must pick the
	 * folder again afterwards. Only legacy storage uses the in-app directory chooser; otherwise
	 * the system tree picker opens at the current root.
	 */
	private void showRomDirDialog() {
		if (!checkStoragePermission()) {
			requestStoragePermission();
			return;
		}
		if (!DirGrantMan.isGrantedAccessDataDir(this)) {
			showDataDirDocumentTree();
			return;
		}
		if (!DirGrantMan.isExternalStorageLegacy()) {
			showRomDirDocumentTree();
			return;
		}
		DirSelectDialog dlg = new DirSelectDialog(this);
		dlg.show(R.string.menu_romlist_romdir, mRomRootDir.getRawPath(),
				new DirSelectDialog.OnSelectDirListener() {
					@Override
					public void onSelectDir(String path) {
						// The chosen path becomes the root and is saved before the scan starts.
						mRomRootDir = FileEx.fromPath(RomListActivity.this, path);
						savePreferences();
						startRomScanDialog();
					}
				});
	}

	/**
	 * The tree picker opens at the current root's URI; the result arrives as REQ_CODE_DOCTREE_ROM.
	 */
	private void showRomDirDocumentTree() {
		DirGrantMan.showOpenRomDirDocumentTree(this, EnvironmentMan.getAppName(this),
				mRomRootDir.getUri(), REQ_CODE_DOCTREE_ROM);
	}

	private void showThemeDialog() {
		ThemeMan theme = new ThemeMan();
		theme.showThemeDialog(this, R.string.menu_romlist_theme, new ThemeMan.OnThemeChangeListener() {
			@Override
			public void onThemeChange() {
				// A theme change restarts this screen, since the new theme only applies to a
				// freshly created activity.
				finish();
				startActivity(new Intent(RomListActivity.this, RomListActivity.class));
			}
		});
	}

	/**
	 * Sorts by the current type and direction, redraws, then scrolls to topItem's new index, or to
	 * 0 when topItem is null or no longer found.
	 */
	private void sortRomList(RomInfo.Item topItem) {
		mRomList.sortItems(mSortType, mSortReverse);
		mRomList.notifyDataSetChanged();
		int index = -1;
		if (topItem != null) {
			index = mRomList.findItem(topItem);
		}
		mRomList.setSelection(index != -1 ? index : 0);
	}

	private void startGame(int position, boolean autoLoad) {
		// Resolves the row at this list position and starts it through the item overload.
		RomInfo.Item item = mRomList.getItem(position);
		startGame(item, autoLoad);
	}

	/**
	 * Checks in order: finishing screen, engine already open, launch in progress, missing file,
	 * storage, data folder, license, ad consent. Each failing check returns; the ad consent path
	 * calls startGame again on dismissal, which repeats every check from the top.
	 */
	private void startGame(final RomInfo.Item item, final boolean autoLoad) {
		if (isFinishing()) {
			return;
		}
		if (EmuEngine.isOpened()) {
			return;
		}
		if (mBusy) {
			return;
		}
		if (!item.file.exists()) {
			Toast.makeText(this, R.string.msg_game_error_open_file, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!checkStoragePermission()) {
			requestStoragePermission();
			return;
		}
		if (!DirGrantMan.isGrantedAccessDataDir(this)) {
			showDataDirDocumentTree();
			return;
		}
		if (LicenseMan.isCheckLicenseEnabled(this)) {
			new LicenseMan.Listener() {
				@Override
				public void onLicenseChecked(boolean accepted) {
					if (!accepted) {
						return;
					}
					startGame(item, autoLoad);
				}
			};
			return;
		}
		if (AdUtils.isAdConsentRequired()) {
			AdUtils.showAdConsentForm(this, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface iface) {
					startGame(item, autoLoad);
				}
			});
			return;
		}
		// Folders are created before importing a save file into them.
		FileNameMan.makeDirs(this);
		FileNameMan.importSaveFile(this, item.file, item.romType);

		// The chosen ROM is stored and saved before launching so the drawer header and the
		// post-game refresh find it.
		mLastRomItem = item;
		savePreferences();
		AddHistory(item);
		// From here further taps are ignored until mBusy is cleared in onActivityResult.
		mBusy = true;
		mAutoLoadState = autoLoad;
		// A missing notification permission pauses the launch; onRequestPermissionsResult resumes
		// it with mLastRomItem whatever the user answered.
		if (!checkNotificationPermission()) {
			requestNotificationPermission();
			return;
		}
		requestDownloadFromDbx(item.file, item.romType);
	}

	/**
	 * preOpen runs off the UI thread. The list activity finishes once it has started GameActivity,
	 * since finishing earlier would cancel the task in onDestroy.
	 */
	private void startGameActivity(final FileEx file, final int type) {
		final RomListActivity context = this;
		mAsyncTask = new ProgressAsyncTask(this, new AsyncTask.Callback() {

			@Override
			public Object onTask() {
				RomStateUtil.preOpen(context, file, type);
				return null;
			}

			@Override
			public void onFinish(Object result) {
				Intent intent = new Intent(context, GameActivity.class);
				intent.putExtra("Path", file.getRawPath());
				intent.putExtra("Type", type);
				// The auto-load choice read here is the one startGame stored, even if the launch
				// was delayed.
				intent.putExtra("AutoLoad", mAutoLoadState);
				startActivityForResult(intent, REQ_CODE_EMUACTIVITY);
				mAsyncTask = null;
				// mAsyncTask is cleared before finish so onDestroy has no finished task to cancel.
				finish();
			}
		});
		mAsyncTask.start();
	}

	/**
	 * mRomList is null until initRomList runs, and this can be called from permission and result
	 * callbacks.
	 */
	private void switchListView() {
		if (mRomList != null) {
			mRomList.setViewType(isLandscape() ? mViewTypeLand : mViewTypePort, permittedDataAccess());
		}
	}

	/**
	 * Refreshes the list's cached copy of the ROM's auto-save thumbnail.
	 */
	private void updateAutoSaveStateBitmap(FileEx file, int type) {
		FileEx bitmapFile = FileNameMan.getAutoSaveBitmapFile(this, file, type);
		mRomList.updateCachedBitmap(bitmapFile);
	}

	/**
	 * Rebuilds the drawer header from the last ROM's auto-save thumbnail. The old header is
	 * removed first so repeated calls do not stack headers; no header is added without a last ROM
	 * or a loadable, square-croppable bitmap.
	 */
	private void updateNavigationHeaderView() {
		View curHeaderView = mNavView.getHeaderView(0);
		if (curHeaderView != null) {
			mNavView.removeHeaderView(curHeaderView);
		}
		if (mLastRomItem == null) {
			return;
		}
		Bitmap bitmap = BitmapUtils.loadBitmap(this,
				FileNameMan.getAutoSaveBitmapFile(this, mLastRomItem.file, mLastRomItem.romType), null);
		if (bitmap == null) {
			return;
		}
		bitmap = BitmapUtils.getSquareBitmap(bitmap);
		if (bitmap == null) {
			return;
		}
		LayoutInflater inflater = getLayoutInflater();
		View headerView = inflater.inflate(R.layout.romlist_nav_header, null);
		ImageView imageView = (ImageView) headerView.findViewById(R.id.romlist_nav_header_image);
		imageView.setImageBitmap(bitmap);
		TextView textView = (TextView) headerView.findViewById(R.id.romlist_nav_heaer_text_name);
		textView.setText(mLastRomItem.name);
		FloatingActionButton fab = (FloatingActionButton) headerView
				.findViewById(R.id.romlist_nav_header_button);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the last ROM with the user's auto-load setting and closes the drawer.
				if (mLastRomItem != null) {
					startGame(mLastRomItem, PreferencesMan.getAutoLoadState(RomListActivity.this));
					mDrawer.closeDrawer(Gravity.START);
				}
			}
		});
		mNavView.addHeaderView(headerView);
	}

	/**
	 * Cancels and waits for any running task before reloading, since the new task replaces
	 * mAsyncTask. Content loading and sorting run on the worker; the view update and scroll run in
	 * onFinish.
	 */
	private void updateRomList(final int selection) {
		cancelAsyncTask();
		mRomList.releaseAdapter();
		updateTitle();

		mAsyncTask = new ProgressAsyncTask(this, new AsyncTask.Callback() {

			@Override
			public Object onTask() {
				mRomList.loadContentList(mContentType);
				mRomList.sortItems(mSortType, mSortReverse);
				return null;
			}

			@Override
			public void onFinish(Object result) {
				// updateView gets -1 while the requested position is applied separately right
				// after.
				mRomList.updateView(-1);
				mRomList.setSelection(selection);
				mAsyncTask = null;
			}
		});
		mAsyncTask.start();
	}

	/**
	 * Takes the title from the drawer item matching the content type; an unknown type leaves the
	 * title as it is.
	 */
	private void updateTitle() {
		Menu menu = mNavView.getMenu();
		int id = -1;
		switch (mContentType) {
			case RomListFragment.CONTENT_TYPE_ALL:
				id = R.id.menu_romlist_type_all;
				break;
			case RomListFragment.CONTENT_TYPE_NES:
				id = R.id.menu_romlist_type_nes;
				break;
			case RomListFragment.CONTENT_TYPE_SFC:
				id = R.id.menu_romlist_type_sfc;
				break;
			case RomListFragment.CONTENT_TYPE_GBC:
				id = R.id.menu_romlist_type_gbc;
				break;
			case RomListFragment.CONTENT_TYPE_GBA:
				id = R.id.menu_romlist_type_gba;
				break;
			case RomListFragment.CONTENT_TYPE_FAVORITES:
				id = R.id.menu_romlist_type_favorites;
				break;
			case RomListFragment.CONTENT_TYPE_HISTORY:
				id = R.id.menu_romlist_type_history;
				break;
			default:
				return;
		}
		MenuItem item = menu.findItem(id);
		setTitle(item.getTitle());
	}

	/**
	 * join waits for the worker to stop, so a following reload or teardown does not overlap it.
	 * The field itself is not cleared here.
	 */
	void cancelAsyncTask() {
		if (mAsyncTask != null) {
			mAsyncTask.cancel();
			mAsyncTask.join();
		}
	}

	/**
	 * Reports storage access as granted on each call; LoadGameWhenPermitted polls this before
	 * calling loadGame.
	 */
	public boolean checkStoragePermission() {
		return true;
	}

	/**
	 * Builds the drawer toggle, tints the menu icons, and trims the per-system filters to what the
	 * engine supports. menuResList and EmuEngine.ROM_TYPES are read in parallel by index, so their
	 * order must match: with more than one supported type, a bit of ROM_TYPES[1] missing from the
	 * mask removes the SFC entry.
	 */
	public void initNavigationDrawer() {
		mDrawer = (DrawerLayout) findViewById(R.id.romlist_drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, mToolBar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawer.addDrawerListener(toggle);
		toggle.syncState();

		mNavView = (NavigationView) findViewById(R.id.romlist_nav_view);
		mNavView.setNavigationItemSelectedListener(this);
		updateNavViewContentType();

		Menu menu = mNavView.getMenu();
		int black = Color.BLACK;
		menu.findItem(R.id.menu_romlist_type_all).getIcon().setColorFilter(black, PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.menu_romlist_type_favorites).getIcon()
				.setColorFilter(black, PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.menu_romlist_type_history).getIcon()
				.setColorFilter(black, PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.menu_romlist_type_nes).getIcon()
				.setColorFilter(getColor(R.color.nes_normal), PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.menu_romlist_type_sfc).getIcon()
				.setColorFilter(getColor(R.color.sfc_normal), PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.menu_romlist_type_gbc).getIcon()
				.setColorFilter(getColor(R.color.gbc_normal), PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.menu_romlist_type_gba).getIcon()
				.setColorFilter(getColor(R.color.gba_normal), PorterDuff.Mode.SRC_IN);

		int[] menuResList = new int[]{
				R.id.menu_romlist_type_nes,
				R.id.menu_romlist_type_sfc,
				R.id.menu_romlist_type_gbc,
				R.id.menu_romlist_type_gba,
		};
		int supportedCount = EmuEngine.getSupportedRomTypeCount();
		// With a single supported type, all four per-system filters are removed and only the
		// general entries remain.
		if (supportedCount == 1) {
			for (int res : menuResList) {
				menu.removeItem(res);
			}
		} else {
			int supportedTypes = EmuEngine.getSupportedRomType();
			int[] romTypeList = EmuEngine.ROM_TYPES;
			for (int i = 0; i < romTypeList.length; i++) {
				if ((romTypeList[i] & supportedTypes) == 0) {
					menu.removeItem(menuResList[i]);
				}
			}
		}
		PurchaseMan.preparePurchaseMenu(this, menu);
		updateNavigationHeaderView();
	}

	/**
	 * Adds a full-screen black view on top of the content, hiding the list while the automatic
	 * launch is pending.
	 */
	public void loadBlackScreen() {
		View view = new View(this);
		view.setBackgroundColor(Color.BLACK);
		addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Launches the fixed rom.gba from the app's files directory with auto-load on, going through
	 * every startGame check.
	 */
	public void loadGame() {
		File rom = new File(getFilesDir(), "rom.gba");
		RomInfo.Item item = RomInfo.createRomInfoItem(this, rom.getAbsolutePath());
		startGame(item, true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case REQ_CODE_IMPORTFILE:
				onImportActivityResult(resultCode, intent);
				break;
			case REQ_CODE_EMUACTIVITY:
				// Cleared before the post-game refresh so the list accepts a new launch.
				mBusy = false;
				onEmuActivityFinish(resultCode, intent);
				break;
			case DbxConnect.REQ_CODE_DBXSYNC_SYNC:
			case DbxConnect.REQ_CODE_DBXSYNC_DL:
				// mBusy is cleared only when the sync result does not go on to start the game.
				if (!onDbxSyncResult(requestCode, resultCode, intent)) {
					mBusy = false;
				}
				break;
			case REQ_CODE_DOCTREE_DATA:
			case REQ_CODE_DOCTREE_ROM:
				onDocumentTreeResult(requestCode, resultCode, intent);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		if (mDrawer.isDrawerOpen(Gravity.START)) {
			mDrawer.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switchListView();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
				.getMenuInfo();
		// The long-pressed row comes from the adapter menu info attached to the context menu.
		RomInfo.Item item = mRomList.getItem(info.position);
		int itemId = menuItem.getItemId();
		if (itemId == R.id.menu_romlistctx_start_new) {
			startGame(info.position, false);
		} else if (itemId == R.id.menu_romlistctx_show_info) {
			showInformationDialog(item);
		} else if (itemId == R.id.menu_romlistctx_rename) {
			showRenameDialog(item);
		} else if (itemId == R.id.menu_romlistctx_del_data) {
			showDeleteDataFileDialog(item);
		} else if (itemId == R.id.menu_romlistctx_del_rom) {
			showDeleteRomFileDialog(item);
		} else if (itemId == R.id.menu_romlistctx_manage_dropbox) {
			DbxConnect.showManageDropboxDialog(this, item.file.getRawPath(), item.romType,
					item.name);
		} else if (itemId == R.id.menu_romlistctx_favorites) {
			AddorRemoveFavorites(item);
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Runs setup in a fixed order: base setup, services, an early finish when the engine is
	 * already open, preferences, drawer, list, then the black cover and the delayed automatic
	 * launch. After the early finish most fields stay null, which is why onDestroy checks
	 * mRomList.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		i.onCreate(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_romlist);
		setToolBar(R.id.toolbar);

		AdUtils.init(this);
		LicenseMan.init(this);
		NotifyService.deleteNotification(this);

		if (EmuEngine.isOpened()) {
			finish();
			return;
		}
		UpdateActivity.updatePrefsFromJohn(this);
		initApplication();
		// A recreated screen keeps the in-progress launch flag.
		if (savedInstanceState != null) {
			mBusy = savedInstanceState.getBoolean("Busy");
		}
		loadPreferences();
		initNavigationDrawer();
		initRomList();

		if (!checkStoragePermission()) {
			requestStoragePermission();
		}
		showLegacyStorageMessage();
		loadBlackScreen();
		(new Handler()).postDelayed(new LoadGameWhenPermitted(this), 500);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu while a game is open.
		if (EmuEngine.isOpened()) {
			return;
		}

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.romlist_ctx, menu);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		RomInfo.Item item = mRomList.getItem(info.position);
		// The favourites item is labelled add or remove according to the ROM's current state.
		boolean isFavorites = RomListPreferences.isFavorites(this, item.file);
		menu.findItem(R.id.menu_romlistctx_favorites)
				.setTitle(isFavorites ? R.string.menu_romlistctx_remove_favorites
						: R.string.menu_romlistctx_add_favorites);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.romlist, menu);
		// The search item is wired up each time the options menu is created.
		initSearchView(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// The task is cancelled before the fragment is torn down so the worker does not touch a
		// released list.
		cancelAsyncTask();
		if (mRomList != null) {
			mRomList.uninit();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// A tap uses the auto-load setting; the context menu's start option starts without
		// auto-load.
		startGame(position, PreferencesMan.getAutoLoadState(this));
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Drawer choices share the options menu dispatch after the drawer closes.
		mDrawer.closeDrawer(Gravity.START);
		onOptionsItemSelected(item);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_romlist_scan) {
			// Actions that replace or reorder the list close search first so its filter and saved
			// position are dropped.
			collapseSearchMode();
			onRomListScan();
		} else if (itemId == R.id.menu_romlist_preferences) {
			showPreferencesActivity();
		} else if (itemId == R.id.menu_romlist_help) {
			showHelpDialog();
		} else if (itemId == R.id.menu_romlist_romdir) {
			collapseSearchMode();
			showRomDirDialog();
		} else if (itemId == R.id.menu_romlist_import) {
			collapseSearchMode();
			showImportActivity();
		} else if (itemId == R.id.menu_romlist_view_type) {
			onViewType();
		} else if (itemId == R.id.menu_romlist_sort_type) {
			collapseSearchMode();
			onSortType();
		} else if (itemId == R.id.menu_romlist_dbxsync) {
			DbxConnect.showPreferences(this, DbxConnect.REQ_CODE_DBXSYNC_PREF);
		} else if (itemId == R.id.menu_romlist_type_all) {
			onContentType(RomListFragment.CONTENT_TYPE_ALL);
		} else if (itemId == R.id.menu_romlist_type_favorites) {
			onContentType(RomListFragment.CONTENT_TYPE_FAVORITES);
		} else if (itemId == R.id.menu_romlist_type_history) {
			onContentType(RomListFragment.CONTENT_TYPE_HISTORY);
		} else if (itemId == R.id.menu_romlist_type_nes) {
			onContentType(RomListFragment.CONTENT_TYPE_NES);
		} else if (itemId == R.id.menu_romlist_type_sfc) {
			onContentType(RomListFragment.CONTENT_TYPE_SFC);
		} else if (itemId == R.id.menu_romlist_type_gbc) {
			onContentType(RomListFragment.CONTENT_TYPE_GBC);
		} else if (itemId == R.id.menu_romlist_type_gba) {
			onContentType(RomListFragment.CONTENT_TYPE_GBA);
		} else if (itemId == R.id.menu_romlist_about) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent, null);
		} else if (itemId == R.id.menu_romlist_theme) {
			showThemeDialog();
		} else if (itemId == R.id.menu_purchase) {
			PurchaseMan.showPurchaseMessage(this);
		}
		// Reports every item as handled, including unknown ids.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Outside search mode the current position is stored; in search mode mLastPosition keeps
		// the pre-search position.
		if (!mSearchMode) {
			mLastPosition = mRomList.getFirstVisiblePosition();
		}
		savePreferences();
		// A running scan is stopped when the screen pauses.
		if (mRomScanDialog != null) {
			mRomScanDialog.stop();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The sort entry is hidden in every case; import is hidden on legacy storage or without
		// the data folder grant.
		menu.findItem(R.id.menu_romlist_sort_type).setVisible(false);
		if (DirGrantMan.isExternalStorageLegacy() || !DirGrantMan.isGrantedAccessDataDir(this)) {
			menu.findItem(R.id.menu_romlist_import).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		switch (requestCode) {
			case REQ_PERMISSION_STORAGE:
				// A storage answer re-applies the view so data access is evaluated again.
				switchListView();
				break;
			case REQ_PERMISSION_NOTIFICATION:
				// Resumes the launch paused in startGame, granted or not.
				if (mLastRomItem != null) {
					requestDownloadFromDbx(mLastRomItem.file, mLastRomItem.romType);
				}
				break;
		}
	}

	/**
	 * Checks in order, each returning when it acts: a pending update screen, storage, data folder
	 * grant, an empty ROM list, the rescan flag, then the reload flag. Each flag is cleared after
	 * use so it fires only once.
	 */
	@Override
	public void onResume() {
		super.onResume();
		PreferencesMan.setRequestedOrientation(this);
		if (UpdateActivity.isUpdated()) {
			Intent intent = new Intent(this, UpdateActivity.class);
			startActivity(intent, null);
			return;
		}
		if (!checkStoragePermission()) {
			return;
		}
		if (!DirGrantMan.isGrantedAccessDataDir(this)) {
			showDataDirDocumentTree();
			return;
		}
		if (RomListPreferences.isRomListEmpty(this)) {
			startRomScanDialog();
			return;
		}
		if (getRescan(this)) {
			startRomScanDialog();
			setRescan(this, false);
			return;
		}
		if (getReloadView(this)) {
			updateRomList(0);
			setReloadView(this, false);
			return;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "Busy" and read back in onCreate.
		outState.putBoolean("Busy", mBusy);
	}

	/**
	 * Scans the embedded ROM folders plus the root when it is not inside the data folder. A
	 * finished scan releases unneeded URI permissions, resets the filter to all ROMs, reloads from
	 * the top and saves; finished or not, the menu is refreshed and the dialog reference cleared
	 * so a new scan can start.
	 */
	void startRomScanDialog() {
		if (mRomScanDialog != null) {
			return;
		}
		if (!checkStoragePermission()) {
			requestStoragePermission();
			return;
		}
		if (!DirGrantMan.isGrantedAccessDataDir(this)) {
			showDataDirDocumentTree();
			return;
		}
		ArrayList<FileEx> dirList = FileNameMan.getEmbeddedRomDirs(this);
		if (!FileNameMan.isRelativeOfDataDir(this, mRomRootDir)) {
			dirList.add(mRomRootDir);
		}
		mRomScanDialog = RomScanDialog.start(this, dirList.toArray(new FileEx[dirList.size()]),
				new RomScanDialog.OnFinishScanListener() {
					@Override
					public void onFinishScan(boolean finished, int count) {
						if (finished) {
							RomListPreferences.cleanupUriPermission(RomListActivity.this, mRomRootDir);
							mContentType = RomListFragment.CONTENT_TYPE_ALL;
							updateNavViewContentType();
							updateRomList(0);
							savePreferences();
						}
						invalidateOptionsMenu();
						mRomScanDialog = null;
					}
				});
	}

	/**
	 * Marks the drawer item for the current filter; the default branch covers CONTENT_TYPE_ALL and
	 * any unknown value.
	 */
	public void updateNavViewContentType() {
		switch (mContentType) {
			case RomListFragment.CONTENT_TYPE_NES:
				mNavView.setCheckedItem(R.id.menu_romlist_type_nes);
				break;
			case RomListFragment.CONTENT_TYPE_SFC:
				mNavView.setCheckedItem(R.id.menu_romlist_type_sfc);
				break;
			case RomListFragment.CONTENT_TYPE_GBC:
				mNavView.setCheckedItem(R.id.menu_romlist_type_gbc);
				break;
			case RomListFragment.CONTENT_TYPE_GBA:
				mNavView.setCheckedItem(R.id.menu_romlist_type_gba);
				break;
			case RomListFragment.CONTENT_TYPE_FAVORITES:
				mNavView.setCheckedItem(R.id.menu_romlist_type_favorites);
				break;
			case RomListFragment.CONTENT_TYPE_HISTORY:
				mNavView.setCheckedItem(R.id.menu_romlist_type_history);
				break;
			default:
				mNavView.setCheckedItem(R.id.menu_romlist_type_all);
				break;
		}
	}

}
