/*
 * Stand-in for the Playphone billing SDK's purchase listener (the SDK is not part of this build).
 */
package com.playphone.psgn;

import java.util.HashMap;

public interface PSGNBillingInterface {
	void onSuccess(HashMap p_values);

	void onFail(HashMap p_values);

	void onCancel(HashMap p_values);

	void onRestore(HashMap p_values);
}
