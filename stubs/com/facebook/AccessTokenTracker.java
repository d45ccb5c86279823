/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build: it hears
 * of each change of the current token from its construction until stopTracking.
 */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {

	private static final List<AccessTokenTracker> s_tracking = new CopyOnWriteArrayList<AccessTokenTracker>();

	public AccessTokenTracker() {
		s_tracking.add(this);
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken p_oldToken, AccessToken p_currentToken);

	public void stopTracking() {
		s_tracking.remove(this);
	}

	static void notifyAll(AccessToken p_oldToken, AccessToken p_currentToken) {
		for (AccessTokenTracker tracker : s_tracking) {
			if (s_tracking.contains(tracker)) {
				tracker.onCurrentAccessTokenChanged(p_oldToken, p_currentToken);
			}
		}
	}
}
