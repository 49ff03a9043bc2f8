/*
 * Caches decoded bitmaps in an LRU map keyed by file path. On a miss, getBitmap loads the file as
 * unscaled RGB_565, reshapes it according to the current type and stores the result. setType
 * empties the cache because keys do not record the type, and update drops and reloads a single
 * file.
 */
package com.dormevex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.dormevex.fileutils.FileEx;

public class BitmapCache extends LruCache<String, Bitmap> {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ROUND = 1;
    public static final int TYPE_SQUARE = 2;

    Context mContext;
    BitmapFactory.Options mOptions = new BitmapFactory.Options();
    Bitmap mBlankBitmap;
    int mBitmapType = TYPE_NORMAL;

    public BitmapCache(Context context) {
        // Capacity is 256 entries whatever the bitmap sizes, because sizeOf is not overridden and
        // counts each entry as 1.
        super(256);
        mContext = context;
        mOptions.inScaled = false;
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        mBlankBitmap = BitmapUtils.createBlankBitmap(1, 1);
    }

    private String getKeyName(FileEx file) {
        return file.getPath();
    }

    /**
     * Evicted bitmaps are not recycled here, so bitmaps handed out earlier are left untouched.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
    }

    public void clear() {
        evictAll();
    }

    /**
     * Missing files and failed decodes return null without being cached, so the next call reads
     * the file again.
     */
    public Bitmap getBitmap(FileEx filename) {
        if(filename == null) {
            return null;
        }
        Bitmap ret = null;

        String key = getKeyName(filename);
        ret = get(key);
        if(ret != null) {
            return ret;
        }

        if(!filename.exists()) {
            return null;
        }

        //Load
        Bitmap bmp = BitmapUtils.loadBitmap(mContext, filename, mOptions);
        if(bmp == null) {
            return null;
        } else {
            switch(mBitmapType) {
                case TYPE_NORMAL:
                    ret = bmp;
                    break;
                case TYPE_ROUND:
                    // TYPE_ROUND keeps the whole image with rounded corners, while TYPE_SQUARE
                    // keeps a centred square crop. In both cases the decoded source is recycled
                    // and only the result is cached.
                    ret = BitmapUtils.getCroppedBitmap(bmp);
                    bmp.recycle();
                    break;
                case TYPE_SQUARE:
                    ret = BitmapUtils.getSquareBitmap(bmp);
                    bmp.recycle();
                    break;
            }
        }
        put(key, ret);

        return ret;
    }

    public Bitmap getBlankBitmap() {
        return mBlankBitmap;
    }

    /**
     * Never reads the disk. Like isCached, a hit through get also marks the entry as most recently
     * used.
     */
    public Bitmap getCachedBitmap(FileEx filename) {
        if(filename == null) {
            return null;
        }

        String key = getKeyName(filename);
        return get(key);
    }

    public boolean isCached(FileEx filename) {
        String key = getKeyName(filename);
        Bitmap bitmap = get(key);
        return bitmap != null;
    }

    public void remove(FileEx filename) {
        String key = getKeyName(filename);
        remove(key);
    }

    public void setType(int type) {
        mBitmapType = type;
        clear();
    }

    public void update(FileEx filename) {
        remove(filename);
        getBitmap(filename);
    }
}
