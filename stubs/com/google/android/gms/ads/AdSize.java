// Stand-in for the Google Mobile Ads SDK (not served by the registry): no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

	/**
	 * Every banner is 50 dp high, whatever the width.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize();
	}

	public int getHeight() {
		// The SDK's adaptive height varies with the width.
		return 50;
	}
}
