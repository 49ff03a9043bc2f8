// Stand-in for the User Messaging Platform SDK (not served by the registry): consent is never required.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError formError);
	}

	void show(Activity activity, OnConsentFormDismissedListener listener);
}
