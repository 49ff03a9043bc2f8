/*
 * Represents one document reached through the Storage Access Framework. It keeps a tree-based
 * document URI and answers file queries by asking the provider for single columns through
 * DocumentUtils. Constructors turn any tree or document URI into a document URI built against the
 * tree, and can extend the document ID with an appended path. Creating, renaming and finding the
 * parent all cut the parent ID from the document ID with FileEx.getParentPath and rebuild a URI
 * under the same tree. listFiles fills each child's type, size and modification time from one
 * query, so later calls on those children can skip separate provider queries.
 */
package com.dormevex.fileutils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class DocFileEx extends FileEx {
    /**
     * Authority of the platform external storage documents provider; URIs under it set
     * mLocalStorage, which makes size and time be queried fresh every time.
     */
    final static String EXTERNAL_STORAGE_PROVIDER_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * Document URI built against its tree, so parent and child URIs can be derived with
     * buildDocumentUriUsingTree; renameTo replaces it with the URI the provider returns.
     */
    Uri mUri;
    boolean mLocalStorage; // 外部存储时不使用缓存的长度和修改时间
    /**
     * Type, size and time are filled in by a parent's listFiles query; null type or zero size and
     * time mean not yet known, and lead to a provider query.
     */
    String mType = null;
    long mLength = 0;
    long mLastModified = 0;

    protected DocFileEx(Context context, Uri target) {
        super(context);
        mUri = createDocumentUri(target, null);
        mLocalStorage = isExternalStorageAuthority(mUri);
    }

    /**
     * The append text is joined directly onto the document ID, so callers pass it with its own
     * leading slash; for example ID primary:Music plus /a.mp3 gives primary:Music/a.mp3.
     */
    protected DocFileEx(Context context, Uri target, String append) {
        super(context);
        mUri = createDocumentUri(target, append);
        mLocalStorage = isExternalStorageAuthority(mUri);
    }

    protected DocFileEx(Context context, String target) {
        super(context);
        mUri = createDocumentUri(Uri.parse(target), null);

        mLocalStorage = isExternalStorageAuthority(mUri);
    }

    /**
     * Takes the document ID from a document URI, or the root ID from a bare tree URI, and rebuilds
     * it as a document URI under the same tree. When the contract calls throw because the URI is
     * neither kind, it falls back to the input URI, with append joined onto its string form.
     */
    private Uri createDocumentUri(Uri treeUri, String append) {
        String treeDocumentId = null;
        Uri targetUri = null;
        if (append == null) {
            try {
                if (DocumentsContract.isDocumentUri(mContext, treeUri)) {
                    treeDocumentId = DocumentsContract.getDocumentId(treeUri);
                    targetUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocumentId);
                } else {
                    treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
                    targetUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocumentId);
                }
            } catch (Exception e) {
                targetUri = treeUri;
            }
        } else {
            try {
                if (DocumentsContract.isDocumentUri(mContext, treeUri)) {
                    treeDocumentId = DocumentsContract.getDocumentId(treeUri);
                    targetUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocumentId + append);
                } else {
                    treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
                    targetUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocumentId + append);
                }
            } catch (Exception e) {
                targetUri = Uri.parse(treeUri.toString() + append);
            }
        }
        return targetUri;
    }

    /**
     * Refuses to overwrite an existing document, then creates one named after the last segment of
     * this document ID inside the parent ID's document; any provider exception yields false.
     */
    private boolean createFile(String mimeType) {
        if (exists()) {
            return false;
        }

        boolean result = false;
        String name = getName();
        String parentId = getParentId();
        Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(mUri, parentId);
        try {
            result = DocumentsContract.createDocument(mContext.getContentResolver(), parentUri, mimeType, name) != null;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * A document counts as existing when the provider returns a non-null document ID for it, so
     * failed or empty queries give false.
     */
    private boolean exists(Uri target) {
        String id = DocumentUtils.queryForString(mContext, target, DocumentsContract.Document.COLUMN_DOCUMENT_ID);
        return id != null;
    }

    /**
     * The parent ID is cut from this document ID: primary:Music/a.mp3 gives primary:Music and
     * primary:a.mp3 gives primary:. It is null for a root ID like primary:, or when the URI
     * carries no document ID.
     */
    private String getParentId() {
        String id = null;
        try {
            id = DocumentsContract.getDocumentId(mUri);
            return getParentPath(id);
        } catch (Exception e) {
        }
        return null;
    }

    private String getRawType(Uri uri) {
        return DocumentUtils.queryForString(mContext, uri, DocumentsContract.Document.COLUMN_MIME_TYPE);
    }

    private boolean isExternalStorageAuthority(Uri target) {
        return target.getAuthority().equals(EXTERNAL_STORAGE_PROVIDER_AUTHORITY);
    }

    @Override
    public boolean canRead() {
        // Reading needs both a read grant for the calling process and a non-empty MIME type from
        // the provider, which also shows that the document can be queried.
        int permission = mContext.checkCallingOrSelfUriPermission(mUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String rawType = getRawType(mUri);
        if (rawType == null || rawType.length() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean canWrite() {
        int permission = mContext.checkCallingOrSelfUriPermission(mUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        String rawType = getRawType(mUri);
        if (rawType == null || rawType.length() == 0) {
            return false;
        }

        // Flags default to 0 when the query fails, so no branch below can match and the result is
        // false.
        final int flag = DocumentUtils.queryForInt(mContext, mUri, DocumentsContract.Document.COLUMN_FLAGS, 0);

        // Write access is accepted when the provider allows deleting the document, creating
        // children in a directory, or writing its contents.
        if ((flag & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
            return true;
        }
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(rawType) &&
                (flag & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
            return true;
        }
        if (!TextUtils.isEmpty(rawType) &&
                (flag & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean createDirectory() {
        return createFile(DocumentsContract.Document.MIME_TYPE_DIR);
    }

    @Override
    public boolean createFile() {
        return createFile(null);
    }

    @Override
    public boolean delete() {
        boolean result = false;
        try {
            // Any provider exception is swallowed and reported as false.
            result = DocumentsContract.deleteDocument(mContext.getContentResolver(), mUri);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public boolean exists() {
        return exists(mUri);
    }

    @Override
    public String getName() {
        // The name comes from the document ID, not from the provider's display name; for example
        // primary:Music/a.mp3 gives a.mp3.
        String path = getPath();
        return getNameFromPath(path);
    }

    @Override
    public FileEx getParent() {
        try {
            // Any exception while building the parent handle yields null.
            return new DocFileEx(mContext, getParentUri());
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public Uri getParentUri() {
        try {
            String parentId = getParentId();
            return DocumentsContract.buildDocumentUriUsingTree(mUri, parentId);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public String getPath() {
        String path = null;
        try {
            // The document ID serves as the path; a URI without one falls back to its own path
            // component.
            path = DocumentsContract.getDocumentId(mUri);
        } catch (Exception e) {
            path = mUri.getPath();
        }
        return path;
    }

    @Override
    public String getRawPath() {
        return mUri.toString();
    }

    @Override
    public String getRealName() {
        // Unlike getName, this asks the provider for the display name, and returns null if the
        // query fails.
        return DocumentUtils.queryForString(mContext, mUri, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public boolean isDirectory() {
        // The MIME type is looked up once and then cached, or taken from the parent's listFiles
        // query, so a later change of type is not seen.
        if (mType == null) {
            mType = getRawType(mUri);
        }
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mType);
    }

    @Override
    public boolean isSystem() {
        return false;
    }

    @Override
    public long lastModified() {
        // Values cached by listFiles are used only away from the external storage provider and
        // only when non-zero; otherwise the provider is queried, with 0 returned on failure.
        if (!mLocalStorage && mLastModified != 0) {
            return mLastModified;
        } else {
            return DocumentUtils.queryForLong(mContext, mUri, DocumentsContract.Document.COLUMN_LAST_MODIFIED, 0);
        }
    }

    @Override
    public long length() {
        // Same caching rule as lastModified, here for COLUMN_SIZE.
        if (!mLocalStorage && mLength != 0) {
            return mLength;
        } else {
            return DocumentUtils.queryForLong(mContext, mUri, DocumentsContract.Document.COLUMN_SIZE, 0);
        }
    }

    @Override
    public FileEx[] listFiles() {
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri parentUri = mUri;
        String parentDocumentId = DocumentsContract.getDocumentId(parentUri);
        // Children are listed through the tree-relative children URI of this document's ID.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri, parentDocumentId);
        List<FileEx> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The projection order fixes the cursor indices read below: 0 ID, 1 type, 2 size, 3
            // last modified.
            cursor = contentResolver.query(childrenUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED
            }, null, null, null);
            while (cursor.moveToNext()) {
                String documentId = cursor.getString(0);
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(mUri, documentId);
                // Each child is built under the same tree URI, and its fields are prefilled so its
                // type, size and time need no further query.
                DocFileEx child = new DocFileEx(mContext, documentUri);
                child.mType = cursor.getString(1);
                child.mLength = cursor.getLong(2);
                child.mLastModified = cursor.getLong(3);
                result.add(child);
            }
        } catch (Exception e) {
        } finally {
            DocumentUtils.closeQuietly(cursor);
        }

        // Children read before any failure are still returned, and a failed query gives an empty
        // array.
        return result.toArray(new FileEx[result.size()]);
    }

    @Override
    public boolean moveTo(FileEx target) {
        return false;
    }

    @Override
    public boolean renameTo(String newName) {
        String parentId = getParentId();
        // The expected URI after renaming is the parent ID, a slash and the new name; for example
        // primary:Music plus b.mp3 gives primary:Music/b.mp3. An existing document there stops the
        // rename.
        Uri newUri = DocumentsContract.buildDocumentUriUsingTree(mUri, parentId + "/" + newName);
        if (exists(newUri)) {
            return false;
        }

        try {
            newUri = DocumentsContract.renameDocument(mContext.getContentResolver(), mUri, newName);
        } catch (Exception e) {
            return false;
        }

        if (newUri == null) {
            return false;
        }

        // The provider returns the renamed document's URI, which replaces mUri; cached type, size
        // and time are kept.
        mUri = newUri;
        return true;
    }
}
