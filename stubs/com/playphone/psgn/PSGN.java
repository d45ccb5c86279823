/*
 * Stand-in for the Playphone billing SDK, which is not part of this build. It keeps the
 * properties it is given, reports init's completion later on the main thread, as the SDK does,
 * and answers a purchase unpaid (onFail) unless a test's own call to setPaying has said otherwise.
 */
package com.playphone.psgn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class PSGN {

	public static final Map<String, String> s_properties = new HashMap<String, String>();
	private static PSGNBillingInterface s_billing = null;
	private static boolean s_isPaying = false;

	private PSGN() {
	}

	/** For tests only: whether a purchase is paid. */
	public static void setPaying(boolean p_isPaying) {
		s_isPaying = p_isPaying;
	}

	public static void setProperty(String p_key, String p_value, Context p_context) {
		s_properties.put(p_key, p_value);
	}

	public static void setBilling(PSGNBillingInterface p_billing) {
		s_billing = p_billing;
	}

	public static void init(Context p_context, final PSGNHandler p_handler) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> values = new HashMap<String, Object>();
				values.put(PSGNConst.PROPERTY_TEST_MODE, s_properties.get(PSGNConst.PROPERTY_TEST_MODE));
				p_handler.onComplete(values);
			}
		});
	}

	public static void doAction(String p_action, HashMap<String, Object> p_values) {
		if (PSGNConst.PSGN_PURCHASE.equals(p_action) && s_billing != null) {
			if (s_isPaying) {
				s_billing.onSuccess(p_values);
			} else {
				s_billing.onFail(p_values);
			}
		}
	}
}
