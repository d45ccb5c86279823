/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build.
 */
package com.facebook.share;

public interface Sharer {
	final class Result {
	}
}
