/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String p_message) {
		super(p_message);
	}
}
