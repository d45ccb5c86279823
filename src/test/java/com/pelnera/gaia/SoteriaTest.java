/*
 * Tests Soteria's check of a transaction record kept in ".transaction" in external storage. The
 * check's results go through a UnityMessageHandler to the Unity object "Store", method
 * "onTransaction". start() launches the check and waits until it has written the record. Each test
 * then writes a record through check(), which forces a send and waits for m_forceSend to clear. A
 * transaction the server knows comes from a paid Playphone purchase.
 */
package com.pelnera.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.pelnera.gaia.internals.Utils;
import com.playphone.psgn.PSGN;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.spec.SecretKeySpec;

/** Soteria's transaction check, as Unity asks for it with a UnityMessageHandler as its listener. */
@RunWith(RobolectricTestRunner.class)
public class SoteriaTest extends HostedTest {

	private final File m_record = new File(Environment.getExternalStorageDirectory(), ".transaction");
	private Soteria m_soteria;

	@Before
	public void start() throws Exception {
		m_host.call("20|");
		m_soteria = (Soteria) Gaia.getInstance().get_service("soteria");
		m_soteria.setListener(new UnityMessageHandler("Store", "onTransaction"));
		m_soteria.request_for(Soteria.REQUEST_CHECK_TRANSACTIONS, "downhilldash");
		// Starting the check writes the record, so a non-empty file shows the check is running.
		assertTrue(m_host.runUntil(() -> m_record.length() > 0, 5000));
	}

	/** Writes the record, has Soteria check it now, and waits until it has. */
	private void check(String p_record) throws Exception {
		m_soteria.request_for(Soteria.REQUEST_WRITE_TO_FILE, p_record);
		m_soteria.request_for(Soteria.REQUEST_FORCE_SEND, "1");
		// m_forceSend is cleared once Soteria has handled the forced send, so the result can be
		// asserted right after.
		assertTrue(m_host.runUntil(() -> !m_soteria.m_forceSend, 10000));
	}

	private String paidTransaction() throws Exception {
		// HostedTest turns paying off again after each test.
		PSGN.setPaying(true);
		m_host.call("81|coins100|com.pelnera.gaia.provider.PlayphoneProvider|4");
		assertTrue(m_host.runUntil(() -> "0".equals(m_host.lastMessage("Gaia", "setPurchaseStatus")), 10000));
		// The server's id for the confirmed purchase; a record carries it as its seventh, last
		// field.
		return m_host.m_gaiaServer.m_purchases.get(0).getString("transaction_id");
	}

	@Test
	public void confirmedTransactionIsReportedAndCleared() throws Exception {
		check("device|downhilldash|session|coins100|0|order-7|" + paidTransaction());
		// The report reads status, item and order, separated by ':'.
		assertEquals("0:coins100:order-7", m_host.lastMessage("Store", "onTransaction"));
		SecretKeySpec key = new SecretKeySpec(Utils.md5("downhilldash").getBytes(), "AES");
		// Once the transaction is confirmed, the record is overwritten with "default",
		// AES-encrypted under the MD5 of the app id and Base64-encoded.
		assertEquals(Utils.encodeBase64(Utils.encrypt(key, "default")), new String(Files.readAllBytes(m_record.toPath())));
	}

	@Test
	public void nothingIsSentForAnUnknownOrInvalidRecordOrWithoutConnection() throws Exception {
		check("device|downhilldash|session|coins100|0|order-7|unknown-transaction");
		// A record of only three fields.
		check("device|downhilldash|session");
		String transaction = paidTransaction();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network even a known transaction is not sent.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		check("device|downhilldash|session|coins100|0|order-7|" + transaction);
		// None of the three records led to a report.
		assertNull(m_host.lastMessage("Store", "onTransaction"));
	}
}
