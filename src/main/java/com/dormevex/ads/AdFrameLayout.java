/*
 * Frame that sizes itself to hold an anchored adaptive banner. It listens for window insets to
 * record the top display-cutout height. In onMeasure it derives the banner height from its
 * measured width and forces that height, adding the cutout height on Vanilla Ice Cream and later.
 * The incoming height spec is replaced, so a parent cannot give it any other height.
 */
package com.dormevex.ads;

import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

/*----------------------------------------------------------------------------------*/

public class AdFrameLayout extends FrameLayout implements View.OnApplyWindowInsetsListener {

	/**
	 * Top display-cutout inset in pixels, updated only on API 30 (R) and later; below that it
	 * stays 0.
	 */
	private int mStatusBarHeight = 0;

	public AdFrameLayout(Context context) {
		super(context);
		setOnApplyWindowInsetsListener(this);
	}

	public AdFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnApplyWindowInsetsListener(this);
	}

	public static int getStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Looks up the platform status bar dimension by name and yields 0 when no such resource id
		// is found.
		return (resourceId > 0) ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Cutout display.
			Insets cutoutInsets = insets.getInsets(
					WindowInsets.Type.displayCutout());
			mStatusBarHeight = cutoutInsets.top;
		}
		// The insets are returned as received; only the cutout top is read from them.
		return insets;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float density = displayMetrics.density;

		// Calculate the view width in DP for current orientation.
		int widthPixels = MeasureSpec.getSize(widthMeasureSpec);
		// Pixels to dp, truncated: 1080 px at density 2.625 gives 411 dp.
		int adWidth = (int) (widthPixels / density);
		// Get the ad size with {adWidth} and the current orientation.
		AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);

		// Back to pixels, truncated: if the ad size reports 60 dp, density 2.625 gives 157 px.
		int adPixelHeight = (int) (density * adSize.getHeight());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			// Android 15+ = Vanilla Ice Cream.
			// カットアウトの高さを加算
			adPixelHeight += mStatusBarHeight;
		}

		// Set ad exclusive height.
		int adHeightMeasureSpec = MeasureSpec.makeMeasureSpec(adPixelHeight, MeasureSpec.EXACTLY);
		// EXACTLY makes the frame take that height whatever its parent offered.
		super.onMeasure(widthMeasureSpec, adHeightMeasureSpec);
	}
}
/*-------------------------------------END LINE---------------------------------------*/
