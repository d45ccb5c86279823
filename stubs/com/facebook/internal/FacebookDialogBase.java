/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build: a dialog
 * is an activity started for result on the given activity, its outcome handed to the callback.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public abstract class FacebookDialogBase<CONTENT, RESULT> {

	private final Activity m_activity;
	private final String m_action;
	private final int m_requestCode;

	protected FacebookDialogBase(Activity p_activity, String p_action, int p_requestCode) {
		m_activity = p_activity;
		m_action = p_action;
		m_requestCode = p_requestCode;
	}

	protected abstract RESULT createResult();

	public void registerCallback(CallbackManager p_callbackManager, final FacebookCallback<RESULT> p_callback) {
		p_callbackManager.registerCallback(m_requestCode, new CallbackManager.Callback() {
			@Override
			public void onActivityResult(int p_resultCode, Intent p_data) {
				CallbackManager.deliver(p_callback, p_resultCode, createResult());
			}
		});
	}

	public void show(CONTENT p_content) {
		m_activity.startActivityForResult(new Intent(m_action).putExtra(Intent.EXTRA_TEXT, p_content.toString()), m_requestCode);
	}
}
