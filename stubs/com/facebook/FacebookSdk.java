/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build: it keeps
 * the context it is initialized with.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	public static Context s_applicationContext = null;

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context p_applicationContext) {
		s_applicationContext = p_applicationContext;
	}
}
