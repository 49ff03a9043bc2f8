/*
 * Wraps the User Messaging Platform consent state for ads. showAdConsentForm puts up a
 * non-cancelable progress dialog and refreshes the consent information. When consent is REQUIRED
 * it loads and shows the consent form. Each success, failure or form dismissal ends by closing the
 * dialog, which is where the caller's dismiss listener runs. Error codes from those callbacks land
 * in mLastError, which isAdConsentRequired reads and clears, while isPersonalizedAd reads the
 * consent status alone.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/*----------------------------------------------------------------------------------*/

public class ConsentInfo {

	Context mContext;
	Handler mHandler = null;
	/**
	 * Obtained once at construction and read by the status checks and the update request.
	 */
	ConsentInformation mConsentInfoInst = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Latest error code from a UMP callback, 0 when the callback carried no error; a nonzero value
	 * makes the next isAdConsentRequired return false once.
	 */
	private int mLastError = 0;

	ConsentInfo(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
		mConsentInfoInst = UserMessagingPlatform.getConsentInformation(context);
	}

	private void dismissProgressDialog() {
		// Skips when no dialog is showing; the dismissal and the reset to null are posted to the
		// main looper, so they run on the main thread whichever thread calls this.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			});
		}
	}

	private void loadConsentForm(final Activity activity) {

		// Loads a consent form. Must be called on the main thread.
		UserMessagingPlatform.loadConsentForm(
				activity,
				new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
					@Override
					public void onConsentFormLoadSuccess(ConsentForm consentForm) {
						showConsentForm(activity, consentForm);
					}
				},
				new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
					@Override
					public void onConsentFormLoadFailure(FormError formError) {
						// A failed form load records its code and ends the flow by closing the
						// dialog without showing a form.
						mLastError = (formError == null) ? 0 : formError.getErrorCode();
						dismissProgressDialog();
					}
				});
	}

	private void requestConsentInfoUpdate(final Activity activity, DialogInterface.OnDismissListener listener) {

		// With ads disabled this returns before any dialog exists, so the caller's listener is
		// never called.
		if (!AdPreferences.getAdsEnabled(mContext)) return;

		showProgressDialog(activity, listener);

		// The debug settings are built with no test devices or geography set.
		ConsentDebugSettings.Builder debugSettings = new ConsentDebugSettings.Builder(mContext);

		// Set tag for under age of consent. false means users are not under age
		// of consent.
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.setTagForUnderAgeOfConsent(false)
				.setConsentDebugSettings(debugSettings.build())
				.build();

		// Requests an update to the consent information. Must be called on the main thread.
		mConsentInfoInst.requestConsentInfoUpdate(
				activity,
				params,
				new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					@Override
					public void onConsentInfoUpdateSuccess() {
						// Only REQUIRED leads to the form; any other status closes the dialog
						// straight away.
						if (mConsentInfoInst.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
							loadConsentForm(activity);
						} else {
							dismissProgressDialog();
						}
					}
				},
				new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					@Override
					public void onConsentInfoUpdateFailure(FormError formError) {
						mLastError = (formError == null) ? 0 : formError.getErrorCode();
						dismissProgressDialog();
					}
				});
	}

	private void showConsentForm(final Activity activity, ConsentForm consentForm) {
		consentForm.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
			@Override
			public void onConsentFormDismissed(FormError formError) {
				mLastError = (formError == null) ? 0 : formError.getErrorCode();
				dismissProgressDialog();
			}
		});
	}

	private void showProgressDialog(Activity activity, DialogInterface.OnDismissListener listener) {
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage(activity.getString(R.string.msg_game_loading_ads));
		mProgressDialog.setCancelable(false);
		if (listener != null) {
			// The caller's listener is tied to the progress dialog, so it runs when
			// dismissProgressDialog closes it.
			mProgressDialog.setOnDismissListener(listener);
		}
		mProgressDialog.show();
	}

	public boolean isAdConsentRequired() {

		// 広告部品無効
		if (!AdPreferences.getAdsEnabled(mContext)) return false;

		// エラー発生時、広告表示の同意フォームを利用しない方向で
		if (0 != mLastError) {
			// Example: after a failed update with a nonzero code, the first call returns false and
			// resets the code, and the next call falls through to the consent status.
			mLastError = 0;
			return false;
		}

		int consentStatus = mConsentInfoInst.getConsentStatus();
		// UNKNOWN counts as required, so consent is asked for until an update has succeeded.
		return (consentStatus == ConsentInformation.ConsentStatus.UNKNOWN
				|| consentStatus == ConsentInformation.ConsentStatus.REQUIRED);
	}

	public boolean isPersonalizedAd() {
		int consentStatus = mConsentInfoInst.getConsentStatus();
		// The opposite of the status test in isAdConsentRequired, ignoring mLastError and the
		// enabled flag: UNKNOWN or REQUIRED gives non-personalized requests.
		return (consentStatus != ConsentInformation.ConsentStatus.UNKNOWN
				&& consentStatus != ConsentInformation.ConsentStatus.REQUIRED);
	}

	public void showAdConsentForm(Activity activity, DialogInterface.OnDismissListener listener) {
		requestConsentInfoUpdate(activity, listener);
	}

}
/*-------------------------------------END LINE---------------------------------------*/
