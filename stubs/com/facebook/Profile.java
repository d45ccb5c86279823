/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build: the
 * signed-in user's id and name; a change of the current one is told to each tracker.
 */
package com.facebook;

public final class Profile {

	private static Profile s_current = null;

	private final String m_id;
	private final String m_name;

	public Profile(String p_id, String p_name) {
		m_id = p_id;
		m_name = p_name;
	}

	public String getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public static Profile getCurrentProfile() {
		return s_current;
	}

	public static void setCurrentProfile(Profile p_profile) {
		Profile old = s_current;
		s_current = p_profile;
		if (old != p_profile) {
			ProfileTracker.notifyAll(old, p_profile);
		}
	}
}
