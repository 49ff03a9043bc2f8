/*
 * Static helpers that draw small marker bitmaps, reshape decoded bitmaps and decode a FileEx into
 * a Bitmap. BitmapCache relies on loadBitmap, getCroppedBitmap and getSquareBitmap for its loading
 * and shaping.
 */
package com.dormevex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dormevex.fileutils.FileEx;

import java.io.InputStream;

public class BitmapUtils {
    public static Bitmap createCircleBitmap(int color, float density) {
        // The side scales with density. At 2.0 the bitmap is 64 px, r is 32 and the coloured disc
        // has radius 26, leaving a 6 px black ring. ARGB_4444 keeps the corners transparent.
        int size = (int)(32.0f * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);

        Paint paint = new Paint();
        paint.setStrokeWidth(0);
        paint.setAntiAlias(true);

        Canvas c = new Canvas(bitmap);

        //Frame
        paint.setColor(Color.BLACK);
        int r = size / 2;
        c.drawCircle(r, r, r, paint);
        //Color
        paint.setColor(color);
        c.drawCircle(r, r, r - (int)(3.0f * density), paint);

        return bitmap;
    }

    public static Bitmap createBlankBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    }

    //角丸BMPを返す
    public static Bitmap getCroppedBitmap(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Rect rect = new Rect(0, 0, w, h);
        RectF rectf = new RectF(0, 0, w, h);
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        //maskをセット
        paint.setAntiAlias(true);
        // The corner radius is h / 20 in integer division: a 100 px tall image gets 5 px corners,
        // and one under 20 px gets square corners.
        float px = h / 20;
        canvas.drawRoundRect(rectf, px, px, paint);
        // SRC_IN keeps the source only where the rounded mask was drawn, so pixels outside the
        // corners stay transparent in the ARGB_8888 output.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        //元画像をそのまま合成
        canvas.drawBitmap(bmp, rect, rect, paint);
        return output;
    }

    public static Bitmap getSquareBitmap(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Rect rect;
        // Crops the centred square whose side is the shorter edge. For 200x100, x is 100 and
        // halfSide is 50, giving a rect of 50..150 by 0..100.
        if(w > h) {
            //横長
            int x = w / 2;
            int halfSide = h / 2;
            rect = new Rect(x - halfSide, 0, x + halfSide, h);
        } else {
            //縦長
            int y = h / 2;
            int halfSide = w / 2;
            rect = new Rect(0, y - halfSide, w, y + halfSide);
        }
        //Rectの大きさでBMPを切りとる
        Matrix mtx = new Matrix();
        return Bitmap.createBitmap(bmp, rect.left, rect.top, rect.width(), rect.height(), mtx, true);
    }

    //Load
    public static Bitmap loadBitmap(Context context, FileEx filename, BitmapFactory.Options opt) {
        // Without options, decodes with the same unscaled RGB_565 settings that BitmapCache uses.
        if(opt == null) {
            opt = new BitmapFactory.Options();
            opt.inScaled = false;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        try {
            InputStream is = filename.openInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
            is.close();
            return bmp;
        } catch(Exception e) {
            // Any failure, such as an unreadable file, yields null, which BitmapCache treats as a
            // miss.
            return null;
        }
    }
}
