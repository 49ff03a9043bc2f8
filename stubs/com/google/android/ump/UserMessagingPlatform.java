// Stand-in for the User Messaging Platform SDK (not served by the registry): consent is never required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm consentForm);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError formError);
	}

	public static ConsentInformation getConsentInformation(Context context) {
		return new ConsentInformation();
	}

	/**
	 * There is no form to load, so loading always fails.
	 */
	public static void loadConsentForm(Activity activity, OnConsentFormLoadSuccessListener successListener, OnConsentFormLoadFailureListener failureListener) {
		// This fails before the call returns; the SDK loads forms asynchronously.
		failureListener.onConsentFormLoadFailure(new FormError(1));
	}
}
