/*
 * Static helpers for Storage Access Framework work: launching the tree picker, keeping or
 * releasing read and write grants, and reading one column from the first row of a document query,
 * with a default on failure. DocFileEx uses the query helpers for each of its provider lookups.
 */
package com.dormevex.fileutils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.List;

public class DocumentUtils {

    /**
     * Read and write grant flags together, used both when requesting a tree and when taking or
     * releasing a persisted grant.
     */
    private static int FLAG_GRANT_PERMISSIONS = (Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    public static void cleanupUriPermission(final Context context, final Uri uri) {
        context.getContentResolver().releasePersistableUriPermission(uri, FLAG_GRANT_PERMISSIONS);
    }

    /**
     * Runtime exceptions from close are rethrown and checked ones are dropped; a null argument is
     * ignored.
     */
    protected static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
            }
        }
    }

    protected static int queryForInt(Context context, Uri uri, String column, int defaultValue) {
        // Reads the column as a long and narrows it with a cast, so values beyond int range lose
        // their high bits.
        return (int) queryForLong(context, uri, column, defaultValue);
    }

    protected static long queryForLong(Context context, Uri uri, String column, long defaultValue) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{column}, null, null, null);
            // Only the first column of the first row is read. An empty cursor or an SQL NULL gives
            // the default, and so does any exception, including a null cursor.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        } finally {
            closeQuietly(cursor);
        }
    }

    protected static String queryForString(Context context, Uri uri, String column) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{column}, null, null, null);
            // Same as queryForLong, but returns null for a missing row, a NULL value or a failure.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }

    public static void showDir(Activity activity, int requestCode, Uri current_uri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The grant flags are added so the chosen tree comes back with read and write access. The
        // chosen URI arrives in the activity's result for requestCode, and a failed launch is
        // ignored.
        intent.addFlags(FLAG_GRANT_PERMISSIONS);
        if (current_uri != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, current_uri);
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
        }
    }

    public static void takePersistableUriPermission(final Context context, final Uri uri) {
        boolean alreadyPersisted = false;
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : permissions) {
            // Grants are matched by URI string, so a persisted grant is taken only once per URI.
            if (uriPermission.getUri().toString().equals(uri.toString())) {
                alreadyPersisted = true;
                break;
            }
        }
        if (!alreadyPersisted) {
            context.getContentResolver().takePersistableUriPermission(uri, FLAG_GRANT_PERMISSIONS);
        }
    }
}
