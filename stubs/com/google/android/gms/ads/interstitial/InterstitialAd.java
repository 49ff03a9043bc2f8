// Stand-in for the Google Mobile Ads SDK (not served by the registry): no ad ever loads.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

	/**
	 * The failure is posted, so it arrives after load returns, as a real load would.
	 */
	public static void load(Context context, String adUnitId, AdRequest adRequest, final InterstitialAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// This always fails, unlike the SDK, which can load an ad.
				callback.onAdFailedToLoad(new LoadAdError());
			}
		});
	}

	public abstract void show(Activity activity);
}
