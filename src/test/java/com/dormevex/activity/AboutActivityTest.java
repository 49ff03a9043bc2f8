/*
 * Opens AboutActivity under Robolectric and checks that the action bar, the app name, the version
 * text, the icon and the privacy policy link are shown.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevex.emu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void showsNameVersionIconAndPrivacyLink() {
		// the system's part: Robolectric's package manager only knows an app icon it is given
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.mipmap.ic_launcher));

		// setup drives the activity through create, start and resume, so its views are laid out
		// and filled.
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertNotNull(a.getSupportActionBar());
		assertEquals(a.getString(R.string.app_name), ((TextView) a.findViewById(R.id.about_text_name)).getText().toString());
		// Checks the exact version text, with its spacing, that the version view shows.
		assertEquals("v2.13  (2130)", ((TextView) a.findViewById(R.id.about_text_version)).getText().toString());
		assertNotNull(((ImageView) a.findViewById(R.id.about_image)).getDrawable());
		assertTrue(((TextView) a.findViewById(R.id.textView_privacy_policy)).getText().toString().contains("Privacy"));
	}
}
