package com.dormevex.activity;

import android.os.Bundle;

import com.dormevex.emu.R;
import com.dormevex.ui.SettingFragment;

// Settings screen: the toolbar and the framework SettingFragment
public class SettingActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout has to be set first, since the toolbar and the fragment container are looked
		// up in it.
		setContentView(R.layout.activity_setting);
		setToolBar(R.id.toolbar);
		setTitle(R.string.text_title_settings);

		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.setting_container, new SettingFragment()).commit();
		}
	}
}
