/*
 * Follows the notification service that an opened game asks the system to start. The helper takes
 * that queued start and creates the service the way the system would. The tests then check the
 * foreground notification's title, text, ongoing flag and picture, and that its tap leads back
 * through the launcher to the running game. They also check that the game's exit stops the service
 * and clears its notification, and that removing the task closes the ROM and stops the service.
 */
package com.dormevex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.dormevex.activity.RomListActivity;
import com.dormevex.activity.SystemDriver;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void showsTheRunningGameRefreshesItsPictureAndReturnsToIt() throws Exception {
		ActivityController<?> game = SystemDriver.launch();
		ServiceController<NotifyService> service = startedService();
		Notification shown = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("rom", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.msg_notify_content), shown.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Before the game is left, the notification carries no picture.
		assertNull(shown.extras.get(Notification.EXTRA_PICTURE));

		// leaving the game saves the auto state with its picture and sends ACTION_SYNC
		game.pause();
		// Idling runs the work posted by the pause, so the refreshed notification is there to
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Notification refreshed = shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(refreshed.extras.get(Notification.EXTRA_PICTURE));

		// a tap opens the app, whose launcher leaves at once for the running game
		Intent tap = shadowOf(refreshed.contentIntent).getSavedIntent();
		assertEquals(RomListActivity.class.getName(), tap.getComponent().getClassName());
		// Only create is run: the launcher must decide at once to finish, while the engine stays
		// open, so the tap does not close the game.
		assertTrue(Robolectric.buildActivity(RomListActivity.class, tap).create().get().isFinishing());
		assertTrue(EmuEngine.isOpened());
		game.stop().destroy();
	}

	@Test
	public void endsWithTheGame() throws Exception {
		ActivityController<?> game = SystemDriver.launch();
		ServiceController<NotifyService> service = startedService();
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// The foreground service posts the only notification the manager holds.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());

		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The game's exit asks the system to stop the service; the stop is only recorded here, so
		// the test destroys the service itself and then expects no notifications.
		assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		game.pause().stop().destroy();
	}

	@Test
	public void removingTheTaskClosesTheRom() throws Exception {
		ActivityController<?> game = SystemDriver.launch();
		ServiceController<NotifyService> service = startedService();
		// the recents screen stops the game before its task is swiped away
		game.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		// The task removal is delivered straight to the service, with the intent of the stopped
		// game.
		service.get().onTaskRemoved(game.get().getIntent());
		assertFalse(EmuEngine.isOpened());
		// After the removal the ROM is closed and the service stopped itself, with no stop
		// requested from outside.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		game.destroy();
	}

	// The system creates the service that the opened game asked for.
	private ServiceController<NotifyService> startedService() {
		// Takes the next queued service start, so it must follow the launch that queued it; any
		// other component fails the check. The service is then created and given one start command
		// with flags 0 and start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(NotifyService.class, started).create().startCommand(0, 1);
	}
}
