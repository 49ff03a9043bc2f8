/*
 * Static wrappers for the Android 8 notification channel and builder constructors and for
 * flag-taking receiver registration on a NotifyService; each passes its arguments through
 * unchanged.
 */
package com.dormevex.fileutils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dormevex.service.NotifyService;

public final class NotificationApis {
    // Android 8 Channel
    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    // Android 8 Builder
    public static Notification.Builder newBuilder(Context context, String id) {
        return new Notification.Builder(context, id);
    }

    // Android 8 Register
    public static Intent registerReceiver(NotifyService notifyService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        // Returns what the service's registerReceiver returns, which for Context.registerReceiver
        // is a sticky intent matching the filter, or null.
        return notifyService.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static void touch() {
    }

    public static void touchAgain() {
    }
}
