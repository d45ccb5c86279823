/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build: it hands
 * an activity result to the callback registered for its request code.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

	public interface Callback {
		void onActivityResult(int p_resultCode, Intent p_data);
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private final Map<Integer, Callback> m_callbacks = new HashMap<Integer, Callback>();

	public void registerCallback(int p_requestCode, Callback p_callback) {
		m_callbacks.put(p_requestCode, p_callback);
	}

	public boolean onActivityResult(int p_requestCode, int p_resultCode, Intent p_data) {
		Callback callback = m_callbacks.get(p_requestCode);
		if (callback == null) {
			return false;
		}
		callback.onActivityResult(p_resultCode, p_data);
		return true;
	}

	/** RESULT_OK gives onSuccess, RESULT_CANCELED onCancel, any other result onError. */
	public static <RESULT> void deliver(FacebookCallback<RESULT> p_callback, int p_resultCode, RESULT p_result) {
		if (p_resultCode == Activity.RESULT_OK) {
			p_callback.onSuccess(p_result);
		} else if (p_resultCode == Activity.RESULT_CANCELED) {
			p_callback.onCancel();
		} else {
			p_callback.onError(new FacebookException("result code " + p_resultCode));
		}
	}
}
