/*
 * Builds the storage locations the emulator uses from a rom type, a save kind and a rom file: a
 * data directory chosen by storage mode, a per-type subdirectory from getDir and a suffix from
 * getExt, joined in createSaveFile. Most public get...File helpers are thin wrappers over
 * createSaveFile, and the list builders group them so callers can handle a rom's files together.
 * Rom types are bit flags tested against EmuEngine.getSpecFlags(256), which decides which
 * extensions count as roms and which directories makeDirs creates. Temporary, undo and screenshot
 * paths sit outside the data directory, in cache or shared storage.
 */
package com.dormevex.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileNameMan {

    public static final String BASE_PATH = "Dormevex";
    public static final String DIR_NAME_ROM = "game";
    public static final String DIR_NAME_SAVE = "save";
    public static final String DIR_NAME_STATE = "state";
    public static final String DIR_NAME_AUTO_STATE = "autostate";
    public static final String DIR_NAME_CHEAT = "cheat";

    public static final String GB_AUTO_STATE_EXT  = ".jga";

    public static final String NES_AUTO_STATE_EXT = ".jna";
    public static final String NES_STATE_EXT_PREFIX = ".jn";

    public static final String SFC_AUTO_STATE_EXT = ".jfa";
    public static final String SFC_STATE_EXT_PREFIX = ".jf";

    public static final String GB_STATE_EXT_PREFIX = ".jg";

    public static final String AUTO_STATE_BITMAP_EXT = ".jsa";
    public static final String STATE_BITMAP_EXT_PREFIX = ".js";

    public static final String IMPORT_SAVEFILE_EXT_SRM = ".srm";
    public static final String IMPORT_SAVEFILE_EXT_SAV = ".sav";

    /**
     * Save kinds fed to getDir and getExt; the bitmap kinds share a directory with their state
     * kind and RTC shares the save directory, so only the directory-owning kinds need creating.
     */
    public static final int SAVE_TYPE_BASE = 0;
    public static final int SAVE_TYPE_AUTOSTATE = 1;
    public static final int SAVE_TYPE_AUTOSTATE_BITMAP = 2;
    public static final int SAVE_TYPE_STATE = 3;
    public static final int SAVE_TYPE_STATE_BITMAP = 4;
    public static final int SAVE_TYPE_SAVE = 5;
    public static final int SAVE_TYPE_RTC = 6;
    public static final int SAVE_TYPE_CHEAT = 7;
    public static final int SAVE_TYPE_ROM = 8; // without ext

    /**
     * Number of numbered state slots, so slots run from 0 to 9.
     */
    public static final int STATE_MAX = 10;

    private static String getRootPath(Context context){
        return context.getFilesDir().getPath();
    }

    /**
     * In legacy storage mode the data directory is BASE_PATH under the app's internal files
     * directory; otherwise it is the path stored by DirGrantMan, which callers of getDataDirUri
     * treat as possibly null.
     */
    private static String getDataDirPath(Context context){
        String path;
        if(DirGrantMan.isExternalStorageLegacy()) {
            path = getRootPath(context) + "/" + BASE_PATH;
        }else{
            path = DirGrantMan.loadDataDirPath(context);
        }
        return path;
    }

    private static Uri getDataDirUri(Context context){
        String dataDirPath = getDataDirPath(context);
        if(dataDirPath == null) return null;
        return Uri.parse(dataDirPath);
    }

    private static String getRomBaseDirName(int romType) {
        return EmuEngine.getTypeName(romType);
    }

    /**
     * Returns a path relative to the data directory, such as "<typeName>/state"; it is null when
     * the rom type has no name, and also null for a save kind with no case here.
     */
    private static String getDir(int romType, int saveType){
        String baseDirName = getRomBaseDirName(romType);
        if(baseDirName == null){
            return null;
        }
        String dir = null;
        switch(saveType) {
        case SAVE_TYPE_BASE:
            dir = baseDirName;
            break;
        case SAVE_TYPE_AUTOSTATE:
        case SAVE_TYPE_AUTOSTATE_BITMAP:
            dir = baseDirName + "/" + DIR_NAME_AUTO_STATE;
            break;
        case SAVE_TYPE_STATE:
        case SAVE_TYPE_STATE_BITMAP:
            dir = baseDirName + "/" + DIR_NAME_STATE;
            break;
        case SAVE_TYPE_SAVE:
        case SAVE_TYPE_RTC:
            dir = baseDirName + "/" + DIR_NAME_SAVE;
            break;
        case SAVE_TYPE_ROM:
            dir = baseDirName + "/" + DIR_NAME_ROM;
            break;
        case SAVE_TYPE_CHEAT:
            dir = baseDirName + "/" + DIR_NAME_CHEAT;
            break;
        }
        return dir;
    }

    /**
     * Rom types 1, 2, 4 and 8 select their own state suffix, with 4 and 8 sharing one; any other
     * type leaves the state suffix empty. Numbered kinds append the slot digit, so type 1, slot 3
     * gives ".jn3". SAVE_TYPE_ROM and SAVE_TYPE_BASE match no case and get "".
     */
    private static String getExt(int romType, int saveType, int slot){
        String ext = "";
        switch(saveType) {
        case SAVE_TYPE_AUTOSTATE:
            switch (romType) {
            case 1:
                ext = NES_AUTO_STATE_EXT;
                break;
            case 2:
                ext = SFC_AUTO_STATE_EXT;
                break;
            case 4:
            case 8:
                ext = GB_AUTO_STATE_EXT;
                break;
            }
            break;
        case SAVE_TYPE_STATE:
            switch (romType) {
            case 1:
                ext = NES_STATE_EXT_PREFIX + slot;
                break;
            case 2:
                ext = SFC_STATE_EXT_PREFIX + slot;
                break;
            case 4:
            case 8:
                ext = GB_STATE_EXT_PREFIX + slot;
                break;
            }
            break;
        case SAVE_TYPE_AUTOSTATE_BITMAP:
            ext = AUTO_STATE_BITMAP_EXT;
            break;
        case SAVE_TYPE_STATE_BITMAP:
            ext = STATE_BITMAP_EXT_PREFIX + slot;
            break;
        case SAVE_TYPE_SAVE:
            ext = ".sav";
            break;    
        case SAVE_TYPE_RTC:
            ext = ".rtc";
            break;    
        case SAVE_TYPE_CHEAT:
            ext = ".cht";
            break;
        }
        return ext;
    }

    /**
     * The list is empty in legacy storage mode or when no data directory is stored. Otherwise the
     * first entry is the top-level rom directory, followed by "<typeName>/game" for each rom type
     * whose flag bit is set in the spec flags.
     */
    public static final ArrayList<FileEx> getEmbeddedRomDirs(Context context){
        ArrayList<FileEx> list = new ArrayList<>();
        if(DirGrantMan.isExternalStorageLegacy()){
            return list;
        }
        Uri dataDirUri = getDataDirUri(context);
        if(dataDirUri == null){
            return list;
        }
        list.add(FileEx.fromUriWithChildPath(context, dataDirUri, DIR_NAME_ROM));
        int specFlags = EmuEngine.getSpecFlags(256);
        for(int i = 0; i < EmuEngine.ROM_TYPES.length; i ++){
            if((EmuEngine.ROM_TYPES[i] & specFlags) != 0){
                list.add(FileEx.fromUriWithChildPath(context, getDataDirUri(context), getDir(EmuEngine.ROM_TYPES[i], SAVE_TYPE_ROM)));
            }
        }
        return list;
    }

    public static FileEx getEmbeddedRomDir(Context context, int romType){
        Uri dataDirUri = getDataDirUri(context);
        if(dataDirUri == null){
            return null;
        }
        return FileEx.fromUriWithChildPath(context, dataDirUri, getDir(romType, SAVE_TYPE_ROM));
    }

    /**
     * Both paths get a trailing slash so that a sibling such as "/x/ab" is not taken as lying
     * inside "/x/a". The result is true when the rom file lies inside the data directory or is one
     * of its ancestors; legacy mode always answers false.
     */
    public static final boolean isRelativeOfDataDir(Context context, FileEx romFile){
        if(DirGrantMan.isExternalStorageLegacy()) return false;

        String pathTest = romFile.getPath() + "/";
        String pathDataDir = FileEx.fromPath(context, DirGrantMan.loadDataDirPath(context)).getPath() + "/";
        if(pathTest.startsWith(pathDataDir)) {
            return true;
        }
        if(pathDataDir.startsWith(pathTest)){
            return true;
        }
        return false;
    }

    /**
     * Zip archives are accepted regardless of flags; every other extension is accepted only when
     * its rom type's bit is set in the spec flags, and the comparison is case-insensitive through
     * the root locale.
     */
    public static boolean isRomExt(FileEx romFile){
        String ext = romFile.getExt().toLowerCase(Locale.ROOT);
        if(".zip".equals(ext)){
            return true;
        }
        int specFlags = EmuEngine.getSpecFlags(256);
        if((specFlags & 1) != 0) {
            if (".nes".equals(ext)){
                return true;
            }
        }
        if((specFlags & 2) != 0) {
            if (".sfc".equals(ext)){
                return true;
            }
            if (".smc".equals(ext)){
                return true;
            }
        }
        if((specFlags & 4) != 0) {
            if (".gb".equals(ext)){
                return true;
            }
            if (".gbc".equals(ext)){
                return true;
            }
        }
        if((specFlags & 8) != 0) {
            if (".gba".equals(ext)){
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the per-type setup once for each of the four rom type bits present in the spec flags.
     */
    public static void makeDirs(Context context){
        int specFlags = EmuEngine.getSpecFlags(256);
        if((specFlags & 1) != 0) {
            makeDirs(context, 1);
        }
        if((specFlags & 2) != 0) {
            makeDirs(context, 2);
        }
        if((specFlags & 4) != 0) {
            makeDirs(context, 4);
        }
        if((specFlags & 8) != 0) {
            makeDirs(context, 8);
        }
    }

    /**
     * Creates missing directories in order: the data directory itself, then a .nomedia marker, the
     * top-level rom directory, and for this type its base, save, state, cheat, autostate and rom
     * directories. The base directory comes before its children in the array, so each
     * subdirectory's parent exists by the time it is created. Nothing happens when no data
     * directory is stored.
     */
    private static void makeDirs(Context context, int romType){
        Uri dataDirUri = getDataDirUri(context);
        if(dataDirUri == null) return;
        FileEx dataDir =  FileEx.fromUri(context, dataDirUri);
        if(!dataDir.exists()){
            dataDir.createDirectory();
        }
        try {
            FileEx dirNoMedia = FileEx.fromUriWithChildPath(context, dataDir.getUri(), "/.nomedia");
            if (!dirNoMedia.exists()) {
                dirNoMedia.createFile();
            }
        }catch(Exception e){
            // the .nomedia marker is optional
        }
        FileEx dir = FileEx.fromUriWithChildPath(context, dataDir.getUri(), DIR_NAME_ROM);
        if(!dir.exists()){
            dir.createDirectory();
        }
        int[] saveTypes = new int[]{FileNameMan.SAVE_TYPE_BASE, FileNameMan.SAVE_TYPE_SAVE, FileNameMan.SAVE_TYPE_STATE,
            FileNameMan.SAVE_TYPE_CHEAT,FileNameMan.SAVE_TYPE_AUTOSTATE, FileNameMan.SAVE_TYPE_ROM};
        for(int i = 0; i < saveTypes.length; i ++) {
            String dirName = getDir(romType, saveTypes[i]);
            FileEx dirEx = FileEx.fromUriWithChildPath(context, dataDir.getUri(), dirName);
            if(!dirEx.exists()){
                dirEx.createDirectory();
            }
        }
    }

    /**
     * Returns an absolute path string, unlike createSaveFile, which returns a FileEx under the
     * data directory URI.
     */
    public static String getSaveDir(Context context, int romType){
        String dir = getDir(romType, SAVE_TYPE_SAVE);
        return getDataDirPath(context) + "/" + dir;
    }

    /**
     * The relative path is "<dir>/<display name><ext>"; for rom type 2, SAVE_TYPE_STATE and slot 5
     * that is "<typeName>/state/<display name>.jf5". It returns null when no data directory is
     * stored or getDir yields null.
     */
    public static FileEx createSaveFile(Context context, FileEx romFile, int romType, int saveType, int slot){
        Uri uri = getDataDirUri(context);
        if(uri == null) return null;

        String dir = getDir(romType, saveType);
        if(dir == null) return null;

        String path = dir + "/" + romFile.getDisplayName();
        String ext = getExt(romType, saveType, slot);
        path += ext;
        return FileEx.fromUriWithChildPath(context, uri, path);
    }

    /**
     * Prefers external cache storage and falls back to internal cache, since Android returns null
     * from getExternalCacheDir when shared storage is unavailable.
     */
    public static String getTempSaveDir(Context context){
        File file = context.getExternalCacheDir();
        
        if(file == null){
            file = context.getCacheDir();
        }
        return file.getPath();
    }

    public static FileEx getCheatFilePath(Context context, FileEx romFile, int romType){
        return createSaveFile(context, romFile, romType, SAVE_TYPE_CHEAT, 0);
    }

    public static FileEx getSaveFilePath(Context context, FileEx romFile, int romType){
        return createSaveFile(context, romFile, romType, SAVE_TYPE_SAVE, 0);
    }

    public static FileEx getRtcFilePath(Context context, FileEx romFile, int romType){
        return createSaveFile(context, romFile, romType, SAVE_TYPE_RTC, 0);
    }

    public static FileEx getSaveStateFile(Context context, FileEx romFile, int romType, int slot){
        return createSaveFile(context, romFile, romType, SAVE_TYPE_STATE, slot);
    }
    public static FileEx getSaveStateBitmapFile(Context context, FileEx romFile, int romType, int slot){
        return createSaveFile(context, romFile, romType, SAVE_TYPE_STATE_BITMAP, slot);
    }

    public static FileEx getAutoSaveStateFile(Context context, FileEx romFile, int romType){
        return createSaveFile(context, romFile, romType, SAVE_TYPE_AUTOSTATE, 0);
    }

    /**
     * Index 0 matches the autostate entry of getPrevAutoSaveStateFileList.
     */
    public static FileEx getPrevAutoSaveStateFile(Context context, FileEx romFile, int romType){
        ArrayList<FileEx> list = getPrevAutoSaveStateFileList(context, romFile, romType);
        return list.get(0);
    }

    public static FileEx getAutoSaveBitmapFile(Context context, FileEx romFile, int romType){
        return createSaveFile(context, romFile, romType, SAVE_TYPE_AUTOSTATE_BITMAP, 0);
    }

    /**
     * Index 1 matches the autostate bitmap entry of getPrevAutoSaveStateFileList.
     */
    public static FileEx getPrevAutoSaveBitmapFile(Context context, FileEx romFile, int romType){
        ArrayList<FileEx> list = getPrevAutoSaveStateFileList(context, romFile, romType);
        return list.get(1);
    }

    /**
     * Holds 5 single files plus a state and a bitmap file for each of the STATE_MAX slots, 25
     * entries in all, in that order.
     */
    public static ArrayList<FileEx> createSaveFileList(Context context, FileEx romFile, int romType){
        ArrayList<FileEx> list = new ArrayList<FileEx>();

        list.add(getAutoSaveStateFile(context, romFile, romType));
        list.add(getAutoSaveBitmapFile(context, romFile, romType));

        list.add(getCheatFilePath(context, romFile, romType));

        list.add(getSaveFilePath(context, romFile, romType));

        list.add(getRtcFilePath(context, romFile, romType));

        for(int i = 0; i < STATE_MAX; i ++) {
            list.add(getSaveStateFile(context, romFile, romType, i));
            list.add(getSaveStateBitmapFile(context, romFile, romType, i));
        }
        if(list.size() == 0){
            return null;
        }
        return list;
    }

    /**
     * Order is autostate, autostate bitmap, battery save, RTC file.
     */
    public static ArrayList<FileEx> getAutoSaveStateFileList(Context context, FileEx romFile, int romType){
        ArrayList<FileEx> list = new ArrayList<FileEx>();

        list.add(getAutoSaveStateFile(context, romFile, romType));
        list.add(getAutoSaveBitmapFile(context, romFile, romType));

        list.add(getSaveFilePath(context, romFile, romType));
        list.add(getRtcFilePath(context, romFile, romType));

        return list;
    }
    /**
     * Same four files and order as getAutoSaveStateFileList, each renamed in its own directory by
     * appending "0" to its name, so "x.sav" becomes "x.sav0". The two getPrev... accessors depend
     * on this order.
     */
    public static ArrayList<FileEx> getPrevAutoSaveStateFileList(Context context, FileEx romFile, int romType){
        ArrayList<FileEx> list = new ArrayList<FileEx>();

        FileEx[] files = new FileEx[]{getAutoSaveStateFile(context, romFile, romType),
                getAutoSaveBitmapFile(context, romFile, romType),
                getSaveFilePath(context, romFile, romType),
                getRtcFilePath(context, romFile, romType)};
        for(int i = 0; i < files.length; i ++){
            FileEx file = files[i];
            FileEx fileNew = FileEx.fromUriWithChildPath(context, file.getParentUri(), file.getName() + "0");
            list.add(fileNew);
        }
        return list;
    }

    /**
     * Kept in internal cache storage, keyed by display name; the tmp0 and tmp1 suffixes pair the
     * undo state with its bitmap.
     */
    public static FileEx getUndoSaveStateFile(Context context, FileEx romFile){
        String baseName = romFile.getDisplayName();
        String path = context.getCacheDir() + "/" + baseName + ".undo.tmp0";
        return FileEx.fromPath(context, path);
    }

    public static FileEx getUndoSaveStateBitmapFile(Context context, FileEx romFile){
        String baseName = romFile.getDisplayName();
        String path = context.getCacheDir() + "/" + baseName + ".undo.tmp1";
        return FileEx.fromPath(context, path);
    }

    /**
     * Returns true at once when the directory exists; otherwise returns whatever createDirectory
     * reports.
     */
    public static boolean createScreenShotDir(Context context){
        FileEx dir = getScreenShotDir(context);
        if(dir.exists()){
            return true;
        }else{
            return dir.createDirectory();
        }
    }

    /**
     * In non-legacy mode the folder is named after the last dot-separated segment of the package
     * name, so a package "a.b.c" gives "<Pictures>/c".
     */
    public static FileEx getScreenShotDir(Context context){
        if(DirGrantMan.isExternalStorageLegacy()){
            return FileEx.fromPath(context, Environment.getExternalStorageDirectory() + "/screenshot");
        }else{
            String packageName = context.getPackageName();
            String packageTitle = packageName.substring(packageName.lastIndexOf(".") + 1, packageName.length());
            return FileEx.fromPath(context, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + packageTitle);
        }
    }

    /**
     * Index 0 pairs the .sav files and index 1 the .rtc files; the temporary copies are named
     * directly from the display name rather than through getExt.
     */
    public static void copySaveFileFromTempSaveDir(Context context, FileEx fileRom, int romType){
        FileEx[] fileTo = new FileEx[]{getSaveFilePath(context, fileRom, romType), getRtcFilePath(context, fileRom, romType)};

        FileEx[] fileFrom = new FileEx[]{FileEx.fromPath(context, getTempSaveDir(context) + "/" + fileRom.getDisplayName() + ".sav"),
            FileEx.fromPath(context, getTempSaveDir(context) + "/" + fileRom.getDisplayName() + ".rtc")};
        for(int i = 0; i < 2; i ++){
            FileEx.copyFile(fileFrom[i], fileTo[i]);
        }
    }

    /**
     * Mirror of copySaveFileFromTempSaveDir with source and destination swapped, using the same
     * index pairing.
     */
    public static void copySaveFileToTempSaveDir(Context context, FileEx fileRom, int romType){
        FileEx[] fileFrom = new FileEx[]{getSaveFilePath(context, fileRom, romType), getRtcFilePath(context, fileRom, romType)};

        FileEx[] fileTo = new FileEx[]{FileEx.fromPath(context, getTempSaveDir(context) + "/" + fileRom.getDisplayName() + ".sav"),
            FileEx.fromPath(context, getTempSaveDir(context) + "/" + fileRom.getDisplayName() + ".rtc")};
        for(int i = 0; i < 2; i ++){
            FileEx.copyFile(fileFrom[i], fileTo[i]);
        }
    }

    public static void clearSaveFileFromTempSaveDir(Context context, FileEx fileRom){
        String[] pathes = new String[]{getTempSaveDir(context) + "/" + fileRom.getDisplayName() + ".sav",
            getTempSaveDir(context) + "/" + fileRom.getDisplayName() + ".rtc"};
        for(int i = 0; i < 2; i ++){
            FileEx file = FileEx.fromPath(context, pathes[i]);
            file.delete();
        }
    }

    /**
     * Works on the last path segment only, so a dot in a directory name is ignored;
     * "d.x/game.tar.gz" gives "game.tar".
     */
    public static String getName(String path){
        String tmp = getNameExt(path);
        int pos = tmp.lastIndexOf('.');
        if(pos == -1){
            return tmp;
        }
        return tmp.substring(0, pos);
    }

    /**
     * Includes the dot and returns null when the last segment has none; "d/game.tar.gz" gives
     * ".gz".
     */
    public static String getExt(String path){
        String tmp = getNameExt(path);
        int pos = tmp.lastIndexOf('.');
        if(pos == -1){
            return null;
        }
        return tmp.substring(pos, tmp.length());
    }

    /**
     * Returns the whole input when it contains no slash.
     */
    public static String getNameExt(String path){
        int pos = path.lastIndexOf('/');
        if(pos == -1){
            return path;
        }
        return path.substring(pos + 1, path.length());
    }

    /**
     * Looks beside the rom for "<display name>.srm" when the rom type is 2 and "<display
     * name>.sav" otherwise. The copy runs only when that file exists and no save file exists yet,
     * so an existing save is never overwritten.
     */
    public static void importSaveFile(Context context, FileEx fileRom, int romType){
        String ext = (romType == 2)? FileNameMan.IMPORT_SAVEFILE_EXT_SRM: FileNameMan.IMPORT_SAVEFILE_EXT_SAV;
        String srcFileName = fileRom.getDisplayName() + ext;
        FileEx srcFile = FileEx.fromUriWithChildPath(context, fileRom.getParentUri(), srcFileName);
        FileEx saveFile = getSaveFilePath(context, fileRom, romType);
        if(!srcFile.exists()){
            return;
        }
        if(saveFile.exists()){
            return;
        }
        FileEx.copyFile(srcFile, saveFile);
    }

}
