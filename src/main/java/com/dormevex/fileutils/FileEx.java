/*
 * Abstract file handle that lets callers treat plain paths, file URIs and content URIs alike; the
 * static factories pick a subclass by URI scheme. Shared helpers cut names and parent IDs out of
 * slash- or colon-separated paths, copy between any two handles through content resolver streams,
 * and list storage roots. Streams and descriptors are opened through the content resolver on
 * getUri, and writes create the target first.
 */
package com.dormevex.fileutils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class FileEx implements Comparable<FileEx> {
    private static final String SCHEME_CONTENT = "content://";
    private static final String SCHEME_FILE = "file://";
    private static final String SCHEME_SMB = "smb://";
    private static final String EXTERNAL_STORAGE_PROVIDER_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * Context used by this class and its subclasses for content resolver and system service calls.
     */
    protected Context mContext;

    protected FileEx(final Context context) {
        mContext = context;
    }

    public static boolean copyFile(FileEx source, FileEx target) {
        return copyFile(source, target, null, null, null);
    }

    public static boolean copyFile(FileEx source, FileEx target, CancellationSignal signal) {
        return copyFile(source, target, signal, null, null);
    }

    /**
     * Copies source into target, creating and truncating the target, and returns true only for a
     * finished copy; on any failure or cancellation the target is deleted.
     */
    public static boolean copyFile(FileEx source, FileEx target, CancellationSignal signal, Executor executor, FileUtils.ProgressListener listener) {
        OutputStream output = null;
        InputStream input = null;
        boolean result = false;
        try {
            input = source.openInputStream();
            output = target.openOutputStream();
            long count = 0;
            int n = 0;
            // An empty source counts as copied once both streams are open, because the target was
            // already truncated to zero.
            final long fileSize = source.length();
            if (0 == fileSize) {
                result = true;
            } else {
                // From Android 10, when both sides are plain file streams, the platform copy
                // handles the transfer, cancellation and progress, and success needs at least one
                // byte written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && input instanceof FileInputStream && output instanceof FileOutputStream) {
                    long written = android.os.FileUtils.copy(input, output, signal, executor, listener);
                    if (written > 0) {
                        result = true;
                    }
                } else {
                    boolean canceled = false;
                    // Otherwise a 1 MiB buffer is used and cancellation is checked before each
                    // write, so a cancel leaves a partial target that is then deleted.
                    byte[] buffer = new byte[1024 * 1024];
                    while (-1 != (n = input.read(buffer))) {
                        if (signal != null && signal.isCanceled()) {
                            canceled = true;
                            break;
                        }
                        output.write(buffer, 0, n);
                        count += n;
                        if (listener != null) {
                            // Progress reports the running total, for example 1048576 after the
                            // first full buffer.
                            listener.onProgress(count);
                        }
                    }

                    result = !canceled;
                }
            }
        } catch (Exception e) {
        } finally {
            // Output is closed before input; close errors are ignored and do not change the
            // result.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }

        if (!result) {
            target.delete();
        }
        return result;
    }

    public static FileEx fromGameProvider(Context context, String target) {
        return new GameFileEx(context, target);
    }

    public static FileEx fromGameProviderPath(Context context, String gamePath, String gameDir, String append) {
        return new GameFileEx(context, gamePath, gameDir, append);
    }

    /**
     * 兼容 File Path, FileProvider Path, DocumentProvider Path 对文件的访问
     */
    public static FileEx fromPath(Context context, String target) {
        FileEx fileEx = null;
        if (target.startsWith(SCHEME_FILE)) {
            target = Uri.decode(target.substring(7));
            fileEx = new RawFileEx(context, target);
        } else if (target.startsWith(SCHEME_CONTENT)) {
            fileEx = new DocFileEx(context, target);
        } else {
            // A target with neither a file nor a content scheme is treated as a plain path.
            fileEx = new RawFileEx(context, target);
        }

        return fileEx;
    }

    /**
     * 兼容 File, FileProvider, DocumentProvider Uri 对文件的访问
     */
    public static FileEx fromUri(Context context, Uri target) {
        return fromPath(context, target.toString());
    }

    public static FileEx fromUriWithAppendPath(Context context, Uri target, String append) {
        FileEx fileEx = null;
        String pathString = target.toString();
        if (pathString.startsWith(SCHEME_FILE)) {
            // The append text is joined with no separator added: onto the decoded path, the
            // document ID or the URI path, depending on the scheme.
            pathString = Uri.decode(pathString.substring(7)) + append;
            fileEx = new RawFileEx(context, pathString);
        } else if (pathString.startsWith(SCHEME_CONTENT)) {
            fileEx = new DocFileEx(context, target, append);
        } else {
            fileEx = new RawFileEx(context, target.getPath() + append);
        }

        return fileEx;
    }

    public static FileEx fromUriWithChildPath(Context context, Uri target, String append) {
        // Adds a separator, so a child name such as a.txt is joined as /a.txt.
        if (!append.startsWith("/")) {
            append = "/" + append;
        }
        return fromUriWithAppendPath(context, target, append);
    }

    private static File[] getExternalRootDirs(Context context) {
        // Before Android 11 no volume list is built and null is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }

        List<File> result = new ArrayList<>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumes = storageManager.getStorageVolumes();
        for (int i = 0; i < volumes.size(); ++i) {
            StorageVolume storageVolume = volumes.get(i);
            // Only non-primary volumes whose getDirectory is non-null are kept.
            if (!storageVolume.isPrimary()) {
                File directory = storageVolume.getDirectory();
                if (directory != null) {
                    result.add(directory);
                }
            }
        }
        File[] dirs = new File[result.size()];
        result.toArray(dirs);
        return dirs;
    }

    /**
     * Drops one trailing slash, then returns the text after the last slash, or after the last
     * colon when there is no slash: primary:Music/a.mp3 gives a.mp3, primary:Music/ gives Music,
     * and primary: is returned whole.
     */
    protected static String getNameFromPath(String path) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        int index = path.lastIndexOf('/');
        if (-1 == index) {
            index = path.lastIndexOf(":");
            if (index == path.length() - 1) {
                return path;
            } else {
                ++index;
            }
        } else {
            ++index;
        }

        return path.substring(index, path.length());
    }

    /**
     * Returns the path up to its last slash, or up to and including the first colon when there is
     * no slash: primary:Music/a.mp3 gives primary:Music, primary:Music/ gives primary:, and
     * primary: gives null.
     */
    public static String getParentPath(String path) {
        if (path == null) {
            return null;
        }

        int index = path.lastIndexOf('/');
        if (index == path.length() - 1) {
            String temp = path.substring(0, path.length() - 1);
            index = temp.lastIndexOf('/');
            if (-1 != index) {
                ++index;
            }
        }

        if (-1 == index) {
            index = path.indexOf(":");
            if (index == path.length() - 1) {
                return null;
            } else {
                ++index;
            }
        }

        return path.substring(0, index);
    }

    public static String getTreeDocumentId(FileEx fileEx) {
        // Null whenever the handle's URI has no tree document ID and the contract call throws.
        String result = null;
        try {
            result = DocumentsContract.getTreeDocumentId(fileEx.getUri());
        } catch (Exception e) {
        }
        return result;
    }

    private static boolean isDocumentProviderUri(Uri uri) {
        return uri.getAuthority().equals(EXTERNAL_STORAGE_PROVIDER_AUTHORITY);
    }

    public static File[] listFiles(Context context, File file) {
        File[] files = null;
        // A path without a parent, such as /, lists the two fixed entries /sdcard and /storage
        // instead of reading the directory.
        if (file.getParent() == null) {
            files = new File[2];
            files[0] = new File("/sdcard");
            files[1] = new File("/storage");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, /storage is listed as the non-primary volume directories
            // rather than read from disk.
            if ("/storage".equals(file.getPath())) {
                files = getExternalRootDirs(context);
            } else {
                files = file.listFiles();
            }
        } else {
            files = file.listFiles();
        }
        return files;
    }

    public abstract boolean canRead();

    public abstract boolean canWrite();

    @Override
    public int compareTo(FileEx o) {
        String now = getUri().toString();
        String other = o.getUri().toString();
        return now.compareTo(other);
    }

    public abstract boolean createDirectory();

    public abstract boolean createFile();

    public abstract boolean delete();

    public abstract boolean exists();

    /**
     * Strips the last extension when its dot is not the first character: a.tar.gz gives a.tar,
     * .nomedia stays whole, and directories keep their full name.
     */
    public String getDisplayName() {
        String name = getName();
        if (isDirectory()) {
            return name;
        }
        int index = name.lastIndexOf(".");
        if (index > 0) {
            name = name.substring(0, index);
        }
        return name;
    }

    /**
     * Returns the last extension with its dot, so a.tar.gz gives .gz; directories and names like
     * .nomedia give an empty string.
     */
    public String getExt() {
        String name = getName();
        if (isDirectory()) {
            return "";
        }
        String ext = "";
        int index = name.lastIndexOf(".");
        if (index > 0) {
            ext = name.substring(index);
        }
        return ext;
    }

    public abstract String getName();

    public abstract FileEx getParent();

    public String getParentDir() {
        String path = getPath();
        return getParentPath(path);
    }

    public abstract Uri getParentUri();

    public abstract String getPath();

    public abstract String getRawPath();

    public abstract String getRealName();

    public abstract Uri getUri();

    public abstract boolean isDirectory();

    public abstract boolean isSystem();

    public abstract long lastModified();

    public abstract long length();

    public abstract FileEx[] listFiles();

    public abstract boolean moveTo(FileEx target);

    public abstract boolean renameTo(String newName);

    public ParcelFileDescriptor openFileDescriptor(String mode) throws FileNotFoundException {
        // Only the write modes w and wt create the file first; other modes open the URI as it is.
        if (mode.equals("w") || mode.equals("wt")) {
            createFile();
        }
        return mContext.getContentResolver().openFileDescriptor(getUri(), mode);
    }

    public InputStream openInputStream() throws FileNotFoundException {
        return mContext.getContentResolver().openInputStream(getUri());
    }

    public OutputStream openOutputStream() throws FileNotFoundException {
        // The target is created if missing and then opened with wt, so any existing contents are
        // truncated.
        createFile();
        return mContext.getContentResolver().openOutputStream(getUri(), "wt");
    }
}
