/*
 * Stand-in for the Playphone billing SDK's completion handler (the SDK is not part of this build).
 */
package com.playphone.psgn;

import java.util.HashMap;

public interface PSGNHandler {
	void onComplete(HashMap<String, Object> p_values);

	void onFail(HashMap<String, Object> p_values);
}
