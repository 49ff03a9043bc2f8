package com.dormevex.fileutils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;
import java.util.List;

class GameFileEx extends FileEx {
    private static final String URI_FORMAT =
            ContentResolver.SCHEME_CONTENT + "://%1$s.gameprovider/";
    Uri mUri;
    /**
     * A size or time of 0 means "not cached", and lastModified and length then ask the provider
     * instead.
     */
    long mSize;
    long mLastModified;

    protected GameFileEx(final Context context, final Uri uri) {
        super(context);
        this.mUri = uri;
    }

    protected GameFileEx(final Context context, final Uri uri, final long size, final long last) {
        super(context);
        this.mUri = uri;
        this.mSize = size;
        this.mLastModified = last;
    }

    protected GameFileEx(final Context context, final String authority) {
        super(context);
        this.mUri = Uri.parse(getProvider(authority));
    }

    protected GameFileEx(final Context context, final String authority, final String type,
                         final String name) {
        super(context);
        if (name == null) {
            this.mUri = Uri.parse(getProvider(authority) + type);
        } else {
            // Encoding the name keeps a name that contains slashes as one path segment, so getPath
            // later reads it back whole.
            this.mUri = Uri.parse(getProvider(authority) + type + "/" + Uri.encode(name));
        }
    }

    private static String getProvider(final String authority) {
        return String.format(URI_FORMAT, authority);
    }

    private String getRawType() {
        return DocumentUtils.queryForString(mContext, mUri, Document.COLUMN_MIME_TYPE);
    }

    @Override
    public String getName() {
        String path = getPath();
        if (path == null) {
            return null;
        }
        return getNameFromPath(path);
    }

    @Override
    public String getRealName() {
        return getName();
    }

    @Override
    public String getPath() {
        List<String> pathSegments = mUri.getPathSegments();
        if (pathSegments.size() <= 0) {
            return null;
        }
        // One segment means the URI names a type directory, and that segment is the path. With
        // more segments, the second is the file path, e.g. .../T/a%2Fb.rom gives "a/b.rom"
        // decoded. No segments (the root) gives null.
        return pathSegments.get((pathSegments.size() == 1) ? 0 : 1);
    }

    @Override
    public String getRawPath() {
        return mUri.toString();
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public boolean canRead() {
        // A null MIME type means the provider found no such document, so readability and existence
        // are the same test.
        return (getRawType() != null);
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public boolean exists() {
        return (getRawType() != null);
    }

    @Override
    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(getRawType());
    }

    @Override
    public long lastModified() {
        // A real timestamp or size of 0 can't be cached this way, so it is queried again on each
        // call.
        if (mLastModified != 0) {
            return mLastModified;
        }
        return DocumentUtils.queryForLong(mContext, mUri, Document.COLUMN_LAST_MODIFIED, 0);
    }

    @Override
    public long length() {
        if (mSize != 0) {
            return mSize;
        }
        return DocumentUtils.queryForLong(mContext, mUri, Document.COLUMN_SIZE, 0);
    }

    @Override
    public boolean isSystem() {
        return false;
    }

    @Override
    public FileEx getParent() {
        return null;
    }

    @Override
    public Uri getParentUri() {
        return null;
    }

    @Override
    public boolean createDirectory() {
        return false;
    }

    @Override
    public boolean createFile() {
        return false;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public FileEx[] listFiles() {
        ContentResolver resolver = mContext.getContentResolver();
        List<FileEx> results = new ArrayList<FileEx>();
        // The provider answers <root>/children with one row per supported type and
        // <root>/<type>/children with that type's files.
        Uri childUri = mUri.buildUpon().appendPath("children").build();
        Cursor c = null;
        try {
            c = resolver.query(childUri, new String[]
                    {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_SIZE,
                    Document.COLUMN_LAST_MODIFIED}, null, null, null);
            while (c.moveToNext()) {
                String docId = c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
                // The document ID is appended as one encoded segment, so a file path ID becomes
                // the second segment that getPath reads back.
                Uri documentUri = mUri.buildUpon().appendPath(docId).build();
                long size = c.getLong(c.getColumnIndex(Document.COLUMN_SIZE));
                long last = c.getLong(c.getColumnIndex(Document.COLUMN_LAST_MODIFIED));
                results.add(new GameFileEx(mContext, documentUri, size, last));
            }
        } catch (Exception e) {
            // Any failure while querying or reading rows, including a missing cursor, gives null
            // rather than a partial list.
            return null;
        } finally {
            DocumentUtils.closeQuietly(c);
        }
        return results.toArray(new FileEx[results.size()]);
    }

    @Override
    public boolean renameTo(final String name) {
        return false;
    }

    @Override
    public boolean moveTo(final FileEx dest) {
        return false;
    }
}
