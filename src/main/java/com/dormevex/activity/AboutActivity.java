/*
 * Fills the about screen: once the base class has set up the toolbar, it reads the package's
 * version, icon and label from the PackageManager and writes them into the layout. It hides the
 * scoped-storage note when storage runs in legacy mode, and turns the privacy text into a tappable
 * link.
 */
package com.dormevex.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.grant.DirGrantMan;

public class AboutActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
		setToolBar(R.id.toolbar);

		String app_name = "";
		PackageInfo pkgInfo;
		Drawable appIcon;
		// All lookups run before any view is touched, so a NameNotFoundException returns early and
		// leaves every view with its layout defaults rather than half-filled.
		try {
			pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appIcon = getPackageManager().getApplicationIcon(getPackageName());

			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			app_name = getPackageManager().getApplicationLabel(appInfo)
					.toString();

		} catch (PackageManager.NameNotFoundException e) {
			return;
		}

		// set app name & version
		TextView tv_name = (TextView) findViewById(R.id.about_text_name);
		tv_name.setText(app_name);

		TextView tv_version = (TextView) findViewById(R.id.about_text_version);
		// For example, versionName "1.2" and versionCode 12 give "1.2  (12)".
		String about_version = pkgInfo.versionName + "  (" + pkgInfo.versionCode + ")";
		tv_version.setText(about_version);
		
		// scoped storage
		if (DirGrantMan.isExternalStorageLegacy()) {
			TextView tv_scoped_storage = (TextView) findViewById(R.id.about_text_scoped_storage);
			tv_scoped_storage.setVisibility(View.GONE);
		}

		// set app icon
		ImageView iv = (ImageView) findViewById(R.id.about_image);
		iv.setImageDrawable(appIcon);

		// set link
		MovementMethod mm = LinkMovementMethod.getInstance();
		TextView tv_link = (TextView) findViewById(R.id.textView_privacy_policy);

		// Without LinkMovementMethod, the anchor from Html.fromHtml shows as link text but taps do
		// nothing.
		tv_link.setMovementMethod(mm);
		tv_link.setText(Html.fromHtml("<a href=\"https://apps.example/privacy-policy\">Privacy Policy</a>"));

	}
}
