package com.pelnera.gaia.provider;

/**
 * Carrier billing through Dunia. The carrier's SDK is not part of this build, so a purchase
 * through it ends unpaid.
 */
public class DuniaProvider extends SimpleBillingProvider
{
	@Override
	public String buy(String p_carrierItemId)
	{
		m_state = STATE_FAILED;
		m_message = "carrier billing not available";
		return null;
	}

	@Override
	public int getStatus()
	{
		return m_state;
	}

	@Override
	public String getMessage()
	{
		return m_message;
	}

	@Override
	public String getSignature()
	{
		return "dunia";
	}
}
