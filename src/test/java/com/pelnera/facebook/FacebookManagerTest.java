package com.pelnera.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.pelnera.downhilldash.gplay.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Facebook as Unity's scripts use it, over the SDK stand-in; results come back through the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {

	private final List<String> m_events = new ArrayList<String>();
	/**
	 * A dynamic proxy implements every listener method. Each call is logged as the method name,
	 * then its arguments separated by spaces, for example "loginSuccess <name> <id> <token>".
	 * Copying into String[] requires every argument to be a String, or copyOf throws
	 * ArrayStoreException.
	 */
	private final FacebookManager.FacebookListener m_listener = (FacebookManager.FacebookListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { FacebookManager.FacebookListener.class }, (proxy, method, args) -> {
				m_events.add(method.getName() + (args == null ? "" : " " + String.join(" ", Arrays.copyOf(args, args.length, String[].class))));
				return null;
			});
	private UnityPlayerNativeActivity m_activity;

	@Before
	public void start() {
		// Cleared before the activity is built, so the manager sees no signed-in user unless a
		// test sets one.
		Profile.setCurrentProfile(null);
		AccessToken.setCurrentAccessToken(null);
		m_activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
	}

	@After
	public void stop() {
		FacebookManager.onDestroy();
	}

	private String lastEvent() {
		// Throws when nothing was reported yet, so an assertion on it also proves that an event
		// arrived.
		return m_events.get(m_events.size() - 1);
	}

	/** Answers the activity last started for result with the request code, through the launcher activity. */
	private void answer(int p_requestCode, int p_resultCode, Intent p_data) {
		ShadowActivity shadow = shadowOf(m_activity);
		// Takes the oldest pending request-for-result. Checking its code confirms which dialog was
		// launched before the result is delivered to the activity.
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(p_requestCode, started.requestCode);
		shadow.receiveResult(started.intent, p_resultCode, p_data);
	}

	private static void signedIn() {
		// Sets the token before the profile. profileArrivingAfterTheTokenCompletesTheLogin shows
		// that a token alone reports nothing.
		AccessToken.setCurrentAccessToken(new AccessToken("token-1", Arrays.asList("publish_actions")));
		Profile.setCurrentProfile(new Profile("1000001", "Dana Rider"));
	}

	@Test
	public void loginThroughTheLoginActivityThenLogOut() {
		FacebookManager.initializeFacebook(m_activity, m_listener);
		FacebookManager.facebookLogin();
		// The extras play the login activity's reply, and the event must join them as name, id and
		// token.
		answer(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "1000001")
				.putExtra(LoginManager.EXTRA_USER_NAME, "Dana Rider").putExtra(LoginManager.EXTRA_TOKEN, "token-1"));
		assertEquals("loginSuccess Dana Rider 1000001 token-1", lastEvent());
		assertEquals("1000001", FacebookManager.getFacebookId());

		// Log-out clears the manager's id and token as well as the SDK's current token.
		FacebookManager.logOut();
		assertEquals("logoutSuccess", lastEvent());
		assertNull(FacebookManager.getFacebookId());
		assertNull(FacebookManager.getFacebookToken());
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void loginCancelledOrFailed() {
		FacebookManager.initializeFacebook(m_activity, m_listener);
		FacebookManager.facebookLogin();
		// RESULT_CANCELED reports loginCancelled, while RESULT_FIRST_USER, which is neither OK nor
		// cancelled, reports loginFailed.
		answer(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertEquals("loginCancelled", lastEvent());
		FacebookManager.facebookLogin();
		answer(LoginManager.REQUEST_CODE, Activity.RESULT_FIRST_USER, null);
		assertEquals("loginFailed", lastEvent());
	}

	@Test
	public void signedInUserIsReportedAtOnceAndOnRefresh() {
		signedIn();
		FacebookManager.initializeFacebook(m_activity, m_listener);
		// With a user already signed in, initialising alone reports loginSuccess, and each later
		// facebookLogin reports it again without opening a login activity.
		assertEquals(Arrays.asList("loginSuccess Dana Rider 1000001 token-1"), m_events);
		FacebookManager.facebookLogin();
		assertEquals(2, m_events.size());
		assertEquals("loginSuccess Dana Rider 1000001 token-1", lastEvent());
		FacebookManager.facebookLogin();
		assertEquals(3, m_events.size());
		// The token's end at log-out starts no login.
		FacebookManager.logOut();
		assertEquals("logoutSuccess", lastEvent());
		assertNull(shadowOf(m_activity).getNextStartedActivityForResult());
	}

	@Test
	public void profileArrivingAfterTheTokenCompletesTheLogin() {
		AccessToken.setCurrentAccessToken(new AccessToken("token-1", Arrays.asList("publish_actions")));
		FacebookManager.initializeFacebook(m_activity, m_listener);
		FacebookManager.facebookLogin();
		// With a token but no profile, neither initialising nor logging in reports anything until
		// the profile arrives.
		assertEquals(0, m_events.size());
		Profile.setCurrentProfile(new Profile("1000001", "Dana Rider"));
		assertEquals(Arrays.asList("loginSuccess Dana Rider 1000001 token-1"), m_events);
		// Both profile checks are answered, and no tracker is left to report again.
		Profile.setCurrentProfile(new Profile("1000001", "Dana Rider"));
		// A second profile change adds no event, so the count stays at one.
		assertEquals(1, m_events.size());
	}

	@Test
	public void shareAndInviteDialogsReportTheirOutcome() {
		FacebookManager.initializeFacebook(m_activity, m_listener);
		FacebookManager.postStatusUpdate("New record", "1200 points", "http://example.com/downhill");
		// Not signed in, posting opens no share dialog.
		assertNull(shadowOf(m_activity).getNextStartedActivityForResult());

		signedIn();
		// Parallel arrays: result i must yield posts[i] and invites[i], so OK gives success,
		// CANCELED gives cancelled and FIRST_USER gives failed.
		int[] results = { Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER };
		String[] posts = { "postSuccess", "postCancelled", "postFailed" };
		String[] invites = { "inviteSuccess", "inviteCancelled", "inviteFailed" };
		for (int i = 0; i < results.length; i++) {
			FacebookManager.postStatusUpdate("New record", "1200 points", "http://example.com/downhill");
			answer(ShareDialog.REQUEST_CODE, results[i], null);
			assertEquals(posts[i], lastEvent());
			FacebookManager.inviteFriends("Ride with me!");
			answer(GameRequestDialog.REQUEST_CODE, results[i], null);
			assertEquals(invites[i], lastEvent());
		}
	}

	@Test
	public void appActivation() {
		FacebookManager.activateApp(m_activity);
		// The logger receives the application context rather than the activity, and deActivateApp
		// clears it to null.
		assertEquals(m_activity.getApplicationContext(), AppEventsLogger.s_activatedContext);
		FacebookManager.deActivateApp(m_activity);
		assertNull(AppEventsLogger.s_activatedContext);
	}
}
