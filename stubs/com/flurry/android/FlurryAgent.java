/*
 * Stand-in for the Flurry analytics SDK: the versions the registry serves lack the static calls
 * this plug-in makes. It keeps what it is told (key, settings, sessions, events in order) and
 * sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each call only records its arguments in these public static fields for a test to read back, and
 * every Context argument is ignored.
 */
public final class FlurryAgent {

	/** An event as it was logged. */
	public static final class Event {
		public final String name;
		public final Map<String, String> parameters;
		public final boolean timed;

		Event(String p_name, Map<String, String> p_parameters, boolean p_timed) {
			name = p_name;
			parameters = p_parameters == null ? null : new HashMap<String, String>(p_parameters);
			timed = p_timed;
		}
	}

	public static String s_apiKey = null;
	public static boolean s_logEnabled = false;
	public static int s_age = 0;
	public static boolean s_captureUncaughtExceptions = true;
	public static int s_sessionsStarted = 0;
	public static int s_sessionsEnded = 0;
	public static final List<Event> s_events = new CopyOnWriteArrayList<Event>();

	private FlurryAgent() {
	}

	/**
	 * Unlike the SDK's init, this starts no agent and checks nothing; it only keeps the key.
	 */
	public static void init(Context p_context, String p_apiKey) {
		s_apiKey = p_apiKey;
	}

	public static void setLogEnabled(boolean p_enabled) {
		s_logEnabled = p_enabled;
	}

	public static void setAge(int p_age) {
		s_age = p_age;
	}

	public static void setCaptureUncaughtExceptions(boolean p_capture) {
		s_captureUncaughtExceptions = p_capture;
	}

	public static void onStartSession(Context p_context) {
		s_sessionsStarted++;
	}

	public static void onEndSession(Context p_context) {
		s_sessionsEnded++;
	}

	public static void logEvent(String p_event) {
		s_events.add(new Event(p_event, null, false));
	}

	public static void logEvent(String p_event, boolean p_timed) {
		s_events.add(new Event(p_event, null, p_timed));
	}

	public static void logEvent(String p_event, Map<String, String> p_parameters) {
		s_events.add(new Event(p_event, p_parameters, false));
	}

	public static void logEvent(String p_event, Map<String, String> p_parameters, boolean p_timed) {
		s_events.add(new Event(p_event, p_parameters, p_timed));
	}
}
