/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT p_result);

	void onCancel();

	void onError(FacebookException p_error);
}
