// Stand-in for the User Messaging Platform SDK (not served by the registry): consent is never required.
package com.google.android.ump;

public class ConsentRequestParameters {

	public static class Builder {

		public Builder setTagForUnderAgeOfConsent(boolean underAge) {
			// These settings are ignored here.
			return this;
		}

		public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
