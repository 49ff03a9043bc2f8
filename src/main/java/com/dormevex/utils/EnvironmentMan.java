/*
 * Static checks of the running platform and device, plus lookups that depend on the app package:
 * its name, default ROM folder and notification icon. The version checks compare SDK_INT against
 * API levels. startService uses one of these checks to pick the start call the platform requires.
 */
package com.dormevex.utils;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.dormevex.emu.R;
import com.dormevex.grant.DirGrantMan;

public class EnvironmentMan {
    //OSチェック
    public static boolean isAndroidROrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isNougat1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /**
     * From Oreo on, a service started in the foreground must call startForeground shortly after
     * starting, or the system stops it.
     */
    public static ComponentName startService(Context context, Intent intent) {
        if(EnvironmentMan.isOreoOrLater()) {
            return context.startForegroundService(intent);
        } else {
            return context.startService(intent);
        }
    }

    public static String getAppName(Context context) {
        Resources res = context.getResources();
        // Looked up by name, so the string resolves in whichever app package is running.
        int id = res.getIdentifier("app_name","string",context.getPackageName());
        return context.getString(id);
    }

    public static String getDefaultRomDir() {
        String ret;
        // Legacy external storage mode starts at the root path; otherwise the default folder comes
        // from DirGrantMan.
        if(DirGrantMan.isExternalStorageLegacy()) {
            ret = "/";
        } else {
            //DirGrantMan使え
            ret = DirGrantMan.getDefSaveDir();
        }
        return ret;
    }

    /**
     * Each app package and its lite variant share one icon, and any unknown package gets the
     * generic notification icon.
     */
    public static int getNotifyIconId(Context context) {
        String pkgName = context.getPackageName();
        if(pkgName.equals("com.dormevex.johngba") || pkgName.equals("com.dormevex.johngbalite")) {
            return R.drawable.icon_a_gba;
        } else if(pkgName.equals("com.dormevex.johngbc") || pkgName.equals("com.dormevex.johngbclite")) {
            return R.drawable.icon_a_gbc;
        } else if(pkgName.equals("com.dormevex.johnsnes") || pkgName.equals("com.dormevex.johnsneslite")) {
            return R.drawable.icon_a_sfc;
        } else if(pkgName.equals("com.dormevex.johnnes") || pkgName.equals("com.dormevex.johnneslite")) {
            return R.drawable.icon_a_nes;
        } else {
            return R.drawable.icon_notify;
        }
    }

    //UIチェック
    public static boolean hasRoundedCornersDisplay(Context context) {
        DisplayManager mgr = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        // The check is long side over short side, so 2160x1080 gives 2.0 and counts as true.
        Display disp = mgr.getDisplay(Display.DEFAULT_DISPLAY);
        Point pt = new Point();
        disp.getRealSize(pt);
        // Taking the longer and shorter sides gives the same result in portrait and landscape, and
        // getRealSize includes the system bar areas.
        float x = (pt.y > pt.x) ? pt.y : pt.x;
        float y = (pt.y > pt.x) ? pt.x : pt.y;
        float ratio = x / y;
        return ratio >= 2.0f;
    }

    public static boolean isExistTouchScreen(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // TV mode reports no touch screen even when the package manager lists the feature.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }
}
