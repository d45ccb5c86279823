/*
 * Holds the library's settings and one provider object per service. initInstance stores the
 * activity, picks the server URL from whether the app is debuggable, builds the single Gaia whose
 * constructor creates each provider, reads the app version name and sets logging modes.
 * get_service maps a case-insensitive service name to its provider, and the event methods send
 * events through the Ichnaea provider, also to FlurryHandler once startFlurry has enabled it. It
 * also derives a device identifier by hashing telephony, Wi-Fi and settings values.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelnera.externals.FlurryHandler;
import com.pelnera.gaia.internals.Log;
import com.pelnera.gaia.internals.WebQuery;

import java.security.MessageDigest;
import java.util.UUID;

public class Gaia {

    private static final String GAIA_VERSION = "v6.1.2";
    
    /**
     * Static so the private constructor can pass it to each provider; initInstance sets it before
     * building the instance.
     */
    private static Activity g_activity = null;
    private static Gaia g_instance = null;
    public static String m_sessionKey = "";
    private Janus m_janus = null;
    private Hesperia m_hesperia = null; 
    private Soteria m_soteria = null;
    private Hestia m_hestia = null;
    private Agon m_agon = null;
    private Ichnaea m_ichnaea = null;
    private Hephaestus m_hephaestus = null;
    private Ricah m_ricah = null;
    /**
     * Written by setGaiaKey with whatever value it is given, error strings included.
     */
    private static String m_gaiaKey = "";
    /**
     * Chosen in initInstance: release builds use LIVE_URL, debuggable builds STAGING_URL.
     */
    public static String SERVER_URL = null;
    public static String LIVE_URL = "http://203.0.113.10/gaia/";
    public static String STAGING_URL = "http://staging-1.gaia-server.example/gaia/v6.1.2/";
    private ProgressDialog m_dialog;
    private static String m_app_id = "GaiaDatabase";
    private static String m_versionName = "";
    private static boolean m_isFlurryEnabled = false;
    
    public static final String JANUS_SERVICE = "janus";
    public static final String HESPERIA_SERVICE = "hesperia";
    public static final String RICAH_SERVICE = "ricah";
    public static final String HESTIA_SERVICE = "hestia";
    public static final String AGON_SERVICE = "agon";
    public static final String ICHNAEA_SERVICE = "ichnaea";
    public static final String HEPHAESTUS_SERVICE = "hephaestus";
    public static final String SOTERIA_SERVICE = "soteria";
    
    public static void initInstance(Activity p_activity)
    {
        if (p_activity == null) 
        {
            throw new IllegalArgumentException("Gaia: No activity defined for initialization.");
        }
        
        g_activity = p_activity;
        // True when the FLAG_DEBUGGABLE bit is set in the application flags, as in a debug build,
        // which then uses the staging server.
        boolean isAndroidDebuggable = ( 0 != ( g_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        SERVER_URL = STAGING_URL;
        if(!isAndroidDebuggable){
            SERVER_URL = LIVE_URL;
        }
        // Must come after SERVER_URL is set, because the constructor builds Agon, which reads
        // SERVER_URL in its own constructor.
        g_instance = new Gaia();
        
        try {
			// Used by the start and end session events; if the lookup fails it stays "".
			m_versionName = g_activity.getPackageManager().getPackageInfo(g_activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        Log.setDebugMode(isAndroidDebuggable);
        Log.setDebugServer(isAndroidDebuggable);
    }
    
    public static void initInstance(Activity p_activity, String p_app_id)
    {
        initInstance(p_activity);
        // Set after full initialization; the one-argument form keeps "GaiaDatabase".
        m_app_id = p_app_id;
    }
    
    public static Gaia getInstance() {
        return g_instance;
    }
 
    public void startFlurry(String p_flurryKey, boolean p_useGaiaFlurry)
    {
    	// Needs both the flag and a non-empty key; otherwise logEvent only reaches Ichnaea.
    	if(p_useGaiaFlurry && (p_flurryKey != null && !p_flurryKey.equals("")))
    	{   		
    		FlurryHandler.initInstance(g_activity, p_flurryKey);
    		m_isFlurryEnabled = true;
    	}
    }
    public String  getGaiaServerUrl()
    {
        return SERVER_URL;
    }

    public String logEvent(String p_gaiaId,String p_appVersion, String p_event)
    {
    	if(m_isFlurryEnabled)
    	{
	    	// Events are split on ";" and each on its first "|": "a|x;b" logs "a" with "x" and "b"
	    	// with ""; the limit of 2 keeps later bars, so "a|x|y" gives "x|y".
	    	String[] logs=p_event.split(";");
			for(int x = 0; x < logs.length; x++){
				String[] params = logs[x].split("\\|", 2);
				if (params.length < 2) {
					params = new String[] { params[0], "" };
				}
				Log.d("Tracking", "Event : " + params[0]);
				Log.d("Tracking", "Param : " + params[1]);
				FlurryHandler.logEvent(p_gaiaId, params[0], params[1]);
			}
    	}
		
        // The lookup ignores case, so "Ichnaea" matches ICHNAEA_SERVICE; Ichnaea receives the
        // whole unsplit event string.
        ServiceProvider ichnaea = Gaia.getInstance().get_service("Ichnaea");
        return  ichnaea.request_for(Ichnaea.REQUEST_LOG_EVENT,p_gaiaId,p_appVersion,p_event);
        
    }
    
    public void trackAppStartEvent(String p_gaiaKey)
    {
    	// An empty key sends nothing; a null key throws NullPointerException on equals.
    	if(!p_gaiaKey.equals("")){
    		ServiceProvider ichnaea = Gaia.getInstance().get_service("Ichnaea");
    	    ichnaea.request_for(Ichnaea.REQUEST_LOG_EVENT,p_gaiaKey,m_versionName,"002|EventName|StartSession");
    	}
    }
    
    public void trackAppEndEvent(String p_gaiaKey)
    {
    	if(!p_gaiaKey.equals("")){
    		ServiceProvider ichnaea = Gaia.getInstance().get_service("Ichnaea");
    	    ichnaea.request_for(Ichnaea.REQUEST_LOG_EVENT,p_gaiaKey,m_versionName,"002|EventName|EndSession");
    	}
    }
    
    public void startSession(Activity p_activity, String p_gaiaKey)
	{
		// FlurryHandler is called whether or not startFlurry enabled it.
		FlurryHandler.startSession(p_activity);
		Gaia.getInstance().trackAppStartEvent(p_gaiaKey);
	}
	
    public void endSession(Activity p_activity, String p_gaiaKey)
	{
		FlurryHandler.endSession(p_activity);
		Gaia.getInstance().trackAppEndEvent(p_gaiaKey);
	}
    
    public static String getAppID()
    {
    	return m_app_id;
    }
    
    public void setGaiaKey(String p_gaiaKey)
    {
    	// Null, empty and the three WebQuery error strings are not persisted.
    	if(p_gaiaKey != null && !p_gaiaKey.equals(WebQuery.ERROR_REQUEST_UNAVAILABLE) && !p_gaiaKey.equals(WebQuery.ERROR_REQUEST_TIMEOUT) 
    			&& !p_gaiaKey.equals(WebQuery.ERROR_REQUEST_GENERIC) && !p_gaiaKey.equals("")){
    		
    		SharedPreferences prefs = g_activity.getSharedPreferences(g_activity.getPackageName(), Context.MODE_PRIVATE);
	
    		// Only the first valid key is saved; later keys never overwrite the stored one, while
    		// m_gaiaKey in memory always takes the latest argument.
    		if(prefs.getString("gaiakey", null)== null){
    			prefs.edit().putString("gaiakey", p_gaiaKey).commit();
    		}
	
	    }
	
    	m_gaiaKey = p_gaiaKey;
    }

    public static void setDebuggable()
    {
        Log.setDebugMode(true);
    }
    
    public static void setDebugServer()
    {
        Log.setDebugServer(true);
    }

    public static boolean isGaiaDebug()
    {
        return Log.isDebugMode();
    }
    
    public String deviceUDID(Activity main_activity)
    {
    	TelephonyManager tm = (TelephonyManager) main_activity.getSystemService(Context.TELEPHONY_SERVICE);
    	
        // Concatenating with "" turns a null result into the text "null", so the hashCode calls
        // below cannot fail on null.
        final String tmDevice = "" + tm.getDeviceId();
        final String tmMACAddress = "" + getDeviceMacAddress(main_activity);
        final String androidId = "" + Settings.Secure.getString(main_activity.getContentResolver(), 
		Settings.Secure.ANDROID_ID);

        String hexMACString = generateSHA256Hash(tmMACAddress);
        // Each UUID half puts one hashCode in the upper 32 bits and another in the lower 32 bits.
        UUID deviceUuid = new UUID(((long) androidId.hashCode()) << 32
				| hexMACString.hashCode(), ((long) tmDevice
				.hashCode()) << 32 | tmMACAddress.hashCode());

        return deviceUuid.toString();
    }
    
    public String getDeviceId(){
    	return deviceUDID(g_activity);
    }
    
    public String getGaiaVersion()
    {
    	return GAIA_VERSION;
    }
    
    private String generateSHA256Hash(String strData)
    {
    	StringBuffer hexString = new StringBuffer("");
    	 
    	try{
           MessageDigest digest = MessageDigest.getInstance("SHA-256");
           byte[] hash = digest.digest(strData.getBytes());
           
           hexString = new StringBuffer();
           for (int i=0; i < hash.length; i++) {
        	   
      	        // Masking with 0xff makes the byte unsigned, and one-digit values get a leading
      	        // zero, so each of the 32 bytes gives two characters: 64 in all.
      	        String hex = Integer.toHexString(0xff & hash[i]);
      	        if(hex.length() == 1)
      	        	hexString.append('0');
      	        hexString.append(hex);
       	   
          }
       }catch(Exception e)
       {
    	  // On failure the result is whatever was appended so far, "" if the digest failed.
    	  Log.e("*Gaia generateSHA256Hash", "Error", e);
       }
 
        return hexString.toString();
    }
 
     private  String getDeviceMacAddress(Activity main_activity)
    {
 
        WifiManager wifiManager = (WifiManager)main_activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
 
        return wInfo.getMacAddress();
    }
    
    /**
     * Only initInstance calls this; each provider gets the shared activity and this instance.
     */
    private Gaia()
    {
        m_janus = new Janus(g_activity, this);
        m_hesperia = new Hesperia(g_activity, this);
        m_soteria = new Soteria(g_activity, this);
        m_hestia = new Hestia(g_activity, this);
        m_agon = new Agon(g_activity, this);
        m_ichnaea = new Ichnaea(g_activity, this);
        m_hephaestus = new Hephaestus(g_activity, this);
        m_ricah = new Ricah(g_activity, this);
    }
    
    /**
     * Indeterminate, non-cancelable spinner, posted to the UI thread so it can be called from any
     * thread.
     */
    public void showDialog()
    {
        g_activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                m_dialog = new ProgressDialog(g_activity);
                m_dialog.setCancelable(false);
                m_dialog.setIndeterminate(true);
                m_dialog.show();
            }
        });    
    }
    
    public void hideDialog()
    {
        g_activity.runOnUiThread(new Runnable() 
        {
                @Override
                public void run() 
                {
                    if (m_dialog != null) 
                    {
                        m_dialog.dismiss();
                        m_dialog = null;
                    }
                }
        }); 
    }
    
    public ServiceProvider get_service(String p_service)
    {
        // An unknown name returns null, so a caller that invokes request_for on the result throws
        // NullPointerException.
        return  p_service.equalsIgnoreCase(JANUS_SERVICE)? m_janus:
                p_service.equalsIgnoreCase(HESPERIA_SERVICE)? m_hesperia:
                p_service.equalsIgnoreCase(RICAH_SERVICE)? m_ricah:
                p_service.equalsIgnoreCase(HESTIA_SERVICE)? m_hestia:
                p_service.equalsIgnoreCase(AGON_SERVICE)? m_agon:
                p_service.equalsIgnoreCase(ICHNAEA_SERVICE)? m_ichnaea:
                p_service.equalsIgnoreCase(HEPHAESTUS_SERVICE)? m_hephaestus:
                p_service.equalsIgnoreCase(SOTERIA_SERVICE)? m_soteria: null 
            ; 
    }
}
