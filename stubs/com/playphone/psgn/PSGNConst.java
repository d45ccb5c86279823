/*
 * Stand-in for the Playphone billing SDK's constants (the SDK is not part of this build).
 */
package com.playphone.psgn;

public final class PSGNConst {
	public static final String PROPERTY_SECRET_KEY = "SECRET_KEY";
	public static final String PROPERTY_TEST_MODE = "TEST_MODE";
	public static final String PSGN_PURCHASE = "PURCHASE";
	public static final String HASH_VALUES_PURCHASE_PSGN_ITEM_ID = "PSGN_ITEM_ID";

	private PSGNConst() {
	}
}
