package com.pelnera.gaia;

import com.pelnera.examples.UnityHost;
import com.playphone.psgn.PSGN;

import org.junit.After;
import org.junit.Before;

/** A test that plays the host's, Android's and Unity's parts around the plug-in (see UnityHost). */
public abstract class HostedTest {

	protected UnityHost m_host;

	@Before
	public void startHost() throws Exception {
		m_host = new UnityHost();
	}

	@After
	public void stopHost() throws Exception {
		PSGN.setPaying(false);
		m_host.close();
	}
}
