/*
 * Runs the whole app for a while and records what it shows: it launches as the launcher does, lets
 * three seconds pass, draws the window into a bitmap saved as a PNG, prints which screen and ROM
 * are up, then backs out through the exit dialog. NATIVE graphics mode makes the drawing produce
 * real pixels.
 */
package com.dormevex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.dormevex.engine.EmuEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program in its host: mvn -B test -Dtest=StartProgram. It launches the app as the
 * launcher does, lets the game run, writes target/start-screen.png and leaves with BACK and
 * "exit with save".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
	@Test
	public void start() throws Exception {
		ActivityController<? extends Activity> controller = SystemDriver.launch();
		Activity top = controller.get();
		// The condition is never true, so idleUntil returns only after the full 3000 ms.
		SystemDriver.idleUntil(() -> false, 3000);	// the game runs 3 seconds

		View decor = top.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		if (top instanceof GameActivity) {
			// GL does not render here: the last frame goes where the renderer draws it
			GameActivity game = (GameActivity) top;
			// The layout's item 9 rect is shifted by the view's position in the window so it lines
			// up with the decor bitmap.
			Rect rect = new Rect(game.mLayout.getItemRect(9));
			int[] at = new int[2];
			game.mView.getLocationInWindow(at);
			rect.offset(at[0], at[1]);
			Bitmap frame = game.mView.createScreenBitmap();
			// The frame is painted only if the view gave one and the rect's centre is black in
			// RGB, so pixels already drawn there are not covered.
			if (frame != null && (screen.getPixel(rect.centerX(), rect.centerY()) & 0xFFFFFF) == 0) {
				canvas.drawBitmap(frame, null, rect, null);
			}
		}
		File png = new File("target/start-screen.png");
		try (FileOutputStream os = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, os);
		}

		System.out.println("Screen: " + top.getClass().getSimpleName() + ", ROM "
				+ (EmuEngine.isOpened() ? "open: " + EmuEngine.getCurROMFullPath() : "not open")
				+ ", frames run: " + EmuEngine.getTotalFrames() + ", picture: " + png.getAbsolutePath());

		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// BACK opens the exit dialog, and its positive button is exit with save.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The controller is torn down only if the activity is finishing.
		if (top.isFinishing()) {
			controller.pause().stop().destroy();
		}
		System.out.println("Left with BACK and exit with save: ROM " + (EmuEngine.isOpened() ? "still open" : "closed"));
	}
}
