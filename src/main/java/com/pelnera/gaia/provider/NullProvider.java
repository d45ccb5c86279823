/*
 * Provider that forwards everything to the base defaults, so a purchase is reported as succeeded
 * at once, except that getMessage returns the string "null".
 */
package com.pelnera.gaia.provider;

import android.app.Activity;

/**
 * This provider will do nothing.
 *
 */

public class NullProvider extends SimpleBillingProvider
{

	@Override
	public void init(Activity p_activity, String p_gameItemId)
	{
		super.init(p_activity, p_gameItemId);
	}

	@Override
	public void interruptPurchase()
	{
		super.interruptPurchase();
	}
	
	@Override
	public int getStatus()
	{
		return super.getStatus();
	}
	
	@Override
	public String getMessage()
	{
		// A literal "null" string instead of the base class's null reference.
		return "null";
	}
	
	@Override
	public String buy(String p_carrierItemId)
	{
		return super.buy(p_carrierItemId);
	}
	
	@Override
	public String getSignature()
	{
		return super.getSignature();
	}
	
}
