/*
 * Runs a foreground service that keeps an ongoing notification for the ROM currently loaded in
 * EmuEngine; tapping the notification leads back to the ROM list. onCreate creates the
 * notification channel, registers a receiver for ACTION_SYNC and calls startForeground. Each
 * ACTION_SYNC broadcast rebuilds the notification from the current ROM name, type and auto-save
 * screenshot. onDestroy drops the foreground notification and unregisters the receiver, and
 * removing the task closes the ROM and stops the service. Static helpers post or cancel the same
 * notification outside the service, but only on Android 14 and later.
 */
package com.dormevex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;

import com.dormevex.activity.RomListActivity;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.ui.ThemeMan;
import com.dormevex.utils.BitmapUtils;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.RomStateUtil;

public class NotifyService extends Service {

	/**
	 * Registered in onCreate and unregistered in onDestroy; the same instance must be used for
	 * both calls.
	 */
	private SyncEventReceiver mReceiver = new SyncEventReceiver();
	/**
	 * Builder of the notification currently shown in the foreground; replaced on each rebuild and
	 * cleared when the foreground state ends.
	 */
	private Notification.Builder mBuilder = null;

	// Notificationの識別子
	private static final int NOTIFY_ID = 1;

	/**
	 * Broadcast action that makes a running service rebuild its notification; the receiver is
	 * registered as not exported, so it listens for broadcasts from this app.
	 */
	public static final String ACTION_SYNC = NotifyService.class.getName() + ".SYNC";


	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only used in started form.
		return null; // 何もしない
	}

	/**
	 * Reads the ROM name, type and screenshot from EmuEngine at call time, so the notification
	 * must be rebuilt whenever the current ROM changes.
	 */
	private static Notification.Builder createNotificationBuilder(
		Context context
	) {
		Intent intent = new Intent(context, RomListActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// FLAG_UPDATE_CURRENT lets a rebuilt notification update the existing PendingIntent with
		// request code 0 instead of keeping stale extras.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Bitmap bmp = loadScreenBitmap(context);

		Notification.Builder builder;
		// On Oreo and later the builder needs a channel ID; it reads the same string resource as
		// createNotificationChannel, so both must stay identical for the notification to appear.
		if (EnvironmentMan.isOreoOrLater()) {
			builder = new Notification.Builder(
									context,
									context.getString(R.string.notify_channel_name));
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setOngoing(true);
		builder.setContentIntent(pending);
		builder.setSmallIcon(EnvironmentMan.getNotifyIconId(context));
		// When no screenshot could be loaded, the notification gets neither a large icon nor the
		// big picture style.
		if (bmp != null) {
			builder.setLargeIcon(bmp);
			builder.setStyle(new Notification.BigPictureStyle().bigLargeIcon(bmp).bigPicture(bmp));
		}

		String romName = EmuEngine.getCurROMName();

		// Nougat and later show the ROM name as title with a fixed message; earlier versions show
		// the app name as title and put the ROM name into the text.
		if (EnvironmentMan.isNougatOrLater()) {
			builder.setContentTitle(romName);
			builder.setContentText(context.getString(R.string.msg_notify_content));
		} else {
			builder.setContentTitle(EnvironmentMan.getAppName(context));
			builder.setContentText(romName + " " + context.getString(R.string.msg_notify_running));
		}

		int color = ThemeMan.getRomThemeColor(context, EmuEngine.getCurROMType());
		// Oreo and later use the ROM theme color as a colorized background; 7.1 only sets the
		// color, and older versions set none.
		if (EnvironmentMan.isOreoOrLater()) {
			builder.setColor(color);
			builder.setColorized(true);
		} else if (EnvironmentMan.isNougat1OrLater()) {
			builder.setColor(color);
		}

		return builder;
	}

	/**
	 * Returns the auto-save screenshot of the current ROM, or null on any exception, so a failed
	 * load never stops the notification from being built.
	 */
	private static Bitmap loadScreenBitmap(Context context) {
		Bitmap bmp;
		try {
			bmp = BitmapUtils.loadBitmap(context,
							FileNameMan.getAutoSaveBitmapFile(
								context, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType()),
							null);
		} catch (Exception e) {
			bmp = null;
		}

		return bmp;
	}

	/**
	 * Registers a low-importance channel whose ID is the notify_channel_name string; before Oreo
	 * channels do not exist, so nothing happens. Private lock screen visibility hides the content
	 * on secure lock screens.
	 */
	public static void createNotificationChannel(
		Context context
	) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationChannel notificationChannel = new NotificationChannel(
															context.getString(R.string.notify_channel_name),
															context.getString(R.string.title_notify_channel),
															NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	private void showNotificationForService() {
		mBuilder = createNotificationBuilder(this);
		// Using the fixed NOTIFY_ID means later calls replace the shown notification rather than
		// adding another one.
		startForeground(NOTIFY_ID, mBuilder.build());
	}

	// Util
	public static void showNotification(Context context) {
		// Android 14以降のみ
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created first so the notify call also works when the service has never
		// run.
		createNotificationChannel(context);
		notificationManager.notify(NOTIFY_ID, createNotificationBuilder(context).build());
	}

	private void deleteNotificationForService() {
		// Passing true also removes the notification before the builder is dropped.
		stopForeground(true);
		mBuilder = null;
	}

	/**
	 * The flags argument is only passed on Oreo and later, where the three-argument
	 * registerReceiver exists; older versions register without it.
	 */
	public Intent registerReceiverInternal(BroadcastReceiver receiver, IntentFilter filter, int flags) {
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = registerReceiver(receiver, filter, flags);
		} else {
			intent = registerReceiver(receiver, filter);
		}

		return intent;
	}

	// Util
	public static void deleteNotification(Context context) {
		// Android 14以降のみ
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not only the one with
		// NOTIFY_ID.
		notificationManager.cancelAll();
	}

	@Override
	public void onCreate() {
		// Create Notification Channel
		createNotificationChannel(this);

		// Receiver
		IntentFilter filter = new IntentFilter(ACTION_SYNC);
		// RECEIVER_NOT_EXPORTED keeps other apps from delivering ACTION_SYNC on versions that
		// honor the flag.
		registerReceiverInternal(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

		// Foreground Service
		showNotificationForService();
	}

	@Override
	public void onDestroy() {
		deleteNotificationForService();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		// エミュレーション終了
		RomStateUtil.closeROM(this);

		// Swiping the app from recents ends emulation first, then stops the service, which runs
		// onDestroy and removes the notification.
		stopSelf(); // Service終了
	}

	////////////////////////////////////////////////////////////////////////////////
	// Classes
	//

	private class SyncEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each sync broadcast rebuilds the notification from EmuEngine's current state and
			// re-posts it under the same ID.
			showNotificationForService();
		}
	}
}
