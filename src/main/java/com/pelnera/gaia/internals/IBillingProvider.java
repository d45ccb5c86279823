/*
 * Declares a purchase backend: a caller inits it with an activity and a public key, starts a buy
 * by product id, then reads status, message and signature; interruptPurchase stops a buy.
 */
package com.pelnera.gaia.internals;

import android.app.Activity;

public interface IBillingProvider {
	public static final	String		META_IAP_DEBUG					= "GaiaIapLoggingEnabled";
	/**
	 * Values that getStatus returns; success is zero and waiting is the only negative state.
	 */
	public static final	int			STATE_CANCELLED					= 1;
	public static final	int			STATE_FAILED					= 2;
	public static final	int			STATE_INIT						= 3;
	public static final	int			STATE_SUCCEEDED					= 0;
	public static final	int			STATE_WAITING					= -1;

	public void init(final Activity p_parent, final String p_publicKey);

	public int getStatus();

	public String getMessage();

	public String getSignature();

	public String buy(final String p_id);
	
	public void	interruptPurchase();
}
