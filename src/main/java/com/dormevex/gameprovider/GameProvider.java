/*
 * Serves the app's ROM lists as a read-only document tree through content URIs. The root lists one
 * directory per supported ROM type. Each type directory lists files drawn from that type's ROM
 * list, then from favourites, then from history. A file URI resolves to the listed FileEx, and
 * openFile hands out that file's descriptor for reading. attachInfo builds the URI matcher, query
 * and getType decode paths through getRomType and getPath, and update on the rescan path only
 * flags a rescan.
 */
package com.dormevex.gameprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import com.dormevex.activity.RomListActivity;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.RomListPreferences;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GameProvider extends ContentProvider {

    /**
     * The path shapes are: empty is the root, "children" lists the types, "<type>" is a type,
     * "<type>/children" lists its files, "<type>/<path>" is one file, and "rescan" triggers a
     * rescan.
     */
    private static final int MATCH_ROOT = 1;
    private static final int MATCH_ROOT_CHILDREN = 2;
    private static final int MATCH_DIRS = 3;
    private static final int MATCH_DIR_CHILDREN = 4;
    private static final int MATCH_FILE = 5;
    private static final int MATCH_RESCAN = 100;
    /**
     * Every file is reported with this generic binary MIME type, whatever it contains.
     */
    private static final String FILE_TYPE = "application/octet-stream";

    private String mAuthority;
    private UriMatcher mMatcher;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The matcher is built before super.attachInfo, which runs onCreate, so it is ready before
        // any query arrives.
        mAuthority = info.authority;
        mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A null path matches the bare authority URI, the root with no path segments.
        mMatcher.addURI(mAuthority, null, MATCH_ROOT);
        mMatcher.addURI(mAuthority, "children", MATCH_ROOT_CHILDREN);
        mMatcher.addURI(mAuthority, "rescan", MATCH_RESCAN);
        mMatcher.addURI(mAuthority, "/*", MATCH_DIRS);
        mMatcher.addURI(mAuthority, "/*/children", MATCH_DIR_CHILDREN);
        mMatcher.addURI(mAuthority, "/*/*", MATCH_FILE);
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor result;
        int romType;

        switch (mMatcher.match(uri)) {
            case MATCH_ROOT:
                result = new MatrixCursor(projection, 0);
                addRoot(result, projection);
                return result;
            case MATCH_ROOT_CHILDREN:
                return queryDirs(projection);
            case MATCH_DIRS:
                romType = getRomType(uri);
                // An unknown or unsupported type name gives null instead of an empty cursor.
                if (romType == 0) {
                    return null;
                }
                result = new MatrixCursor(projection, 0);
                addDir(result, projection, EmuEngine.getTypeName(romType));
                return result;
            case MATCH_DIR_CHILDREN:
                return queryFiles(getRomType(uri), projection);
            case MATCH_FILE:
                // The file segment is looked up in the lists, not on disk directly, so only listed
                // files of this type resolve.
                Uri targetUri = getUriFromRomList(getRomType(uri), getPath(uri));
                if (targetUri == null) {
                    return null;
                }
                result = new MatrixCursor(projection, 0);
                addFile(result, projection, FileEx.fromUri(getContext(), targetUri));
                return result;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        Uri targetUri;

        switch (mMatcher.match(uri)) {
            case MATCH_ROOT:
                return Document.MIME_TYPE_DIR;
            case MATCH_DIRS:
                return (getRomType(uri) == 0)
                        ? null : Document.MIME_TYPE_DIR;
            case MATCH_FILE:
                targetUri = getUriFromRomList(getRomType(uri), getPath(uri));
                return (targetUri == null) ? null : FILE_TYPE;
        }
        // Children URIs and unmatched URIs have no type and fall through to null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the rescan URI changes anything. It reports one row updated; any other URI reports
        // zero.
        if (mMatcher.match(uri) != MATCH_RESCAN) {
            return 0;
        }
        RomListActivity.setRescan(getContext(), true);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The document is resolved before the mode is checked, so unknown files and write requests
        // both yield null.
        Uri targetUri = getUriFromRomList(getRomType(uri), getPath(uri));
        if (targetUri == null) {
            return null;
        }
        // Any mode containing 'w', such as "w", "rw" or "rwt", is refused, which keeps the tree
        // read-only.
        if (mode.indexOf('w') != -1) {
            return null;
        }
        return FileEx.fromUri(getContext(), targetUri).openFileDescriptor(mode);
    }

    private void addRoot(MatrixCursor result, String[] projection) {
        MatrixCursor.RowBuilder row;
        row = result.newRow();
        // Only the four known columns are filled, and other requested columns stay null. The
        // root's document ID is null too.
        for (String column : projection) {
            if (column.equals(Document.COLUMN_MIME_TYPE)) {
                row.add(column, Document.MIME_TYPE_DIR);
            } else if (column.equals(Document.COLUMN_DOCUMENT_ID)) {
                row.add(column, null);
            } else if (column.equals(Document.COLUMN_SIZE)) {
                row.add(column, 0);
            } else if (column.equals(Document.COLUMN_LAST_MODIFIED)) {
                row.add(column, 0);
            }
        }
    }

    private Cursor queryDirs(String[] projection) {
        // Only a projection of exactly the document ID column is served. Any other projection,
        // even one that includes it, gives null.
        if (projection.length != 1) {
            return null;
        }
        if (!projection[0].equals(Document.COLUMN_DOCUMENT_ID)) {
            return null;
        }
        MatrixCursor result = new MatrixCursor(projection, 0);
        int gameTypes = EmuEngine.getSupportedRomType();
        for (int i = 0; i < EmuEngine.ROM_TYPES.length; i++) {
            // Each ROM_TYPES entry is ANDed with the supported mask. The directory's ID is the
            // matching TYPE_NAMES entry, which getRomType maps back to the type.
            if ((EmuEngine.ROM_TYPES[i] & gameTypes) != 0) {
                addDir(result, projection, EmuEngine.TYPE_NAMES[i]);
            }
        }
        return result;
    }

    private void addDir(MatrixCursor result, String[] projection, String name) {
        MatrixCursor.RowBuilder row;
        row = result.newRow();
        for (String column : projection) {
            if (column.equals(Document.COLUMN_MIME_TYPE)) {
                row.add(column, Document.MIME_TYPE_DIR);
            } else if (column.equals(Document.COLUMN_DOCUMENT_ID)) {
                row.add(column, name);
            } else if (column.equals(Document.COLUMN_SIZE)) {
                row.add(column, 0);
            } else if (column.equals(Document.COLUMN_LAST_MODIFIED)) {
                row.add(column, 0);
            }
        }
    }

    private Cursor queryFiles(int romType, String[] projection) {
        if (romType == 0) {
            return null;
        }
        Map<FileEx, Integer> files = RomListPreferences.loadRomList(getContext(), romType);
        // The paths already added, used to skip favourites and history entries listed before.
        ArrayList<String> fileArray = new ArrayList<>();
        MatrixCursor result = new MatrixCursor(projection, 0);
        for (Map.Entry<FileEx, Integer> entry : files.entrySet()) {
            // The type's own ROM list is added in full, with no type or duplicate check. Its paths
            // seed the duplicate filter.
            addFile(result, projection, entry.getKey());
            fileArray.add(entry.getKey().getPath());
        }
        files = RomListPreferences.loadFavoritesList(getContext());
        for (Map.Entry<FileEx, Integer> entry : files.entrySet()) {
            // Favourites and history hold every type, so entries of other types are skipped. For
            // example, a favourite whose path is already in the ROM list is not added twice.
            if (entry.getValue().intValue() != romType) {
                continue;
            }
            FileEx file = entry.getKey();
            if (fileArray.contains(file.getPath())) {
                continue;
            }
            addFile(result, projection, file);
            fileArray.add(file.getPath());
        }
        files = RomListPreferences.loadHistoryList(getContext());
        for (Map.Entry<FileEx, Integer> entry : files.entrySet()) {
            if (entry.getValue().intValue() != romType) {
                continue;
            }
            FileEx file = entry.getKey();
            if (fileArray.contains(file.getPath())) {
                continue;
            }
            addFile(result, projection, file);
        }
        return result;
    }

    private void addFile(MatrixCursor result, String[] projection, FileEx file) {
        // A missing file gets no row, though queryFiles still records its path.
        if (!file.exists()) {
            return;
        }
        MatrixCursor.RowBuilder row;
        row = result.newRow();
        for (String column : projection) {
            if (column.equals(Document.COLUMN_MIME_TYPE)) {
                row.add(column, FILE_TYPE);
            } else if (column.equals(Document.COLUMN_DOCUMENT_ID)) {
                // The file path is the document ID, which GameFileEx appends as the second URI
                // segment and getPath reads back.
                row.add(column, file.getPath());
            } else if (column.equals(Document.COLUMN_SIZE)) {
                row.add(column, file.length());
            } else if (column.equals(Document.COLUMN_LAST_MODIFIED)) {
                row.add(column, file.lastModified());
            }
        }
    }

    private Uri getUri(int romType, String path, Map<FileEx, Integer> list) {
        for (Map.Entry<FileEx, Integer> entry : list.entrySet()) {
            if (entry.getValue().intValue() != romType) {
                continue;
            }
            FileEx file = entry.getKey();
            if (path.equals(file.getPath())) {
                return file.getUri();
            }
        }
        return null;
    }

    private Uri getUriFromRomList(int romType, String path) {
        Map<FileEx, Integer> list;
        Uri result;

        // Type 0 marks an unknown or unsupported type, and a null path marks a URI with fewer than
        // two segments. Both resolve to nothing.
        if (romType == 0 || path == null) {
            return null;
        }
        // The lists are searched in the order ROM list, favourites, history, and the first entry
        // with the same type and path wins.
        list = RomListPreferences.loadRomList(getContext(), romType);
        result = getUri(romType, path, list);
        if (result != null) {
            return result;
        }
        list = RomListPreferences.loadFavoritesList(getContext());
        result = getUri(romType, path, list);
        if (result != null) {
            return result;
        }
        list = RomListPreferences.loadHistoryList(getContext());
        return getUri(romType, path, list);
    }

    private int getRomType(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() == 0) {
            return 0;
        }
        for (int i = 0; i < EmuEngine.TYPE_NAMES.length; i++) {
            if (EmuEngine.TYPE_NAMES[i].equals(pathSegments.get(0))) {
                int romType = EmuEngine.ROM_TYPES[i];
                // A type that isSupportedRomType rejects is reported as 0, the same as a name
                // missing from TYPE_NAMES.
                return EmuEngine.isSupportedRomType(romType) ? romType : 0;
            }
        }
        return 0;
    }

    private String getPath(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() <= 1) {
            return null;
        }
        // The second segment comes back decoded, so an encoded path like "a%2Fb.rom" becomes
        // "a/b.rom".
        return pathSegments.get(1);
    }
}
