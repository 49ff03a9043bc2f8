package com.dormevex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The system's part of a start under Robolectric: a phone with a touch screen whose user allows
 * notifications, the launcher's intent, the start of each activity the app asks for with the
 * intent it gave, the end of finished ones, window focus and the passing of time.
 */
public final class SystemDriver {
	private SystemDriver() {
	}

	/** Launches the app as the launcher does and follows it from RomListActivity to the game. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

		ActivityController<? extends Activity> list = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// the system ends an activity that finishes, without waiting for what it started
		idleUntil(() -> {
			if (list.get().isFinishing() && !list.get().isDestroyed()) {
				list.pause().stop().destroy();
			}
			return shadowOf(app).peekNextStartedActivity() != null;
		}, 5000);
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? list : start(intent);
	}

	/** Creates, resumes and focuses the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().windowFocusChanged(true);
	}

	/** Runs the main looper with the clock for up to timeoutMs until done holds. */
	public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		return true;
	}
}
