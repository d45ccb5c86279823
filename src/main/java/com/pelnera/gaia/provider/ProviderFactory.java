/*
 * Builds a new billing provider from its fully qualified class-name string, one fresh instance per
 * call.
 */
package com.pelnera.gaia.provider;

import com.pelnera.gaia.internals.IBillingProvider;

public final class ProviderFactory
{
	//******************************************************************************************
	// PUBLIC CONSTANTS
	//******************************************************************************************
	public static final String PROVIDER_NULL 		= "com.pelnera.gaia.provider.NullProvider";
	public static final String PROVIDER_DUNIA 		= "com.pelnera.gaia.provider.DuniaProvider";
	public static final String PROVIDER_GOOGLEPLAY 	= "com.pelnera.gaia.provider.GooglePlayProvider";
	public static final String PROVIDER_AIS			= "com.pelnera.gaia.provider.AisProvider";
	public static final String PROVIDER_PLAYPHONE 	= "com.pelnera.gaia.provider.PlayphoneProvider";
	
	/**
	 * Private so that providers are only obtained through getProvider.
	 */
	private ProviderFactory() 
	{
		//Private constructor forces use of static method
	}
	
	
	public static IBillingProvider getProvider(String p_providerName)
	{
		
		// Names must match exactly; any other string, including "", gives a PlayphoneProvider, and
		// a null name throws NullPointerException.
		return
		(p_providerName.compareTo(PROVIDER_NULL) == 0) ? new NullProvider() :
				(p_providerName.compareTo(PROVIDER_DUNIA) == 0) ? new DuniaProvider() :
					(p_providerName.compareTo(PROVIDER_GOOGLEPLAY) == 0) ? new GooglePlayProvider(): 
						(p_providerName.compareTo(PROVIDER_AIS) == 0) ? new AisProvider() : new PlayphoneProvider(); 
	
	}
	
}
