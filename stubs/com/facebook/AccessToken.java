/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build: the
 * signed-in user's token and permissions; a change of the current one is told to each tracker.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

	private static AccessToken s_current = null;

	private final String m_token;
	private final Set<String> m_permissions;

	public AccessToken(String p_token, Collection<String> p_permissions) {
		m_token = p_token;
		m_permissions = Collections.unmodifiableSet(new HashSet<String>(p_permissions));
	}

	public String getToken() {
		return m_token;
	}

	public Set<String> getPermissions() {
		return m_permissions;
	}

	public static AccessToken getCurrentAccessToken() {
		return s_current;
	}

	public static void setCurrentAccessToken(AccessToken p_token) {
		AccessToken old = s_current;
		s_current = p_token;
		if (old != p_token) {
			AccessTokenTracker.notifyAll(old, p_token);
		}
	}

	/** A refreshed copy of the current token becomes current, and the trackers hear of it. */
	public static void refreshCurrentAccessTokenAsync() {
		setCurrentAccessToken(s_current == null ? null : new AccessToken(s_current.m_token, s_current.m_permissions));
	}
}
