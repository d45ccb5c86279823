/*
 * Sends analytics events to Flurry through static wrappers around FlurryAgent. initInstance must
 * run once before the rest: it starts the agent with the given key and fills the shared app ID,
 * Android version and event map that the three-argument logEvent attaches to its events. That
 * overload turns a pipe-separated parameter string into one or two brace-wrapped text fields and
 * sends them with the fixed fields. It then clears the map for the next call. The remaining
 * methods pass straight through to FlurryAgent.
 */
package com.pelnera.externals;

import android.app.Activity;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.pelnera.gaia.Gaia;
import com.pelnera.gaia.internals.Log;

import java.util.HashMap;
import java.util.Map;

public class FlurryHandler extends Activity
{
    private static String m_appID = "";
    private static boolean m_init = false;
	private static String m_androidVersion = "";
    private static Activity g_activity;
    /**
     * Reused for every detailed event and emptied after each send; it is created only in
     * initInstance, so the three-argument logEvent needs that call first.
     */
    protected static Map<String, String> eventMap;



    public static void initInstance(Activity p_activity, String p_key) {
        if (p_activity == null) {
            throw new IllegalArgumentException("Gaia Common Features: No activity defined for initialization.");
        }

        // Later calls are ignored, so the first activity and key stay in effect.
        if (!m_init) {
			m_androidVersion = Build.VERSION.RELEASE;
            eventMap = new HashMap<String, String>();
            g_activity = p_activity;
            m_appID = Gaia.getAppID();

            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setAge(21);
            FlurryAgent.setCaptureUncaughtExceptions(false);
            FlurryAgent.init(g_activity, p_key);

            m_init = true;
        }
    }

    public static void startSession(Activity p_activity) {
        FlurryAgent.onStartSession(p_activity);
    }

    public static void endSession(Activity p_activity) {
        FlurryAgent.onEndSession(p_activity);
    }

    public static void logEvent(String p_event) {
        FlurryAgent.logEvent(p_event);
    }

    public static void logEvent(String p_event, boolean p_timed) {
        FlurryAgent.logEvent(p_event, p_timed);
    }

    /**
     * Items from p_param, split on '|', are read as key, value, key, value; an odd trailing item
     * is dropped. For example "level|3|score|120" gives two pairs and the param field { level :
     * "3", score : "120" }.
     */
    public static void logEvent(String p_gaiaId, String p_event, String p_param) {
		StringBuilder strParam =new StringBuilder("{ ");
		StringBuilder strParam2 =new StringBuilder("{ ");
        //Parse parameters
        String[] args = p_param.split("\\|");
		String trimmedString;
		if (args.length >= 2) {
			int numPairs = args.length / 2;
			int lastPair = numPairs - 1;
			// The first five pairs go into param and any beyond the fifth go into param2, so seven
			// pairs fill param with pairs 0 to 4 and param2 with pairs 5 and 6.
			if (numPairs <= 5)
			{
				for( int i = 0; i < numPairs; i++ )
				{
					trimmedString = args[i * 2].replaceAll("[^a-zA-Z0-9]!+", "_").trim();
					strParam.append(trimmedString + " : \"");
					if( i == lastPair )
					{
						trimmedString = args[i * 2 + 1].replaceAll("[^a-zA-Z0-9]!+", "_").trim();
						strParam.append(trimmedString + "\" }");
					}
					else
					{
						trimmedString = args[i * 2 + 1].replaceAll("[^a-zA-Z0-9]!+", "_").trim();
						strParam.append(trimmedString + "\", ");
					}
				}
			}
			else
			{
				for( int i = 0; i < 5; i++ )
				{
					trimmedString = args[i * 2].replaceAll("[^a-zA-Z0-9]!+", "_").trim();
					strParam.append(trimmedString + " : \"");
					if( i == 4 )
					{
						trimmedString = args[i * 2 + 1].replaceAll("[^a-zA-Z0-9]!+", "_").trim();
						strParam.append(trimmedString + "\" }");
					}
					else
					{
						trimmedString = args[i * 2 + 1].replaceAll("[^a-zA-Z0-9]!+", "_").trim();
						strParam.append(trimmedString + "\", ");
					}
				}
				for( int i = 5; i < numPairs; i++ )
				{
					trimmedString = args[i * 2].replaceAll("[^a-zA-Z0-9]!+", "_").trim();
					strParam2.append(trimmedString + " : \"");
					if( i == lastPair )
					{
						trimmedString = args[i * 2 + 1].replaceAll("[^a-zA-Z0-9]!+", "_").trim();
						strParam2.append(trimmedString + "\" }");
					}
					else
					{
						trimmedString = args[i * 2 + 1].replaceAll("[^a-zA-Z0-9]!+", "_").trim();
						strParam2.append(trimmedString + "\", ");
					}
				}
				eventMap.put("param2", strParam2.toString());
				Log.d("Tracking", "EventLog2 : " + strParam2.toString());
			}
		}
		else
		{
			// Fewer than two items means no pair, giving the param value "{ }".
			strParam.append("}");
		}
		Log.d("Tracking", "EventLog : " + strParam.toString());
		// Timestamp in whole seconds since the epoch.
		Long tsLong = System.currentTimeMillis() / 1000L;
		String ts = tsLong.toString();
		eventMap.put("param", strParam.toString());
		eventMap.put("appID", m_appID);
		eventMap.put("userID", p_gaiaId);
		eventMap.put("timestamp", ts);
		eventMap.put("androidVersion", m_androidVersion);

		Log.d("Tracking", "Timestamp :" + ts);
		Log.d("Tracking", "appId :" + m_appID);
		Log.d("Tracking", "gaiaId :" + p_gaiaId);
		Log.d("Tracking", "androidVersion :" + m_androidVersion);
		FlurryAgent.logEvent(p_event, eventMap);
		// Emptied here so a param2 left by a long call does not carry into a shorter one.
		eventMap.clear();
    }

    public static void logEvent(String p_event, Map<String, String> p_param, boolean p_timed) {
        FlurryAgent.logEvent(p_event, p_param, p_timed);
    }

}
