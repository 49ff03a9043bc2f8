// Stand-in for the User Messaging Platform SDK (not served by the registry): consent is never required.
package com.google.android.ump;

public class FormError {

	private final int mErrorCode;

	public FormError(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
