/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

	private final AccessToken m_accessToken;

	public LoginResult(AccessToken p_accessToken) {
		m_accessToken = p_accessToken;
	}

	public AccessToken getAccessToken() {
		return m_accessToken;
	}
}
