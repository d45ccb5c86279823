package com.pelnera.gaia.provider;

/**
 * Carrier billing through AIS. Like Dunia, the carrier's SDK is not part of this build, so a
 * purchase through it ends unpaid.
 */
public class AisProvider extends DuniaProvider
{
	@Override
	public String getSignature()
	{
		return "ais";
	}
}
