/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build: it hears
 * of each change of the current profile from its construction until stopTracking.
 */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {

	private static final List<ProfileTracker> s_tracking = new CopyOnWriteArrayList<ProfileTracker>();

	public ProfileTracker() {
		s_tracking.add(this);
	}

	protected abstract void onCurrentProfileChanged(Profile p_oldProfile, Profile p_currentProfile);

	public void stopTracking() {
		s_tracking.remove(this);
	}

	static void notifyAll(Profile p_oldProfile, Profile p_currentProfile) {
		for (ProfileTracker tracker : s_tracking) {
			if (s_tracking.contains(tracker)) {
				tracker.onCurrentProfileChanged(p_oldProfile, p_currentProfile);
			}
		}
	}
}
