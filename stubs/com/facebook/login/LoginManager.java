/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build. A login
 * starts an activity for result on the given activity; on RESULT_OK the user's token, id and
 * name in the result intent become current, with the permissions asked for.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

	public static final int REQUEST_CODE = 64206;
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_USER_ID = "com.facebook.USER_ID";
	public static final String EXTRA_USER_NAME = "com.facebook.USER_NAME";
	public static final String EXTRA_TOKEN = "com.facebook.TOKEN";

	private static final LoginManager s_instance = new LoginManager();

	private Set<String> m_permissions = new HashSet<String>();

	public static LoginManager getInstance() {
		return s_instance;
	}

	public void registerCallback(CallbackManager p_callbackManager, final FacebookCallback<LoginResult> p_callback) {
		p_callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public void onActivityResult(int p_resultCode, Intent p_data) {
				if (p_resultCode != Activity.RESULT_OK) {
					CallbackManager.deliver(p_callback, p_resultCode, null);
					return;
				}
				AccessToken token = new AccessToken(p_data.getStringExtra(EXTRA_TOKEN), m_permissions);
				AccessToken.setCurrentAccessToken(token);
				p_callback.onSuccess(new LoginResult(token));
				// As in the SDK, the profile arrives after the token.
				Profile.setCurrentProfile(new Profile(p_data.getStringExtra(EXTRA_USER_ID), p_data.getStringExtra(EXTRA_USER_NAME)));
			}
		});
	}

	public void logInWithPublishPermissions(Activity p_activity, Collection<String> p_permissions) {
		m_permissions = new HashSet<String>(p_permissions);
		p_activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}
}
