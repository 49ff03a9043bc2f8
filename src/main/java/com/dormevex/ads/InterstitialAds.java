/*
 * Interstitial ad loaded ahead of time and shown once. loadInternal starts an asynchronous load
 * unless one is pending or an ad is already held. The callback stores the ad, and the overridden
 * result methods clear the busy flag before notifying the listener. show displays the held ad at
 * once, or after a progress dialog and a 1.5 second delay, and each shown ad is dropped so the
 * next load can fetch another.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/*----------------------------------------------------------------------------------*/

class InterstitialAds extends BaseAd {

	private String mAdUnitId;
	private Handler mHandler;
	private InterstitialAd mInterstitialAd = null;
	private boolean mBusy = false;
	/**
	 * Created in the constructor and reused for every delayed show; it is non-cancelable and only
	 * dismissDialog closes it.
	 */
	private ProgressDialog mProgressDialog = null;

	public InterstitialAds(Activity activity, Listener listener, String adUnitId, ConsentInfo consentInfo) {
		super(activity, listener, consentInfo);
		mAdUnitId = adUnitId;
		mHandler = new Handler(Looper.getMainLooper());

		// Progress dialog
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage(activity.getString(R.string.msg_game_loading_ads));
		mProgressDialog.setCancelable(false);
	}

	private boolean showInternal(final Activity activity) {
		if (mInterstitialAd == null) return false;
		mInterstitialAd.show(activity);
		// Dropping the reference makes isLoaded false, so each ad is shown at most once and
		// loadInternal may fetch a new one.
		mInterstitialAd = null;
		return true;
	}

	public void dismissDialog() {
		if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
	}

	public boolean isLoaded() {
		return mInterstitialAd != null;
	}

	@Override
	protected void loadInternal() {
		if (mBusy) return;
		if (mAdUnitId == null) return;
		// An ad already held is kept rather than replaced.
		if (mInterstitialAd != null) return;

		// 事前広告リクエスト
		AdRequest adRequest = getAdRequest();
		if (adRequest == null) return;

		// 非同期広告ロード
		InterstitialAd.load(
				mActivity,
				mAdUnitId,
				adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						super.onAdFailedToLoad(loadAdError);
						InterstitialAds.this.onAdFailedToLoad(loadAdError);
					}

					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						super.onAdLoaded(interstitialAd);
						mInterstitialAd = interstitialAd;
						InterstitialAds.this.onAdLoaded();
					}
				}
		);
		// Cleared by the onAdFailedToLoad and onAdLoaded overrides below, which both callbacks
		// reach.
		mBusy = true;
	}

	@Override
	public void onAdFailedToLoad(LoadAdError loadAdError) {
		mBusy = false;
		super.onAdFailedToLoad(loadAdError);
	}

	@Override
	public void onAdLoaded() {
		mBusy = false;
		super.onAdLoaded();
	}

	public void show(final Activity activity, boolean isBusyWaiting) {

		if (!isEnabledAds()) return;

		// ロード未完了の場合、スルー
		if (!isLoaded()) return;

		if (isBusyWaiting) {

			// ダイアログを表示し、遅延してから広告表示
			mProgressDialog.show();
			// The delayed run goes through showInternal, which does nothing if the ad was already
			// shown in the meantime.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					InterstitialAds.this.showInternal(activity);
				}
			}, 1500);
		} else {
			InterstitialAds.this.showInternal(activity);
		}
	}

}
/*-------------------------------------END LINE---------------------------------------*/
