/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {

	public static final int REQUEST_CODE = 64213;
	public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";

	public static final class Result {
	}

	public GameRequestDialog(Activity p_activity) {
		super(p_activity, ACTION_GAME_REQUEST, REQUEST_CODE);
	}

	@Override
	protected Result createResult() {
		return new Result();
	}
}
