// Stand-in for the Google Mobile Ads SDK (not served by the registry): no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private AdListener mAdListener;
	private AdSize mAdSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public AdSize getAdSize() {
		return mAdSize;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	/**
	 * The failure is posted, so it arrives after loadAd returns, as a real load would.
	 */
	public void loadAd(AdRequest adRequest) {
		if (mAdListener == null) return;
		final AdListener listener = mAdListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// This always fails, unlike the SDK, which can load an ad.
				listener.onAdFailedToLoad(new LoadAdError());
			}
		});
	}
}
