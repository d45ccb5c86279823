/*
 * Builds the launcher activity through Robolectric's full setup and checks what its creation
 * leaves behind: the two services it asks Android to start, the app id Gaia reports, and each
 * named Gaia service registered.
 */
package com.pelnera.downhilldash.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.pelnera.gaia.Gaia;
import com.pelnera.gaia.GaiaUnityCF;
import com.pelnera.gaia.IchnaeaService;
import com.pelnera.gaia.OnlineNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {

	@Test
	public void startInitializesGaiaAndAsksForItsServices() {
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

		ShadowActivity shadow = shadowOf(activity);
		// getNextStartedService pops starts in order, so IchnaeaService must be requested before
		// OnlineNotification.
		assertEquals(IchnaeaService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		assertEquals(OnlineNotification.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		assertEquals("downhilldash", GaiaUnityCF.getInstance().getAppId());
		for (String service : new String[] { "janus", "hesperia", "ricah", "hestia", "agon", "ichnaea", "hephaestus", "soteria" }) {
			assertNotNull(service, Gaia.getInstance().get_service(service));
		}
	}
}
