/*
 * Tests the item list reaching Unity and purchases through each billing provider, down to the
 * status Unity receives on "Gaia", "setPurchaseStatus". A provider is named by its class under
 * PROVIDERS, together with a provider id, in command 81. statusOf waits for that status. The Play
 * test binds its own Store so the plug-in can get a buy intent and consume the token. It then
 * hands the plug-in's activity its result by hand. The server's recorded purchases show what was
 * confirmed and with which result.
 */
package com.pelnera.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.pelnera.gaia.provider.GooglePlayProvider.GPlayActivity;
import com.playphone.psgn.PSGN;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's item list, and purchases through each billing provider to their status in Unity. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends HostedTest {

	/**
	 * Prefixed to a provider's simple name to make the class name that command 81 carries.
	 */
	private static final String PROVIDERS = "com.pelnera.gaia.provider.";

	@Before
	public void start() throws Exception {
		m_host.call("20|");
	}

	/** Buys, then runs Android until Unity hears the purchase's status. */
	private String statusOf(String p_itemId, String p_provider, String p_providerId) throws Exception {
		m_host.call("81|" + p_itemId + "|" + PROVIDERS + p_provider + "|" + p_providerId);
		// Waits for any status, so a test that buys twice must clear the Unity messages between
		// the two purchases.
		assertTrue(m_host.runUntil(() -> m_host.lastMessage("Gaia", "setPurchaseStatus") != null, 20000));
		return m_host.lastMessage("Gaia", "setPurchaseStatus");
	}

	/** A Play store of the test's own: it hands out a buy intent and consumes what it sold. */
	private static class Store extends IInAppBillingService.Stub {
		/**
		 * Volatile: the test polls these fields while the plug-in may set them from another
		 * thread.
		 */
		volatile String m_payload = null;
		volatile String m_consumedToken = null;

		@Override
		public Bundle getBuyIntent(int p_apiVersion, String p_packageName, String p_sku, String p_type, String p_developerPayload) {
			m_payload = p_developerPayload;
			Bundle buyIntent = new Bundle();
			buyIntent.putInt("RESPONSE_CODE", 0);
			// Nothing resolves this intent; the test delivers the purchase's result to the
			// activity itself.
			buyIntent.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
			return buyIntent;
		}

		@Override
		public int consumePurchase(int p_apiVersion, String p_packageName, String p_purchaseToken) {
			m_consumedToken = p_purchaseToken;
			return 0;
		}
	}

	@Test
	public void itemListReachesUnity() throws Exception {
		m_host.call("80|2");
		// The item ids reach Unity joined by ';', as native message 80 at index 0.
		assertTrue(m_host.runUntil(() -> "coins100;coins500".equals(m_host.nativeMessage(80, 0)), 5000));
	}

	@Test
	public void freePurchaseCompletesAtOnce() throws Exception {
		// The NullProvider completes at once, and the server records the item.
		assertEquals("0", statusOf("coins100", "NullProvider", "0"));
		assertEquals("coins100", m_host.m_gaiaServer.m_purchases.get(0).getString("item"));
	}

	@Test
	public void paidGooglePlayPurchaseIsConsumedAndConfirmed() throws Exception {
		// The game starts Soteria's transaction check at its start; the purchase completes all the same.
		Gaia.getInstance().get_service(Gaia.SOTERIA_SERVICE).request_for(Soteria.REQUEST_CHECK_TRANSACTIONS, "downhilldash");
		Store store = new Store();
		// Robolectric then connects a bind with Play's billing intent to this Store instead of
		// leaving it unanswered.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Store"), store);
		m_host.call("81|coins500|" + PROVIDERS + "GooglePlayProvider|2");
		// The payload is set once the plug-in has asked for a buy intent, so the activity exists
		// from then on.
		assertTrue(m_host.runUntil(() -> store.m_payload != null, 10000));

		JSONObject purchase = new JSONObject().put("developerPayload", store.m_payload).put("orderId", "GPA.1234.5678").put("purchaseToken", "token-1");
		shadowOf(GPlayActivity.getInstance()).callOnActivityResult(10001, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString()));

		assertTrue(m_host.runUntil(() -> m_host.lastMessage("Gaia", "setPurchaseStatus") != null, 10000));
		assertEquals("0", m_host.lastMessage("Gaia", "setPurchaseStatus"));
		assertEquals("token-1", store.m_consumedToken);
		JSONObject confirmed = m_host.m_gaiaServer.m_purchases.get(0);
		// The id is the payload, then '-', then the order id with its dots turned to dashes:
		// "GPA.1234.5678" gives "-GPA-1234-5678".
		assertEquals(store.m_payload + "-GPA-1234-5678", confirmed.getString("transaction_id"));
		assertEquals("1", confirmed.getString("transaction_result"));
	}

	@Test
	public void googlePlayWithoutStoreIsUnpaid() throws Exception {
		// With no store bound the Play purchase ends with status "2".
		assertEquals("2", statusOf("coins500", "GooglePlayProvider", "2"));
	}

	@Test
	public void playphonePurchaseIsPaidOnlyWhenTheSdkPays() throws Exception {
		assertEquals("2", statusOf("coins100", "PlayphoneProvider", "4"));
		// Clears the first status, so the next statusOf waits for the new one.
		com.unity3d.player.UnityPlayer.s_messages.clear();
		PSGN.setPaying(true);
		assertEquals("0", statusOf("coins100", "PlayphoneProvider", "4"));
	}

	@Test
	public void carrierPurchasesAreUnpaid() throws Exception {
		assertEquals("2", statusOf("coins100", "DuniaProvider", "1"));
		com.unity3d.player.UnityPlayer.s_messages.clear();
		assertEquals("2", statusOf("coins100", "AisProvider", "3"));
		// The second purchase is still recorded, with result "0".
		assertEquals("0", m_host.m_gaiaServer.m_purchases.get(1).getString("transaction_result"));
	}

	@Test
	public void itemTheServerDoesNotKnowIsRefused() throws Exception {
		// Unknown item ids are refused before the server records anything.
		assertEquals("2", statusOf("golden-sled", "NullProvider", "0"));
		assertTrue(m_host.m_gaiaServer.m_purchases.isEmpty());
	}
}
