/*
 * Tests the error code that WebQuery's getResponse gives when GaiaServer fails the next request in
 * a set way, or when nothing listens at the address. serverTime sends a synchronous request to the
 * "janus" path with r=7 and returns what getResponse gives.
 */
package com.pelnera.gaia.internals;

import static org.junit.Assert.assertEquals;

import com.pelnera.gaia.server.GaiaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.Socket;

/** WebQuery's answers when the server doesn't answer as it should. */
@RunWith(RobolectricTestRunner.class)
public class WebQueryTest {

	private static String serverTime(String p_url) {
		WebQuery query = new WebQuery(p_url + "janus");
		query.getQueryParameters().put("r", "7");
		query.runSynchronous();
		return query.getResponse();
	}

	@Test
	public void errorAnswersStandInForTheResponse() throws Exception {
		try (GaiaServer server = new GaiaServer()) {
			// A failure with status 200 still counts as unavailable.
			server.failNext(200);
			assertEquals(WebQuery.ERROR_REQUEST_UNAVAILABLE, serverTime(server.getUrl()));
			server.lengthNext("x");
			assertEquals(WebQuery.ERROR_REQUEST_UNAVAILABLE, serverTime(server.getUrl()));
			server.failNext(503);
			// 503 maps to unavailable, 504 to timeout, and 500 to the generic error.
			assertEquals(WebQuery.ERROR_REQUEST_UNAVAILABLE, serverTime(server.getUrl()));
			server.failNext(504);
			assertEquals(WebQuery.ERROR_REQUEST_TIMEOUT, serverTime(server.getUrl()));
			server.failNext(500);
			assertEquals(WebQuery.ERROR_REQUEST_GENERIC, serverTime(server.getUrl()));
		}
	}

	@Test
	public void noServerIsUnavailable() throws Exception {
		// A port held by a socket that doesn't listen: nothing can answer there.
		try (Socket held = new Socket()) {
			// Port 0 takes a free port; bound but not listening, it refuses connections.
			held.bind(new InetSocketAddress("127.0.0.1", 0));
			assertEquals(WebQuery.ERROR_REQUEST_UNAVAILABLE, serverTime("http://127.0.0.1:" + held.getLocalPort() + "/gaia/"));
		}
	}
}
