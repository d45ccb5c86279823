/*
 * Base billing provider with no-op defaults: status reports success at once, while message, buy
 * and signature return null. Subclasses call its init to turn on debug logging when the app is
 * debuggable.
 */
package com.pelnera.gaia.provider;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.pelnera.gaia.internals.IBillingProvider;
import com.pelnera.gaia.internals.WrapperUtils;

public class SimpleBillingProvider implements IBillingProvider
{
	protected int m_state 	= STATE_WAITING;
	protected String m_message = "";

	@Override
	public void init(Activity p_activity, String p_gameItemId)
	{
		try
		{
			// Logging is on only for a debuggable build, so the log line below appears only then.
			WrapperUtils.DEBUG_MODE = (p_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			WrapperUtils.logD("*moji SimpleBillingProvider init", "IAP Logging true");
		}
		catch (Exception exc)
		{
			WrapperUtils.logE("*moji SimpleBillingProvider init", "Error setting logging", exc);
		}
	}

	@Override
	public void interruptPurchase() {}
	
	@Override
	public int getStatus()
	{
		// Without an override, any purchase is reported as succeeded at once.
		return STATE_SUCCEEDED;
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public String buy(String p_carrierItemId) {
		return null;
	}

	@Override
	public String getSignature() {
		return null;
	}

}
