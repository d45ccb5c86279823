/*
 * Gates Gaia's debug output on static flags: d writes only while setDebugMode(true) is in force,
 * whereas both e overloads always pass through to android.util.Log.
 */
package com.pelnera.gaia.internals;

/**
 * Gaia's logging: errors always reach android.util.Log, debug lines only in debug mode.
 */
public class Log {

	/**
	 * Both flags start false, so debug lines are dropped until setDebugMode is called.
	 */
	private static boolean s_isDebugMode	= false;
	private static boolean s_isDebugServer	= false;

	public static void setDebugMode(boolean p_isDebugMode) {
		s_isDebugMode = p_isDebugMode;
	}

	public static void setDebugServer(boolean p_isDebugServer) {
		s_isDebugServer = p_isDebugServer;
	}

	public static boolean isDebugMode() {
		return s_isDebugMode;
	}

	public static void d(String p_tag, String p_msg) {
		if (s_isDebugMode) {
			android.util.Log.d(p_tag, p_msg);
		}
	}

	public static void e(String p_tag, String p_msg) {
		android.util.Log.e(p_tag, p_msg);
	}

	public static void e(String p_tag, String p_msg, Throwable p_error) {
		android.util.Log.e(p_tag, p_msg, p_error);
	}
}
