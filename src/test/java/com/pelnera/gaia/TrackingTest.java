/*
 * Tests that the Gaia key starts the Flurry agent and that events logged through command 100 reach
 * it with fixed parameters. Ichnaea also keeps tracked data in ".tracking" under the activity's
 * files directory. Creating IchnaeaService uploads that file to the host's server and then removes
 * it. The Flurry stub keeps its key, its session count and its events in static fields, which the
 * tests read.
 */
package com.pelnera.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

/** Flurry, and the tracking data that Ichnaea keeps and IchnaeaService uploads. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends HostedTest {

	private File m_tracking;

	@Before
	public void start() throws Exception {
		m_tracking = new File(m_host.m_activity.getFilesDir(), ".tracking");
	}

	private FlurryAgent.Event lastFlurryEvent() {
		// Throws if no event was logged.
		return FlurryAgent.s_events.get(FlurryAgent.s_events.size() - 1);
	}

	@Test
	public void validGaiaKeyStartsFlurryAndEventsReachIt() throws Exception {
		m_host.call("20|");
		assertEquals(GaiaUnityCF.m_flurryKey, FlurryAgent.s_apiKey);
		int sessions = FlurryAgent.s_sessionsStarted;
		// Starting again with the same key adds exactly one session.
		NativeHandler.startFlurry(GaiaUnityCF.m_flurryKey);
		assertEquals(sessions + 1, FlurryAgent.s_sessionsStarted);
		assertTrue(m_tracking.length() > 0);

		m_host.call("100|level_complete|level|3|time|71");
		FlurryAgent.Event event = lastFlurryEvent();
		assertEquals("level_complete", event.name);
		Map<String, String> parameters = event.parameters;
		// Pairs after the event name become "key : \"value\"" entries, joined by ", " inside
		// braces.
		assertEquals("{ level : \"3\", time : \"71\" }", parameters.get("param"));
		assertEquals(GaiaUnityCF.m_gaiaKey, parameters.get("userID"));
		assertEquals("downhilldash", parameters.get("appID"));
		assertEquals(Build.VERSION.RELEASE, parameters.get("androidVersion"));
		// The timestamp is in seconds and must fall within a minute of now.
		assertTrue(Math.abs(Long.parseLong(parameters.get("timestamp")) - System.currentTimeMillis() / 1000) < 60);
	}

	@Test
	public void eventWithMoreThanFivePairsSplitsItsParameters() throws Exception {
		m_host.call("20|");
		m_host.call("100|record|a|1|b|2|c|3|d|4|e|5|f|6|g|7");
		Map<String, String> parameters = lastFlurryEvent().parameters;
		// Seven pairs: the first five go into "param".
		assertEquals("{ a : \"1\", b : \"2\", c : \"3\", d : \"4\", e : \"5\" }", parameters.get("param"));
		// The rest go into "param2".
		assertEquals("{ f : \"6\", g : \"7\" }", parameters.get("param2"));
	}

	@Test
	public void trackedEventsAreUploadedAtTheNextStart() throws Exception {
		m_host.call("20|");
		m_host.call("100|level_complete|level|3");
		m_host.call("100|level_start|level|4");
		// Lets pending Android work finish so both events are in the file before the upload.
		m_host.runAndroid();
		assertTrue(m_tracking.length() > 0);
		// Creating the service starts the upload.
		Robolectric.buildService(IchnaeaService.class).create();
		assertTrue(m_host.runUntil(() -> !m_host.m_gaiaServer.m_tracking.isEmpty(), 10000));
		// The first field of an upload is the device id.
		assertEquals(GaiaUnityCF.m_deviceId, m_host.m_gaiaServer.m_tracking.get(0)[0]);
		// The header once, then both events.
		assertEquals(2, m_host.m_gaiaServer.m_tracking.get(0)[1].split("\\|").length);
		// The file is removed once it has been uploaded.
		assertTrue(m_host.runUntil(() -> !m_tracking.exists(), 5000));
	}

	@Test
	public void emptyGaiaKeyLogsNoStartOrEndEvent() throws Exception {
		m_host.call("20|");
		NativeHandler.setVarValue(String.valueOf(GaiaUnityCF.VAR_GAIA_KEY), "");
		NativeHandler.startFlurry(GaiaUnityCF.m_flurryKey);
		Gaia.getInstance().endSession(m_host.m_activity, "");
		// With an empty key neither the start nor the end writes the file.
		assertFalse(m_tracking.exists());
	}
}
