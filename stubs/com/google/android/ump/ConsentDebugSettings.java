// Stand-in for the User Messaging Platform SDK (not served by the registry): consent is never required.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {

	public static class Builder {

		public Builder(Context context) {
		}

		public ConsentDebugSettings build() {
			return new ConsentDebugSettings();
		}
	}
}
