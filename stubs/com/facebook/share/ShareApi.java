/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build: with no
 * network here, sharing through the API always fails.
 */
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

public final class ShareApi {

	private ShareApi() {
	}

	public static void share(ShareLinkContent p_content, FacebookCallback<Sharer.Result> p_callback) {
		p_callback.onError(new FacebookException("no network"));
	}
}
