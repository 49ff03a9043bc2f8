/*
 * Wraps a java.io.File for FileEx, passing most calls straight through to File. The path is
 * canonicalized at construction, and every FileEx built from it (parent, listed children) goes
 * through the same constructor. isSystem combines four path checks to flag system directories,
 * storage roots, linked paths and hidden entries. renameTo and moveTo replace the wrapped File
 * only after the filesystem rename succeeds.
 */
package com.dormevex.fileutils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class RawFileEx extends FileEx {
    File mFile;

    RawFileEx(final Context context, final String path) {
        super(context);
        try {
            // Resolving here means the wrapper holds the canonical path, e.g. "a/../b" becomes the
            // absolute path of "b". On an I/O error the path is kept as given.
            this.mFile = new File(path).getCanonicalFile();
        } catch (IOException e) {
            this.mFile = new File(path);
        }
    }

    /**
     * Checks if the given file is exclusive directory.
     *
     * @param file The file to check
     * @return true if the given file is exclusive directory, otherwise false.
     */
    private boolean isExclusiveDir(final File file) {
        // Only exact matches count: "/storage/emulated" matches, but "/storage/emulated/0" does
        // not.
        final String[] sfiles = {"/storage/emulated", "/storage/self"};

        try {
            final String pathfile = file.getAbsolutePath();
            for (int i = 0; i < sfiles.length; i++) {
                if (pathfile.equals(sfiles[i])) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // An error while reading the path counts as a match, so the entry is then treated as
            // system.
            return true;
        }

        return false;
    }

    /**
     * Checks if the given file is system directory.
     *
     * @param file The file to check
     * @return true if the given file is system directory, otherwise false.
     */
    private boolean isSystemDir(final File file) {
        final String[] sfiles = {"/system", "/data", "/root",
                "/proc", "/dev", "/sys", "/cache", "/config",
                "/sbin", "/acct", "/d", "/etc", "/proc", "/mnt",
                "/preload", "/vendor"};

        try {
            final String pathfile = file.getAbsolutePath();
            for (int i = 0; i < sfiles.length; i++) {
                // The comparison is exact, so only the listed top-level directories match, not
                // entries inside them such as "/system/app".
                if (pathfile.equals(sfiles[i])) {
                    return true;
                }
            }
        } catch (Exception ex) {
            return true;
        }

        return false;
    }

    /**
     * Checks if the given file is hidden file.
     *
     * @param file The file to check
     * @return true if the given file is hidden file, otherwise false.
     */
    private boolean isHidden(final File file) {
        return file.getName().startsWith(".");
    }

    /**
     * Checks if the given file is symbolic link.
     *
     * @param file The file to check
     * @return true if the given file is symbolic link, otherwise false.
     */
    private boolean isSymbolicLink(final File file) {
        try {
            final String pathfile = file.getAbsolutePath();
            final String pathcan = file.getCanonicalPath();
            // A path that changes once links and "." or ".." are resolved counts as a link. A
            // failure to resolve also returns true.
            return !pathfile.equals(pathcan);
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(mFile);
    }

    @Override
    public String getName() {
        return mFile.getName();
    }

    @Override
    public String getRealName() {
        return getName();
    }

    @Override
    public String getPath() {
        return mFile.getPath();
    }

    @Override
    public String getRawPath() {
        return mFile.getPath();
    }

    @Override
    public boolean canRead() {
        return mFile.canRead();
    }

    @Override
    public boolean canWrite() {
        return mFile.canWrite();
    }

    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    @Override
    public long lastModified() {
        return mFile.lastModified();
    }

    @Override
    public long length() {
        return mFile.length();
    }

    @Override
    public boolean isSystem() {
        // The checks run in this order and the first true one ends the call. A name starting with
        // "." is enough on its own, e.g. ".nomedia".
        if (isSystemDir(mFile)) {
            return true;
        }

        if (isExclusiveDir(mFile)) {
            return true;
        }

        if (isSymbolicLink(mFile)) {
            return true;
        }

        if (isHidden(mFile)) {
            return true;
        }

        return false;
    }

    @Override
    public FileEx getParent() {
        // The root has no parent, so this gives null there.
        File parent = mFile.getParentFile();
        // The parent goes through the constructor again, so it is canonicalized as well.
        return parent == null ? null : new RawFileEx(mContext, parent.getPath());
    }

    @Override
    public Uri getParentUri() {
        File parent = mFile.getParentFile();
        return parent == null ? null : Uri.fromFile(parent);
    }

    @Override
    public boolean createDirectory() {
        return mFile.mkdir();
    }

    @Override
    public boolean createFile() {
        try {
            return mFile.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean delete() {
        return mFile.delete();
    }

    @Override
    public FileEx[] listFiles() {
        File[] files = listFiles(mContext, mFile);
        // A null listing from the helper is passed on as null rather than as an empty array.
        if (files == null) {
            return null;
        }
        FileEx[] results = new FileEx[files.length];
        for (int i = 0; i < files.length; i++) {
            results[i] = new RawFileEx(mContext, files[i].getPath());
        }
        return results;
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(mFile);
    }

    @Override
    public OutputStream openOutputStream() throws FileNotFoundException {
        // The existing file is deleted first, so the stream always starts an empty file. If
        // opening then fails, the old contents are already gone.
        delete();
        return new FileOutputStream(mFile);
    }

    @Override
    public boolean renameTo(final String name) {
        // The new name stays in the same directory, e.g. "/x/a.rom" renamed to "b.rom" gives
        // "/x/b.rom". With no parent path, the name is used alone.
        String to = getParentPath(mFile.getPath());
        if (to != null) {
            to = to + "/" + name;
        } else {
            to = name;
        }
        File dest = new File(to);

        // An existing target is never overwritten.
        if (dest.exists()) {
            return false;
        }

        if (!mFile.renameTo(dest)) {
            return false;
        }

        // The wrapper is updated only after a successful rename, so on failure it still points at
        // the old file.
        mFile = dest;

        return true;
    }

    @Override
    public boolean moveTo(final FileEx dest) {
        // The destination's raw path is taken as a filesystem path; for a RawFileEx that is its
        // plain path.
        File destFile = new File(dest.getRawPath());
        if (destFile.exists()) {
            return false;
        }

        if (!mFile.renameTo(destFile)) {
            return false;
        }

        mFile = destFile;

        return true;
    }
}
