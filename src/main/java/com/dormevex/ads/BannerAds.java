/*
 * Banner ad placed in an AdFrameLayout inserted into the activity's content. Construction rebuilds
 * the layout and attaches an AdView whose listener keeps the busy and loaded flags. loadInternal
 * sets the adaptive size from the frame width once and requests a single ad. resetBannerAd hides
 * the frame in landscape, or shows it and loads in portrait.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/*----------------------------------------------------------------------------------*/

public class BannerAds extends BaseAd {

	AdFrameLayout mAdFrame;
	AdView mAdView;
	/**
	 * True while a request is in flight; either listener callback clears it.
	 */
	boolean mBusy = false;
	/**
	 * Set only by a successful load, after which loadInternal makes no further request; a failure
	 * leaves it false, so a later call retries.
	 */
	boolean mLoaded = false;

	protected BannerAds(Activity activity, Listener listener, String adUnitId, ConsentInfo consentInfo) {
		super(activity, listener, consentInfo);

		// 広告枠準備
		mAdFrame = addAdFrame(activity);

		// 広告準備
		mAdView = new AdView(activity);
		mAdView.setAdUnitId(adUnitId);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				BannerAds.this.mBusy = false;
				BannerAds.this.onAdFailedToLoad(loadAdError);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				BannerAds.this.mBusy = false;
				BannerAds.this.mLoaded = true;
				BannerAds.this.onAdLoaded();
			}
		});

		// mAdViewをmAdFrameに
		FrameLayout.LayoutParams adParam = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM);
		// Bottom gravity keeps the banner at the lower edge when the frame is taller than the ad,
		// as when a cutout height is added.
		mAdFrame.addView(mAdView, adParam);
		mAdFrame.setBackgroundColor(Color.parseColor("#000000"));
	}

	/**
	 * Add AdFrame to Base view.
	 */
	public static AdFrameLayout addAdFrame(Activity activity) {

		// The content root's first child must be a LinearLayout; any other type throws
		// ClassCastException here.
		final LinearLayout baseView = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		View baseChild = baseView.getChildAt(0);
		// The existing first child is removed and re-added after the frame, so the frame takes
		// index 0 and the original content follows it at MATCH_PARENT size.
		baseView.removeView(baseChild);

		final AdFrameLayout adFrame = new AdFrameLayout(activity);
		LinearLayout.LayoutParams adFrameParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		baseView.addView(adFrame, adFrameParam);
		baseView.addView(baseChild, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		return adFrame;
	}

	private AdSize getAdSize() {
		int viewWidth = mAdFrame.getWidth();
		// Before layout the width is 0, so null makes loadInternal wait for a later call. The
		// height stays 0 until the ad has a size, so it is not waited for.
		if (viewWidth == 0) {
			return null;
		}

		float density = mActivity.getResources().getDisplayMetrics().density;  // 密度
		// For example, a 720 px wide frame at density 2.0 gives 360 dp.
		int screenWidthInDp = (int) (viewWidth / density);  // デバイスの幅を取得(dp)

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
				mActivity, screenWidthInDp);
	}

	private boolean isLandscape() {
		return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	protected void loadInternal() {
		if (mBusy) return;
		if (mLoaded) return;

		// A size is chosen only while the AdView has none, so later calls keep the first size even
		// after rotation.
		if (mAdView.getAdSize() == null) {
			AdSize adSize = getAdSize();
			if (adSize == null) return;
			mAdView.setAdSize(adSize);
		}

		// 事前広告リクエスト
		AdRequest adRequest = getAdRequest();
		// A null request means no ConsentInfo was given, so nothing loads and mBusy stays false.
		if (adRequest == null) return;

		// 非同期広告ロード
		mAdView.loadAd(adRequest);
		// Set after loadAd returns; the listener clears it when the result arrives.
		mBusy = true;
	}

	public void resetBannerAd() {
		// GONE removes the frame from layout in landscape; portrait shows it and loads through
		// BaseAd.loadAd with its platform and enabled checks.
		if (isLandscape()) {
			mAdFrame.setVisibility(View.GONE);
		} else {
			mAdFrame.setVisibility(View.VISIBLE);
			loadAd();
		}
	}
}
/*-------------------------------------END LINE---------------------------------------*/
