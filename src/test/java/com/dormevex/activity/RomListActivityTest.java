/*
 * Drives the ROM list end to end through its real views: each test opens the app as the launcher
 * does, works the drawer, toolbar, context menus and dialogs by clicks, then checks the rows
 * shown, the files below the app's files directory and the shared preferences the list writes.
 * start() turns animations off and gives one display frame per clock millisecond, and settle() and
 * idle() run the main looper until a condition holds or ten seconds of wall time pass. ctx(),
 * choose() and rename() chain a long-press, a menu pick and a dialog button. paths() and keys()
 * turn files and preference keys into sorted sets of absolute paths so the two compare directly.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.ui.ThemeMan;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.RomInfo;
import com.dormevex.utils.RomListPreferences;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The ROM list's jobs, run in the RomListActivity the launcher starts. The launcher starts the
 * bundled game 500 ms after onCreate; these tests move the clock only by the display frames the
 * list asks for (see start()), so each handler runs well before that.
 */
@RunWith(RobolectricTestRunner.class)
public class RomListActivityTest {
	@Test
	public void scanAtLaunchAndFromTheMenuSavesGbaFilesAndZips() throws Exception {
		// open() already waits out the scan made at launch, and then the only saved ROM is rom.gba
		// in the files directory, keyed by its absolute path.
		RomListActivity a = open();
		assertEquals(paths(a, "rom.gba"), keys(a, "romlist_gba"));

		// Four candidates go into games: a plain .gba, a zip holding a .gba entry, a text file and
		// a second copy of the bundled game in games/copy; the expected set below keeps only
		// Alpha.gba and Beta.zip.
		rom(a, "games/Alpha.gba");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file(a, "games/Beta.zip")))) {
			zip.putNextEntry(new ZipEntry("Beta.gba"));
			zip.write(romBytes(a));
		}
		new FileOutputStream(file(a, "games/notes.txt")).close();
		rom(a, "games/copy/rom.gba");
		nav(a, R.id.menu_romlist_scan);
		// The progress dialog is taken before settle(), because settle() returns only once no
		// dialog is showing.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		settle(a);

		// Joins the text of every TextView in the dialog window, so the check does not depend on
		// which view holds the message or the count.
		String text = "";
		for (TextView t : find(progress.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
			text += t.getText();
		}
		// The text must begin with the scanning message and contain the found-count message
		// followed by digits and a line break; (?s) lets .* run across lines.
		assertTrue(text, text.startsWith(a.getString(R.string.msg_romlist_scanning))
				&& text.matches("(?s).*" + a.getString(R.string.msg_romlist_found_count) + "\\d+\n.*"));
		assertEquals(paths(a, "rom.gba", "games/Alpha.gba", "games/Beta.zip"), keys(a, "romlist_gba"));
		// Rows show names without their extension, so Beta.zip appears as Beta.
		assertEquals(Arrays.asList("Alpha", "Beta", "rom"), rows(a));
	}

	@Test
	public void romFolderDialogBrowsesAndOkRescansThere() throws Exception {
		RomListActivity a = open();
		rom(a, "games/Alpha.gba");
		nav(a, R.id.menu_romlist_romdir);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView path = dialog.findViewById(R.id.dir_select_dialog_path);
		// The folder dialog opens at the files directory; endsWith allows anything shown before
		// the path.
		assertTrue(path.getText().toString().endsWith(a.getFilesDir().getPath()));

		ListView dirs = dialog.findViewById(R.id.dir_select_dialog_list);
		// Clicking the games entry moves the dialog into that folder; indexOf fails the test if no
		// entry is named exactly games.
		dirs.performItemClick(null, indexOf(dirs, "games"), 0);
		assertTrue(path.getText().toString().endsWith(file(a, "games").getPath()));
		// OK saves the shown folder as RomList_RomRootDir and rescans, so settle() waits for that
		// scan's dialog to close.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(a);

		assertEquals(file(a, "games").getPath(), prefs(a).getString("RomList_RomRootDir", null));
		// After the rescan only ROMs below games are saved; rom.gba in the files directory is no
		// longer listed.
		assertEquals(paths(a, "games/Alpha.gba"), keys(a, "romlist_gba"));
		assertEquals(Arrays.asList("Alpha"), rows(a));
	}

	@Test
	public void drawerCategoriesSearchAndViewTypeChangeTheListAndAreSaved() throws Exception {
		// Favourite and history entries are written before open(), so the list reads them at
		// start: Alpha is a favourite and rom.gba is in the history.
		Application app = RuntimeEnvironment.getApplication();
		File alpha = rom(app, "games/Alpha.gba");
		RomListPreferences.addToFavorites(app, FileEx.fromPath(app, alpha.getPath()), 8);
		RomListPreferences.addToHistory(app, FileEx.fromPath(app, file(app, "rom.gba").getPath()), 8);
		RomListActivity a = open();
		NavigationView drawer = a.findViewById(R.id.romlist_nav_view);
		// findItem must return null for each of the four per-system category items, so the drawer
		// holds none of them.
		for (int type : new int[]{R.id.menu_romlist_type_nes, R.id.menu_romlist_type_sfc, R.id.menu_romlist_type_gbc, R.id.menu_romlist_type_gba}) {
			assertNull(drawer.getMenu().findItem(type));
		}

		// Each pair is a drawer item and the value it must save under RomList_ContentType:
		// favourites -1, history -2, all 0; the default 99 in the check cannot match any of them
		// by chance.
		int[][] categories = {{R.id.menu_romlist_type_favorites, -1}, {R.id.menu_romlist_type_history, -2}, {R.id.menu_romlist_type_all, 0}};
		List<List<String>> shown = new ArrayList<>();
		for (int[] category : categories) {
			nav(a, category[0]);
			settle(a);
			assertEquals(drawer.getMenu().findItem(category[0]).getTitle(), a.getTitle());
			assertEquals(category[1], prefs(a).getInt("RomList_ContentType", 99));
			shown.add(rows(a));
		}
		// Favourites show only Alpha, history only rom, and all shows both.
		assertEquals(Arrays.asList(Arrays.asList("Alpha"), Arrays.asList("rom"), Arrays.asList("Alpha", "rom")), shown);

		// setQuery without submitting is enough, so the list filters as the text changes, and the
		// match ignores case: ALP keeps Alpha; collapsing the search view brings back the full
		// list.
		MenuItem search = toolbarMenu(a).findItem(R.id.menu_romlist_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("ALP", false);
		assertEquals(Arrays.asList("Alpha"), rows(a));
		search.collapseActionView();
		assertEquals(Arrays.asList("Alpha", "rom"), rows(a));

		// The view-type dialog offers four types; choosing index 2 saves 2 under the portrait key
		// and shows the grid view, which visibleList() then reads.
		toolbarMenu(a).performIdentifierAction(R.id.menu_romlist_view_type, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(4, dialog.getListView().getCount());
		dialog.getListView().performItemClick(null, 2, 0);
		assertEquals(2, prefs(a).getInt("RomList_ViewTypePortrait", -1));
		assertTrue(a.findViewById(R.id.romlist_gridview).isShown());
		assertEquals(Arrays.asList("Alpha", "rom"), rows(a));
	}

	@Test
	public void startsTheTappedRomTheNewGameAndTheLastPlayed() throws Exception {
		// The ROM is written before open() so the launch scan finds it.
		rom(RuntimeEnvironment.getApplication(), "games/Alpha.gba");
		RomListActivity a = open();
		String alpha = file(a, "games/Alpha.gba").getPath();
		// Start new from the context menu launches the game with AutoLoad false and finishes the
		// list.
		ctx(a, "Alpha", R.id.menu_romlistctx_start_new);
		assertGameStarted(a, alpha, false);

		// The first list is finishing and its start was consumed, so a fresh list is opened; a
		// plain tap on a row starts the game with AutoLoad true.
		a = open();
		AbsListView list = a.findViewById(R.id.romlist_listview);
		list.performItemClick(null, rows(a).indexOf("Alpha"), 0);
		Intent intent = assertGameStarted(a, alpha, true);
		// The intent is run as the real GameActivity: once more than ten frames have run the
		// engine must hold Alpha's path, and after the game is destroyed that path is a history
		// key.
		ActivityController<? extends Activity> game = SystemDriver.start(intent);
		assertTrue(SystemDriver.idleUntil(() -> EmuEngine.getTotalFrames() > 10, 20000));
		assertEquals(alpha, EmuEngine.getCurROMFullPath());
		game.pause().stop().destroy();
		assertTrue(keys(a, "romlist_history").contains(alpha));

		// With auto load switched off in the settings, the header shows the last played ROM,
		// Alpha, and its button starts it with AutoLoad false.
		prefs(a).edit().putBoolean("pref_key_other_auto_load_state", false).commit();
		a = open();
		NavigationView drawer = a.findViewById(R.id.romlist_nav_view);
		assertEquals("Alpha", ((TextView) drawer.getHeaderView(0).findViewById(R.id.romlist_nav_heaer_text_name)).getText().toString());
		drawer.getHeaderView(0).findViewById(R.id.romlist_nav_header_button).performClick();
		assertGameStarted(a, alpha, false);
	}

	@Test
	public void favoritesAreAddedAndRemovedFromTheContextMenu() throws Exception {
		rom(RuntimeEnvironment.getApplication(), "games/Alpha.gba");
		RomListActivity a = open();
		FileEx alpha = FileEx.fromPath(a, file(a, "games/Alpha.gba").getPath());
		// The first pick of the favourites item adds the ROM.
		ctx(a, "Alpha", R.id.menu_romlistctx_favorites);
		assertTrue(RomListPreferences.isFavorites(a, alpha));

		nav(a, R.id.menu_romlist_type_favorites);
		settle(a);
		assertEquals(Arrays.asList("Alpha"), rows(a));
		// In the favourites view the same item carries the remove title; picking it drops Alpha
		// from the preferences and from the shown rows at once.
		assertEquals(a.getString(R.string.menu_romlistctx_remove_favorites), ctx(a, "Alpha", R.id.menu_romlistctx_favorites));
		assertFalse(RomListPreferences.isFavorites(a, alpha));
		assertEquals(Arrays.asList(), rows(a));
	}

	@Test
	public void informationAndHelpDialogsShowTheirTexts() throws Exception {
		RomListActivity a = open();
		ctx(a, "rom", R.id.menu_romlistctx_show_info);
		String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		File rom = file(a, "rom.gba");
		// Only the prefix is checked: name, full path and type lines in that order, then the start
		// of the size line, whose value format is left open.
		assertTrue(info, info.startsWith("Name: rom.gba\nPath: " + rom.getPath() + "\nType: GBA\nSize: "));

		nav(a, R.id.menu_romlist_help);
		assertEquals(a.getString(R.string.text_help), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void renameMovesTheRomWithItsDataAndKeepsItsFavoriteAndHistoryState() throws Exception {
		rom(RuntimeEnvironment.getApplication(), "games/Alpha.gba");
		RomListActivity a = open();
		// Data files named for Taken exist though no Taken.gba does; renaming Alpha to Taken must
		// fail with the rename error and leave both Alpha.gba and this state file in place.
		File taken = dataFiles(a, "games/Taken.gba").get(6);

		// A dot in the new name is refused with the invalid-character toast.
		rename(a, "Alpha", "Bad.name");
		assertEquals(a.getString(R.string.msg_romlist_error_invalidchar), ShadowToast.getTextOfLatestToast());
		rename(a, "Alpha", "Taken");
		assertEquals(a.getString(R.string.msg_romlist_error_rename), ShadowToast.getTextOfLatestToast());
		assertTrue(file(a, "games/Alpha.gba").exists() && taken.exists());

		List<File> alphaData = dataFiles(a, "games/Alpha.gba");
		// A good rename closes the dialog, renames the ROM, replaces its key in the gba
		// preferences and renames each data file in its own folder by swapping Alpha for Gamma in
		// its name.
		assertFalse(rename(a, "Alpha", "Gamma").isShowing());
		assertEquals(Arrays.asList("Gamma", "rom"), rows(a));
		assertEquals(paths(a, "rom.gba", "games/Gamma.gba"), keys(a, "romlist_gba"));
		for (File f : alphaData) {
			assertFalse(f.getPath(), f.exists());
			assertTrue(new File(f.getParent(), f.getName().replace("Alpha", "Gamma")).exists());
		}
		// Alpha was not a favourite, so Gamma is not one either.
		FileEx gamma = FileEx.fromPath(a, file(a, "games/Gamma.gba").getPath());
		assertFalse(RomListPreferences.isFavorites(a, gamma));
		// never played: the new name is not put into history either
		assertTrue(keys(a, "romlist_history").isEmpty());

		// Now Gamma is a favourite and in the history; renaming it to Delta moves both entries to
		// Delta's path and leaves none under Gamma.
		ctx(a, "Gamma", R.id.menu_romlistctx_favorites);
		RomListPreferences.addToHistory(a, gamma, 8);
		rename(a, "Gamma", "Delta");
		String delta = file(a, "games/Delta.gba").getPath();
		assertTrue(RomListPreferences.isFavorites(a, FileEx.fromPath(a, delta)));
		assertFalse(RomListPreferences.isFavorites(a, gamma));
		assertEquals(Collections.singleton(delta), keys(a, "romlist_history"));
	}

	@Test
	public void deleteDataAndDeleteOrHideRoms() throws Exception {
		for (String name : new String[]{"Alpha", "Beta", "Gamma"}) {
			rom(RuntimeEnvironment.getApplication(), "games/" + name + ".gba");
		}
		RomListActivity a = open();
		// auto state, save states, battery save, cheats: the data files each choice deletes
		List<List<Integer>> kinds = Arrays.asList(Arrays.asList(0, 1), Arrays.asList(5, 6, 7), Arrays.asList(3, 4), Arrays.asList(2));
		// Choices 0 to 3 each delete one kind and choice 4 deletes all; dataFiles() rewrites all
		// eight files before each choice, so every pass starts from a full set, e.g. choice 2 must
		// remove index 3 (battery save) and index 4 (RTC) only.
		for (int choice = 0; choice <= 4; choice++) {
			List<File> files = dataFiles(a, "games/Alpha.gba");
			choose(a, "Alpha", R.id.menu_romlistctx_del_data, choice);
			for (int i = 0; i < files.size(); i++) {
				boolean deleted = choice == 4 || kinds.get(choice).contains(i);
				assertEquals(files.get(i).getName(), !deleted, files.get(i).exists());
			}
		}

		List<File> gammaData = dataFiles(a, "games/Gamma.gba");
		// Delete-ROM choices as the checks below require: 0 removes the row and the saved key but
		// keeps the file, 1 deletes the ROM file, 2 deletes the ROM and all its data files.
		choose(a, "Alpha", R.id.menu_romlistctx_del_rom, 0);
		choose(a, "Beta", R.id.menu_romlistctx_del_rom, 1);
		choose(a, "Gamma", R.id.menu_romlistctx_del_rom, 2);
		assertEquals(Arrays.asList("rom"), rows(a));
		assertEquals(paths(a, "rom.gba"), keys(a, "romlist_gba"));
		assertTrue(file(a, "games/Alpha.gba").exists());
		assertFalse(file(a, "games/Beta.gba").exists() || file(a, "games/Gamma.gba").exists());
		for (File f : gammaData) {
			assertFalse(f.getPath(), f.exists());
		}
	}

	@Test
	public void themeIsSavedAndAppliedToTheRecreatedListAndAbout() throws Exception {
		RomListActivity a = open();
		nav(a, R.id.menu_romlist_theme);
		ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Nine themes, with index 3 checked before any has been saved.
		assertEquals(9, themes.getCount());
		assertEquals(3, themes.getCheckedItemPosition());
		// Picking index 5 saves it as Theme_Index and finishes the list; the list started next
		// must use the new theme.
		themes.performItemClick(null, 5, 0);

		assertEquals(5, prefs(a).getInt("Theme_Index", -1));
		assertTrue(a.isFinishing());
		// The expected colour is colorPrimary read from RedTheme; both the restarted list and the
		// about screen must show it.
		int red = ThemeMan.getThemeColor(a, R.style.RedTheme, R.attr.colorPrimary);
		Activity list = start(shadowOf(a).getNextStartedActivity());
		assertEquals(red, ThemeMan.getThemeColor(list, R.attr.colorPrimary));

		nav((RomListActivity) list, R.id.menu_romlist_about);
		Intent about = shadowOf(list).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		assertEquals(red, ThemeMan.getThemeColor(start(about), R.attr.colorPrimary));
	}

	@Test
	public void legacySettingsAreClearedAndTheUpdateMessageShowsOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Legacy settings: a ROM path under UpdateActivity.PREF_PATH with index 0, a landscape
		// layout file and a gamepad name.
		prefs(app).edit().putString(UpdateActivity.PREF_PATH + 0, "/sdcard/roms").commit();
		app.getSharedPreferences("layout_default_landscape", Context.MODE_PRIVATE).edit().putInt("x", 1).commit();
		app.getSharedPreferences("gamepad_device", Context.MODE_PRIVATE).edit().putString("gamepad_name0", "pad").commit();

		// The list clears all three at start and starts UpdateActivity, whose dialog shows the app
		// name twice.
		RomListActivity a = start();
		assertFalse(prefs(a).contains(UpdateActivity.PREF_PATH + 0));
		assertTrue(a.getSharedPreferences("layout_default_landscape", Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(a.getSharedPreferences("gamepad_device", Context.MODE_PRIVATE).getAll().isEmpty());

		Intent update = shadowOf(a).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
		Activity u = start(update);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String name = a.getString(R.string.app_name);
		assertEquals(a.getString(R.string.msg_update_from_legacy, name, name), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After OK the update screen finishes, and a second start of the list starts nothing, so
		// the message is shown only once.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(u.isFinishing());

		a = open();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	// --- the user's part: menus, rows, dialogs ---

	/** Starts the app as the launcher does and waits for the list (and the scan of an empty one). */
	public static RomListActivity open() throws Exception {
		RomListActivity a = start();
		settle(a);
		return a;
	}

	private static RomListActivity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The notification permission is granted before the app starts, so the app finds it
		// already held.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// animations off (as in the developer options) and a display frame each clock millisecond:
		// the clock, and with it the launcher's 500 ms to the game, moves only by the frames the
		// list's own work asks for
		ValueAnimator.setDurationScale(0);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
		// The launch intent comes from the package manager, so the app's own launcher activity is
		// started and then cast to RomListActivity.
		return (RomListActivity) start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	private static Activity start(Intent intent) throws Exception {
		return SystemDriver.start(intent).get();
	}

	/** Runs what is due on the main looper (the clock moves only by frames) until the list shows and no dialog is up. */
	public static void settle(RomListActivity a) throws InterruptedException {
		// Done when the shown list has an adapter and the latest dialog, if there is one, is no
		// longer showing; the test fails if that takes more than ten seconds.
		assertTrue(idle(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return visibleList(a).getAdapter() != null && (dialog == null || !dialog.isShowing());
		}));
	}

	private static boolean idle(BooleanSupplier done) throws InterruptedException {
		// Each round runs what is due on the main looper, then the real thread sleeps 10 ms;
		// returns true as soon as done holds, false once 10000 ms of wall time have passed.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}

	/**
	 * Performs the drawer item as if tapped, without opening the drawer.
	 */
	public static void nav(RomListActivity a, int id) {
		((NavigationView) a.findViewById(R.id.romlist_nav_view)).getMenu().performIdentifierAction(id, 0);
	}

	private static Menu toolbarMenu(Activity a) {
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	/** Long-presses the row of the named ROM and picks an item of its context menu; returns its title. */
	public static String ctx(RomListActivity a, String name, int itemId) {
		// Pending looper work runs first so rows have views; the child index is the row minus the
		// first visible position, because only visible rows have child views.
		shadowOf(Looper.getMainLooper()).idle();
		AbsListView list = visibleList(a);
		int row = rows(a).indexOf(name);
		assertTrue(list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick());
		// The long-press shows the context menu as an AlertDialog whose list items are MenuItems;
		// the item with the wanted id is clicked, and if none matches an AssertionError names the
		// id.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItemAtPosition(i);
			if (item.getItemId() == itemId) {
				items.performItemClick(null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return item.getTitle().toString();
			}
		}
		throw new AssertionError("no context menu item " + itemId);
	}

	/**
	 * Used for dialogs with a choice list: OK must be disabled until a choice is clicked, then OK
	 * applies it.
	 */
	public static void choose(RomListActivity a, String name, int itemId, int choice) {
		ctx(a, name, itemId);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		dialog.getListView().performItemClick(null, choice, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog rename(RomListActivity a, String name, String newName) {
		ctx(a, name, R.id.menu_romlistctx_rename);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The rename field is the first EditText in the dialog window and must start out holding
		// the current name.
		EditText edit = find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
		assertEquals(name, edit.getText().toString());
		edit.setText(newName);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returned so callers can check whether the dialog is still showing.
		return dialog;
	}

	/**
	 * Depth-first walk that adds v and each descendant of the given type to found, in tree order,
	 * and returns that same list.
	 */
	private static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), type, found);
		}
		return found;
	}

	private static AbsListView visibleList(Activity a) {
		AbsListView grid = a.findViewById(R.id.romlist_gridview);
		// The grid is used when it is visible, else the list view.
		return grid.getVisibility() == View.VISIBLE ? grid : a.findViewById(R.id.romlist_listview);
	}

	/** The names of the rows shown. */
	public static List<String> rows(Activity a) {
		AbsListView list = visibleList(a);
		List<String> names = new ArrayList<>();
		// A list without an adapter yields no rows rather than failing; each item is a
		// RomInfo.Item whose name is the row text.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((RomInfo.Item) list.getAdapter().getItem(i)).name);
		}
		return names;
	}

	private static int indexOf(ListView list, String entry) {
		for (int i = 0; i < list.getCount(); i++) {
			if (entry.equals(list.getItemAtPosition(i))) {
				return i;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	private static Intent assertGameStarted(RomListActivity a, String path, boolean autoLoad) throws InterruptedException {
		// Waits until a started activity is recorded, then takes it and checks target, ROM path,
		// Type 8 and AutoLoad; the default !autoLoad makes a missing extra fail.
		assertTrue(idle(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(path, intent.getStringExtra("Path"));
		assertEquals(8, intent.getIntExtra("Type", 0));
		assertEquals(autoLoad, intent.getBooleanExtra("AutoLoad", !autoLoad));
		assertTrue(a.isFinishing());
		return intent;
	}

	// --- files and preferences ---

	private static android.content.SharedPreferences prefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	private static File file(Context c, String path) {
		File f = new File(c.getFilesDir(), path);
		// Parent folders are made so callers can write f at once; f itself is not created.
		f.getParentFile().mkdirs();
		return f;
	}

	private static byte[] romBytes(Context c) throws Exception {
		try (InputStream in = c.getAssets().open("rom.gba")) {
			return in.readAllBytes();
		}
	}

	/** Puts a copy of the bundled game at path (below the files directory). */
	public static File rom(Context c, String path) throws Exception {
		File f = file(c, path);
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(romBytes(c));
		}
		return f;
	}

	/** Writes the data files of a ROM as the app names them: auto state and its picture, cheats, battery save, RTC, states 0 and 5, picture of 5. */
	private static List<File> dataFiles(Context c, String romPath) throws Exception {
		// Names come from the app's FileNameMan, so the files land where the app looks; the list
		// order is the one the rename and delete tests index by, e.g. index 6 is state 5.
		FileEx rom = FileEx.fromPath(c, file(c, romPath).getPath());
		FileEx[] data = {FileNameMan.getAutoSaveStateFile(c, rom, 8), FileNameMan.getAutoSaveBitmapFile(c, rom, 8),
				FileNameMan.getCheatFilePath(c, rom, 8), FileNameMan.getSaveFilePath(c, rom, 8), FileNameMan.getRtcFilePath(c, rom, 8),
				FileNameMan.getSaveStateFile(c, rom, 8, 0), FileNameMan.getSaveStateFile(c, rom, 8, 5), FileNameMan.getSaveStateBitmapFile(c, rom, 8, 5)};
		List<File> files = new ArrayList<>();
		for (FileEx f : data) {
			File file = new File(f.getPath());
			// createNewFile leaves an existing file alone, so a repeated call recreates only the
			// files that were deleted.
			file.getParentFile().mkdirs();
			file.createNewFile();
			files.add(file);
		}
		return files;
	}

	private static Set<String> paths(Context c, String... files) {
		Set<String> set = new TreeSet<>();
		for (String f : files) {
			// Absolute paths below the files directory in a TreeSet, so equals compares contents
			// with the set from keys() whatever the order.
			set.add(new File(c.getFilesDir(), f).getPath());
		}
		return set;
	}

	private static Set<String> keys(Context c, String prefs) {
		// Copies the key set of the named preference file into a sorted set.
		return new TreeSet<>(c.getSharedPreferences(prefs, Context.MODE_PRIVATE).getAll().keySet());
	}
}
