/*
 * Common base for banner and interstitial ads. It holds the activity, an optional result listener
 * and the consent info, and builds consent-aware ad requests. It runs loadInternal only after the
 * platform and enabled checks pass. Subclasses forward load results to onAdFailedToLoad and
 * onAdLoaded, which notify the listener when one is set.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/*----------------------------------------------------------------------------------*/

abstract class BaseAd {

	public interface Listener {
		void onAdFailed(BaseAd baseAd);

		void onAdLoaded(BaseAd baseAd);
	}

	Activity mActivity;
	Listener mListener;
	ConsentInfo mConsentInfo;

	protected BaseAd(Activity activity, Listener listener, ConsentInfo consentInfo) {
		mActivity = activity;
		mListener = listener;
		mConsentInfo = consentInfo;
	}

	/**
	 * 同意状態に応じた広告リクエストを作成
	 *
	 * @return 同意情報なし:null/それ以外:AdRequest
	 */
	protected AdRequest getAdRequest() {
		// Without consent info no request is built and the subclass skips its load.
		if (mConsentInfo == null) return null;
		return getAdRequest(mConsentInfo.isPersonalizedAd());
	}

	protected AdRequest getAdRequest(boolean isPersonalizedAd) {
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		if (!isPersonalizedAd) {
			Bundle extras = new Bundle();
			// For example, with isPersonalizedAd false the request carries npa=1 for the AdMob
			// adapter, asking for non-personalized ads.
			extras.putString("npa", "1");
			adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		return adRequestBuilder.build();
	}

	public boolean isEnabledAds() {
		return AdPreferences.getAdsEnabled(mActivity);
	}

	public void loadAd() {
		// * 環境チェック
		// 広告対応外環境判定
		if (!AdUtils.isAdSupportedPlatform(mActivity)) return;

		// 広告無効
		if (!isEnabledAds()) return;
		// Reached only when the platform suits ads and they are enabled; loadInternal adds its own
		// busy and loaded checks.
		loadInternal();
	}

	protected abstract void loadInternal();

	public void onAdFailedToLoad(LoadAdError loadAdError) {
		if (mListener == null) return;
		mListener.onAdFailed(BaseAd.this);
	}

	public void onAdLoaded() {
		if (mListener == null) return;
		mListener.onAdLoaded(BaseAd.this);
	}

	public void onDestroy() {
	}
}
/*-------------------------------------END LINE---------------------------------------*/
