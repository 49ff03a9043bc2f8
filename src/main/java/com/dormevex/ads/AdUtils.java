/*
 * Sits between an activity and its banner and interstitial ads. The static part starts the Mobile
 * Ads SDK and a shared ConsentInfo. It also judges whether the device and network suit ads: a
 * non-TV touchscreen with at least 1 GiB of memory. An instance built per activity creates the ad
 * objects with the shared ConsentInfo, and the activity's resume, pause and destroy calls drive
 * interstitial loading and showing. init must run before the constructor, or the ads get a null
 * ConsentInfo and never build a request.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/*----------------------------------------------------------------------------------*/

public class AdUtils {

	/**
	 * Shared by all instances and the static helpers; it stays null until init runs with ads
	 * enabled, and the consent helpers then do nothing.
	 */
	static ConsentInfo mConsentInfo;

	protected InterstitialAds mInterstitialAd = null;
	protected BannerAds mBannerAd = null;
	private Activity mActivity;
	/**
	 * Starts false, so the first showInterstitialAd call only arms it.
	 */
	private boolean mShowAdOnResume = false;

	/**
	 * 広告バナー枠を貼り付け.
	 *
	 * @param activity      activity
	 * @param bannerAdResId バナー広告ID(0の場合は何もしない)
	 */
	public static void addAdFrame(Activity activity, int bannerAdResId) {
		if (!AdPreferences.getAdsEnabled(activity)) return;
		// A zero id means the screen has no banner slot.
		if (bannerAdResId == 0) return;
		BannerAds.addAdFrame(activity);
	}

	public static long getTotalMemorySize(Context context) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		// Total device memory in bytes as ActivityManager reports it.
		return memoryInfo.totalMem;
	}

	public static void init(Context context) {

		if (!AdPreferences.getAdsEnabled(context)) return;

		mConsentInfo = new ConsentInfo(context);

		// The completion callback is empty, so nothing here waits for initialisation to finish.
		MobileAds.initialize(context, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
	}

	public static boolean isAdConsentRequired() {
		if (mConsentInfo == null) return false;
		return mConsentInfo.isAdConsentRequired();
	}

	/**
	 * 現在の環境でAd対象かどうか判定
	 * @param context context
	 */
	public static boolean isAdSupportedPlatform(Context context) {

		// ゲームパッド優先
		if (!isExistTouchScreen(context)) return false;

		// 1G未満の場合対象外
		long totalMemorySize = getTotalMemorySize(context);
		// 1024 * 1024 * 1024 is 1,073,741,824 bytes, which still fits in an int before widening to
		// long.
		return totalMemorySize >= 1024 * 1024 * 1024;
	}

	/**
	 * 広告表示しない対象かどうかの判定
	 *
	 * @param context context
	 * @return true:機内モードON(通信無し)
	 */
	private static boolean isAirPlaneMode(Context context) {
		// Reads the global setting, using 0 (off) when it is not set.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static boolean isExistTouchScreen(Context context) {

		// テレビ時はゲームパッド固定
		UiModeManager uiManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		// TV UI mode counts as having no touchscreen even if the feature is declared.
		if (uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			return false;
		}

		// 次に、タッチパネル有無。
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	/**
	 * 広告表示しない対象かどうかの判定
	 *
	 * @param context context
	 * @return true:通信接続NG(通信無し)
	 */
	private static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// No active network yields null and counts as disconnected.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * 現在の環境で広告表示をするかの判定
	 *
	 * @param context context
	 * @return true:表示抑制
	 */
	public static boolean isRestrictionEnabled(Context context) {

		// Returns true only when ads could run here, are enabled, and the device is in airplane
		// mode or offline; an unsupported platform or disabled ads both give false.
		if (!isAdSupportedPlatform(context)) return false;

		// 広告無効
		if (!AdPreferences.getAdsEnabled(context)) return false;

		// 機内モードもしくは通信接続NG
		boolean airplaneMode = isAirPlaneMode(context);
		boolean isConnected = isNetworkConnected(context);
		return airplaneMode || !isConnected;
	}

	public static void showAdConsentForm(Activity activity, DialogInterface.OnDismissListener listener) {
		if (mConsentInfo == null) return;
		mConsentInfo.showAdConsentForm(activity, listener);
	}

	public AdUtils(Activity activity, int interstitialAdResId, int bannerAdResId) {

		// 広告部品無効
		if (!AdPreferences.getAdsEnabled(activity)) return;

		// The early return above leaves mActivity and both ad fields null; each instance method
		// checks the ad field before use.
		mActivity = activity;

		if (interstitialAdResId != 0) {
			// The listener is null, so load results only update the ad's own state.
			mInterstitialAd = new InterstitialAds(mActivity, null, mActivity.getString(interstitialAdResId), mConsentInfo);
		}

		if (bannerAdResId != 0) {
			mBannerAd = new BannerAds(mActivity, null, mActivity.getString(bannerAdResId), mConsentInfo);
		}
	}

	public void loadInterstitialAd() {
		if (mInterstitialAd == null) return;
		mInterstitialAd.loadAd();
	}

	public void onDestroy(boolean isFinishing) {
		// When finishing, a held interstitial is shown at once without the delay dialog, before
		// the ad's onDestroy runs.
		if (isFinishing) showInterstitialAd(false);
		if (mInterstitialAd == null) return;
		mInterstitialAd.onDestroy();
	}

	public void onPause() {
		if (mInterstitialAd == null) return;
		mInterstitialAd.dismissDialog();
	}

	public void onResume() {
		// Shows before loading. The first resume only arms the flag and starts a load, and a later
		// resume shows that ad behind the 1.5 s dialog and then loads the next one.
		showInterstitialAd(true);
		loadInterstitialAd();
	}

	public void resetBannerAd() {
		if (mBannerAd == null) return;
		mBannerAd.resetBannerAd();
	}

	public void setShowAdOnResume(boolean showAd) {
		mShowAdOnResume = showAd;
	}

	public void showInterstitialAd(boolean delay) {
		// Example: the first call, with the flag false, shows nothing and sets it true;
		// setShowAdOnResume(false) suppresses exactly the next call. The flag is set true even
		// when no interstitial exists.
		if (mInterstitialAd == null) {
		} else if (mShowAdOnResume) {
			mInterstitialAd.show(mActivity, delay);
		}
		mShowAdOnResume = true;
	}

}
/*-------------------------------------END LINE---------------------------------------*/
