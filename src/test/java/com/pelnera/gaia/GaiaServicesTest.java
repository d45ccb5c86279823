/*
 * Checks the hestia, hephaestus and janus services that Gaia.getInstance() hands out, each
 * answering as a plain string. JUnit runs HostedTest's @Before ahead of this class's, so m_host
 * exists before start() sends its two host calls. The second call's answer is the session that
 * every request here carries.
 */
package com.pelnera.gaia;

import static org.junit.Assert.assertEquals;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Gaia services that Unity's scripts call directly, through Gaia.getInstance().get_service(name). */
@RunWith(RobolectricTestRunner.class)
public class GaiaServicesTest extends HostedTest {

	private static final String APP = "downhilldash";
	private static final String ME = "Dana Rider";

	private String m_session;

	@Before
	public void start() throws Exception {
		m_host.call("20|");
		// The answer is the session for ME, and it is kept for every request below.
		m_session = m_host.call("21|1000001|fbsession1|" + ME);
	}

	@Test
	public void hestiaFriendsAndGifts() {
		// A second session, signed in for another device, lets the test read player2's gifts as
		// player2.
		String friendSession = m_host.m_gaiaServer.signIn("friend-device");
		ServiceProvider hestia = Gaia.getInstance().get_service("hestia");
		ServiceProvider hephaestus = Gaia.getInstance().get_service("hephaestus");

		assertEquals("2", hestia.request_for(Hestia.REQUEST_FIND_USER, ME, m_session, APP, "player2"));
		assertEquals("0", hestia.request_for(Hestia.REQUEST_FRIEND_ADD, ME, m_session, APP, "player2"));
		assertEquals("player2", hestia.request_for(Hestia.REQUEST_FRIENDLIST_GET, ME, m_session, APP));
		assertEquals("player2", hephaestus.request_for(Hephaestus.REQUEST_FB_FRIENDLIST_GET, m_session, "1000001", "10"));
		// Entries are separated by ';', each giving an id before ':' and a name after it.
		assertEquals("1:life;2:coins50", hestia.request_for(Hestia.REQUEST_GIFTLIST_GET, ME, m_session, APP));
		assertEquals("0", hestia.request_for(Hestia.REQUEST_SEND_GIFT, ME, m_session, APP, "1", "player2"));
		// Gift 1, sent above, reaches player2 with its id and its sender's name.
		assertEquals("1:" + ME, hestia.request_for(Hestia.REQUEST_MYGIFTS_GET, "player2", friendSession, APP));
		assertEquals("0", hestia.request_for(Hestia.REQUEST_FRIEND_REMOVE, ME, m_session, APP, "player2"));
		// After the removal the friend list is the empty string, not an error code.
		assertEquals("", hestia.request_for(Hestia.REQUEST_FRIENDLIST_GET, ME, m_session, APP));
	}

	@Test
	public void janusDailyRewardForTheDay() {
		// For the argument "3" the day's reward must come back as "300".
		assertEquals("300", Gaia.getInstance().get_service("janus").request_for(Janus.REQUEST_GET_DAILY_REWARD, m_session, "3"));
	}
}
