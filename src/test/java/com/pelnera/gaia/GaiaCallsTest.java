package com.pelnera.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnera.gaia.internals.WebQuery;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Unity's calls to NativeHandler, answered through the Gaia services by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GaiaCallsTest extends HostedTest {

	/** Calls, then runs Android until Unity hears the answer of that call type. */
	private String answerOf(String p_call) throws Exception {
		// The leading number picks which answer to wait for. from marks where this call's messages
		// start, so an earlier answer of the same type is not taken.
		int type = Integer.parseInt(p_call.split("\\|")[0]);
		int from = UnityPlayer.s_messages.size();
		m_host.call(p_call);
		assertTrue(p_call, m_host.runUntil(() -> m_host.nativeMessage(type, from) != null, 15000));
		// What the call posted to the main thread before it answered, such as a dialog, runs too.
		m_host.runAndroid();
		return m_host.nativeMessage(type, from);
	}

	/**
	 * The network info first seen, kept so that going online again restores the same object after
	 * it was replaced by null.
	 */
	private NetworkInfo m_online;

	private void setOnline(boolean p_isOnline) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (m_online == null) {
			// Captured only on the first call, which must come before any setOnline(false), since
			// afterwards the active info is null.
			m_online = manager.getActiveNetworkInfo();
		}
		shadowOf(manager).setActiveNetworkInfo(p_isOnline ? m_online : null);
	}

	@Test
	public void accountCallsAnswerFromTheServer() throws Exception {
		// The calls build on each other: 20 comes first, 22 answers "0" before 21 links a Facebook
		// id and "1" afterwards, and 25's time must lie within 60 seconds of the local clock.
		assertEquals("0", m_host.call("20|"));
		assertEquals("downhilldash", m_host.call("26|"));
		String gaiaKey = m_host.call("27|");
		// Only the key's length is fixed, at 16 characters.
		assertEquals(16, gaiaKey.length());
		assertEquals("ads-key|iap-key", m_host.call("28|"));
		assertEquals("0", m_host.call("22|"));
		String session = m_host.call("21|1000001|fbsession1|Dana Rider");
		assertEquals("1000001", m_host.m_gaiaServer.accountOfSession(session).facebookId);
		assertEquals("1", m_host.call("22|"));
		assertEquals("1", m_host.call("23|"));
		long serverTime = Long.parseLong(m_host.call("25|"));
		assertTrue(Math.abs(serverTime - System.currentTimeMillis() / 1000) < 60);
	}

	@Test
	public void gaiaKeyNeedsAsManyFieldsAsItDeclares() throws Exception {
		// Too few: with no session, the server's error stands in the key's place.
		m_host.m_gaiaServer.failNext(503);
		assertEquals("-1", m_host.call("20|"));
		// Mismatched: an empty last key is not counted.
		m_host.m_gaiaServer.m_appKeys.add("");
		assertEquals("-1", m_host.call("20|"));
		// Three fields that declare three: a key with no app keys.
		m_host.m_gaiaServer.m_appKeys.clear();
		assertEquals("0", m_host.call("20|"));
		// With the app-key list cleared, the keys call answers an empty string instead of
		// "ads-key|iap-key".
		assertEquals("", m_host.call("28|"));
	}

	@Test
	public void callsKeepTheirOwnMessageAndResult() throws Exception {
		m_host.call("20|");
		// Only answers posted after this point count below.
		int from = UnityPlayer.s_messages.size();
		// Two asynchronous calls, both made before the main thread runs either.
		FutureTask<String> unity = new FutureTask<String>(() -> NativeHandler.onCallFromUnity(m_host.m_activity, "66|1")
				+ NativeHandler.onCallFromUnity(m_host.m_activity, "67|1|5"));
		new Thread(unity).start();
		// Each asynchronous call returns "-99" at once, so the joined results read "-99-99" before
		// Android has run. Their real answers then arrive as two separate messages, "2" and "1".
		assertEquals("-99-99", unity.get(15, TimeUnit.SECONDS));
		assertTrue(m_host.runUntil(() -> m_host.nativeMessage(66, from) != null && m_host.nativeMessage(67, from) != null, 15000));
		assertEquals("2", m_host.nativeMessage(66, from));
		assertEquals("1", m_host.nativeMessage(67, from));

		// A synchronous call made while a leaderboard's thread finishes gets its own answer.
		m_host.call("39|1200|downhill|1");
		m_host.call("42|downhill|10|1");
		m_host.runAndroid();
		FutureTask<String> appId = new FutureTask<String>(() -> NativeHandler.onCallFromUnity(m_host.m_activity, "26|"));
		new Thread(appId).start();
		// The 26 call waits for the main thread, which nothing runs during this second. Once
		// runUntil runs it, the call must still get its own app id, not the leaderboard's answer.
		Thread.sleep(1000);
		assertTrue(m_host.runUntil(appId::isDone, 15000));
		assertEquals("downhilldash", appId.get());
		// The leaderboard's answer stays under type 42, untouched by the 26 call.
		assertEquals("player1:1200", m_host.nativeMessage(42, from));
	}

	@Test
	public void scoresReachTheLeaderboards() throws Exception {
		m_host.call("20|");
		m_host.call("39|1200|downhill|1");
		// A lower second score leaves 1200 as the board's entry.
		m_host.call("39|900|downhill|1");
		assertEquals("player1:1200", answerOf("42|downhill|10|1"));
		// Before a Facebook link, the 41 board is empty; once 21 links an account, it lists the
		// same score under the linked name.
		assertEquals("", answerOf("41|downhill|10|1"));
		m_host.call("21|1000001|fbsession1|Dana Rider");
		assertEquals("Dana Rider:1200", answerOf("41|downhill|10|1"));
	}

	@Test
	public void invitablesListTheOtherPlayers() throws Exception {
		m_host.call("20|");
		m_host.m_gaiaServer.signIn("other-device");
		assertEquals("player2", answerOf("40|10"));
	}

	/** A player linked to Facebook downloads the first cloud save. */
	private void downloadFirstCloudSave() throws Exception {
		m_host.call("20|");
		m_host.call("21|1000001|fbsession1|Dana Rider");
		assertEquals("a", answerOf("61|"));
	}

	@Test
	public void cloudSaveDownloadsThenUploads() throws Exception {
		downloadFirstCloudSave();
		// A failed upload is told as such.
		m_host.m_gaiaServer.failNext(503);
		// One failed request answers ERROR_REQUEST_UNAVAILABLE; the next upload succeeds and
		// downloads back unchanged.
		assertEquals(WebQuery.ERROR_REQUEST_UNAVAILABLE, answerOf("60|level=2"));
		assertEquals("level=3", answerOf("60|level=3"));
		assertEquals("level=3", answerOf("61|"));
	}

	/** A linked player downloads the first cloud save, then saves while offline. */
	private void saveWhileOffline(String p_data) throws Exception {
		downloadFirstCloudSave();
		setOnline(false);
		// Offline, the save is answered with its own data.
		assertEquals(p_data, answerOf("60|" + p_data));
	}

	@Test
	public void syncWithoutConnectionUsesTheLocalFile() throws Exception {
		saveWhileOffline("level|3");
		// Still offline, the download returns the local file's contents.
		assertEquals("level|3", answerOf("61|"));
	}

	@Test
	public void newerLocalSaveAsksWhichToKeep() throws Exception {
		saveWhileOffline("mine");
		setOnline(true);

		// Back online, the local save clashes with the cloud copy: the download answers
		// ERROR_CONFLICT and shows a dialog. Negative keeps the local save, and positive takes
		// cloud copy "a", which later downloads return.
		assertEquals(Hesperia.ERROR_CONFLICT, answerOf("61|"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		m_host.runAndroid();
		assertEquals("local", m_host.lastMessage("Gaia", "setCloudMessage"));

		assertEquals(Hesperia.ERROR_CONFLICT, answerOf("61|"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		m_host.runAndroid();
		assertEquals("a", m_host.lastMessage("Gaia", "setCloudMessage"));
		assertEquals("a", answerOf("61|"));
	}

	@Test
	public void failedUploadOfTheLocalChoiceLetsTheNextConflictAsk() throws Exception {
		downloadFirstCloudSave();
		// The cloud save has moved on since: the upload conflicts.
		m_host.m_gaiaServer.accountOfSession(GaiaUnityCF.m_sessionKey).cloudRecord = "1000001|" + (System.currentTimeMillis() + 60000) + "|sig|b";

		assertEquals(Hesperia.ERROR_CONFLICT, answerOf("60|mine"));
		AlertDialog conflict = ShadowAlertDialog.getLatestAlertDialog();
		// The failure hits the upload triggered by choosing the local save.
		m_host.m_gaiaServer.failNext(503);
		conflict.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(m_host.runUntil(() -> m_host.lastMessage("Gaia", "setCloudMessage") != null, 15000));

		assertEquals(Hesperia.ERROR_CONFLICT, answerOf("60|mine"));
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		// The next conflict must raise a fresh choice dialog, neither the old one nor a progress
		// dialog, and choosing the cloud copy then delivers "b".
		assertFalse(next instanceof ProgressDialog);
		assertNotSame(conflict, next);
		next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(m_host.runUntil(() -> "b".equals(m_host.lastMessage("Gaia", "setCloudMessage")), 15000));
	}

	@Test
	public void checksReachUnity() throws Exception {
		m_host.call("20|");
		assertEquals("2", answerOf("66|1"));
		assertEquals("0", answerOf("66|2"));
		assertEquals("1", answerOf("67|1|5"));
		assertEquals("Version 2 is out for carrier 5 (you have 1)", answerOf("68|1|5"));
	}

	@Test
	public void updatePackIsDownloadedAndItsXmlReachesUnity() throws Exception {
		m_host.call("20|");
		// The 65 answer is the pack URL that is then handed to the 62 calls.
		String url = answerOf("65|1");
		// A pack cut short is not told to Unity as extracted.
		m_host.m_gaiaServer.m_isPackCut = true;
		m_host.call("62|" + url + "|0");
		m_host.runUntilQuiet(2000);
		// A truncated pack sends no onFileExtracted, even after two quiet seconds.
		assertNull(m_host.lastMessage("prg_gaia", "onFileExtracted"));
		m_host.m_gaiaServer.m_isPackCut = false;
		m_host.call("62|" + url + "|0");
		assertTrue(m_host.runUntil(() -> m_host.lastMessage("prg_gaia", "onFileExtracted") != null, 15000));
		// After a whole pack, the 63 call answers the extracted XML.
		assertEquals("<assets from=\"1\" version=\"2\"><asset name=\"track2\"/></assets>\n", answerOf("63|"));
	}

	@Test
	public void voucherPrizeIsGivenOnce() throws Exception {
		m_host.call("20|");
		assertEquals("coins100", answerOf("70|WELCOME"));
		// Redeeming the same code a second time answers "-1".
		assertEquals("-1", answerOf("70|WELCOME"));
	}

	@Test
	public void syncCallTimesOutWhileTheMainThreadIsBusy() throws Exception {
		FutureTask<String> unity = new FutureTask<String>(() -> NativeHandler.onCallFromUnity(m_host.m_activity, "26|"));
		new Thread(unity).start();
		// The host never runs the main thread here, so the synchronous call times out and answers
		// "-1" within 20 seconds.
		assertEquals("-1", unity.get(20, TimeUnit.SECONDS));
	}
}
