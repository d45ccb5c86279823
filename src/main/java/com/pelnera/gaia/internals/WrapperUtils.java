package com.pelnera.gaia.internals;

/**
 * Logging and hashing for the billing providers; debug lines only while DEBUG_MODE is set.
 */
public class WrapperUtils {

	public static boolean DEBUG_MODE = false;

	public static void logD(String p_tag, String p_msg) {
		if (DEBUG_MODE) {
			android.util.Log.d(p_tag, p_msg);
		}
	}

	public static void logW(String p_tag, String p_msg, Throwable p_error) {
		android.util.Log.w(p_tag, p_msg, p_error);
	}

	public static void logE(String p_tag, String p_msg, Throwable p_error) {
		android.util.Log.e(p_tag, p_msg, p_error);
	}

	public static String md5(String p_param) {
		return Utils.md5(p_param);
	}
}
