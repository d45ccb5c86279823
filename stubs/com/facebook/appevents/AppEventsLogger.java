/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build: it keeps
 * whether the app is activated, and with which context.
 */
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

	public static Context s_activatedContext = null;

	private AppEventsLogger() {
	}

	public static void activateApp(Context p_context) {
		s_activatedContext = p_context;
	}

	public static void deactivateApp(Context p_context) {
		s_activatedContext = null;
	}
}
