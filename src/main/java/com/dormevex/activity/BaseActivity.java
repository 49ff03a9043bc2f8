package com.dormevex.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dormevex.emu.R;
import com.dormevex.ui.ThemeMan;

/**
 * Base for the app's activities: applies the saved theme, handles toolbar fullscreen in landscape
 * and maps result callbacks onto onActivityResult.
 */
public class BaseActivity extends AppCompatActivity {
    protected Toolbar mToolBar = null;
    /**
     * Subclasses set this false before super.onCreate() to keep their own theme from the manifest.
     */
    protected boolean mDefaultTheme = true; // default theme

    // get display density
    public float getLayoutDensity() {

        // dimen.dimen_one_dp should be 1.0 in xml
        return getResources().getDimension(R.dimen.dimen_one_dp);
    }

    // check landscape or not
    protected boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    // override

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // only for activities that use a toolbar
        if (mToolBar != null) {
            // check if landscape
            setFullscreen(isLandscape());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set current theme
        if (mDefaultTheme) {
            int themeIndex = ThemeMan.getThemeIndex(this);
            int theme_id = ThemeMan.getThemeId(themeIndex);
            // setTheme must run before setContentView in the subclass, which is why it is done in
            // this onCreate.
            setTheme(theme_id);
        }
    }

    // for full screen ( hide toolbar )
    protected void setFullscreen(boolean f) {
        if (f) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // apply navigation bar insets as padding of the content view
    protected void setPaddingForNavBar() {
        // only for Android 15 above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            final Insets navBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

            // set padding for each side
            v.setPadding(navBars.left, navBars.top, navBars.right, navBars.bottom);
            // Insets are returned unconsumed so child views still receive them.
            return windowInsets;
        });
    }

    // initialize toolbar
    protected void setToolBar(int toolbar_id) {
        mToolBar = (Toolbar) findViewById(toolbar_id);
        setSupportActionBar(mToolBar);

        // see if show it on fullscreen mode or not
        setFullscreen(isLandscape());

        // set padding for navigation bar
        setPaddingForNavBar();
    }

    /**
     * Only one request code is kept, so a second launch before the first result returns reports
     * both results with the later code.
     */
    int mRequestCode; // for startActivityForResult2()
    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * reaches STARTED.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    BaseActivity.this.onActivityResult(mRequestCode, result.getResultCode(), result.getData());
                }
            });

    // use it to start an activity to get its result. For androidx
    public void startActivityForResult2(Intent intent, int requestCode) {
        mRequestCode = requestCode;
        mStartForResult.launch(intent);
    }


}
