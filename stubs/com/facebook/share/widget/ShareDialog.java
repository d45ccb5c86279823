/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build: the share
 * dialog can always be shown.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog extends FacebookDialogBase<ShareLinkContent, Sharer.Result> {

	public static final int REQUEST_CODE = 64207;
	public static final String ACTION_SHARE = "com.facebook.SHARE";

	public ShareDialog(Activity p_activity) {
		super(p_activity, ACTION_SHARE, REQUEST_CODE);
	}

	public static boolean canShow(Class<?> p_contentType) {
		return true;
	}

	@Override
	protected Sharer.Result createResult() {
		return new Sharer.Result();
	}
}
