/*
 * Bridges a Unity game to a set of backend service providers and to push notifications, exchanging
 * plain strings with each. initInstance must run first: it stores the activity, reads the
 * gaia_app_id string resource, initializes Gaia, fetches six providers by name, registers the
 * instance as listener on two of them, starts IchnaeaService and online notifications.
 * initializeGaia then obtains the session key and splits the key response into the Gaia, Flurry
 * and app keys. The request methods forward to a provider together with the static session key,
 * device id or Facebook id, and return its response unchanged. Listener callbacks are passed to
 * the Unity object "Gaia" through UnitySendMessage.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class GaiaUnityCF extends UnityPlayerActivity implements ServiceProvider.ServiceListener
{
	/**
	 * Null until initInstance runs; resource lookups, the device id and logEvent all read it.
	 */
	public static Activity g_activity = null;	
	/**
	 * Created with new by initInstance rather than by Android, then used as the service listener
	 * and returned by getInstance.
	 */
	private static GaiaUnityCF g_instance = null;
	
	/**
	 * Ids that choose which static field setVarValue overwrites.
	 */
	public final static int VAR_SESSION_KEY = 0;
	public final static int VAR_FACEBOOK_ID = 1;
	public final static int VAR_GAIA_KEY = 2;
	public final static int VAR_FLURRY_KEY = 3;
	public final static int VAR_APP_KEYS = 4;
		
	/**
	 * Static, so every instance shares them; each starts empty until initializeGaia,
	 * linkGaiaToFacebook, initInstance or setVarValue fills it.
	 */
	protected static String m_facebookId = "";
	protected static String m_deviceId = "";
	protected static String m_sessionKey = "";
	protected static String m_cloudResponse = "";
	protected static String m_appId = "";
	public static String m_gaiaKey = "";
	protected static String m_flurryKey = "";
	protected static String m_appKeys = "";
	
	@Override
	public void sendMessage(String p_msg)
	{
		// Only the text before the first ':' is forwarded, so "ok:123" sends "ok", and a message
		// without a colon is sent whole.
		String status = p_msg.split(":")[0];
		
		UnityPlayer.UnitySendMessage("Gaia", "setPurchaseStatus", status);
	}
	
	@Override
	public void cloudMessage(String p_msg, String p_conflict)
	{
		// When the conflict flag is "local" the literal "local" is sent in place of the message.
		UnityPlayer.UnitySendMessage("Gaia", "setCloudMessage", p_conflict.equals("local") ? "local" : p_msg);
	}
	
	/**
	 * Filled by initializeGaiaServices; until initInstance has run they are null and every request
	 * method dereferences null.
	 */
	protected static ServiceProvider s_ricah = null;
	protected static ServiceProvider s_hephaestus = null;
	protected static ServiceProvider s_janus = null;
	protected static ServiceProvider s_hesperia = null;
	protected static ServiceProvider s_agon = null;
	protected static ServiceProvider s_ichnaea = null;
	protected static PushNotification s_pushnotHandler = null;
	
	public static void initInstance(Activity p_activity)
	{
		// A null activity raises IllegalArgumentException before any static state is touched.
		if(p_activity == null)
			throw new IllegalArgumentException("Gaia Common Features: No activity defined for initialization.");
		
		g_activity = p_activity;
		g_instance = new GaiaUnityCF();
		
		s_pushnotHandler = new PushNotification(p_activity);
		
		// getIdentifier returns 0 when the resource is absent, and getString(0) then throws
		// Resources.NotFoundException.
		int resId = g_activity.getResources().getIdentifier("gaia_app_id", "string", g_activity.getPackageName());
		m_appId = g_activity.getString(resId);

		// Must precede initializeGaiaServices, which fetches the providers through
		// Gaia.getInstance().
		Gaia.initInstance(g_activity, m_appId);
		initializeGaiaServices();
		
		DownloadableContentCF.initInstance(p_activity);
		
		initializeIchnaeaService(p_activity);
		
		s_pushnotHandler.startOnlineNotification(true);	
		// Goes through getInstance, so g_instance must already be set above.
		m_deviceId = getInstance().getDeviceId(g_activity);
	}

	public static GaiaUnityCF getInstance()
	{
		return g_instance;
	}
	
	private static void initializeGaiaServices()
	{
		s_agon 			= Gaia.getInstance().get_service("agon");
		s_hephaestus 	= Gaia.getInstance().get_service("hephaestus");
		s_hesperia 		= Gaia.getInstance().get_service("hesperia");
		s_ichnaea		= Gaia.getInstance().get_service("ichnaea");
		s_janus 		= Gaia.getInstance().get_service("janus");
		s_ricah 		= Gaia.getInstance().get_service("ricah");
		
		// Only these two providers get the listener; their callbacks reach sendMessage and
		// cloudMessage.
		s_ricah.setListener(g_instance);
		s_hesperia.setListener(g_instance);
	}
	
	/**
	 * Per instance, unlike the static keys; once true, initializeGaia does no further requests and
	 * returns "0".
	 */
	private boolean m_hasValidGaiaKey = false;
			
	private static void initializeIchnaeaService(Activity p_activity)
	{
		Intent ichnaeaService = new Intent(p_activity, IchnaeaService.class);
		p_activity.startService(ichnaeaService);
	}
    
    /**
     * Returns "-1" when the key response fails its field count check and "0" on success or when a
     * valid key is already held; the session key comes from the device id and the key request
     * needs that session key.
     */
    public String initializeGaia()
    {
        if(m_hasValidGaiaKey == false)
        {
            m_deviceId = getDeviceId(g_activity);
            
            m_sessionKey = initializeGaiaAccount();
            
            m_gaiaKey = s_janus.request_for(Janus.REQUEST_GAIA_KEYS, m_sessionKey, "5");
            
            String [] tempArray = m_gaiaKey.split("\\|");
            
            int count = tempArray.length;
            
            // The third field holds the expected field count
            if(count < 3)
            	return "-1";
            
            // A non-numeric third field throws NumberFormatException. For "g|f|5|a|b" the count is
            // 5 and matches; "g|f|4|a|b" returns "-1" and leaves the raw response in m_gaiaKey.
            int countCheck = Integer.parseInt(tempArray[2]);
            
            if(count != countCheck)
            {
            	return "-1";
            }
            else
            {
            	m_hasValidGaiaKey = true;
            	
            	// The limit of 4 keeps any further "|" inside the app keys. For example,
            	// "g|f|5|a|b" gives app keys "a|b", and "g|f|3" none.
            	String [] keyList = m_gaiaKey.split("\\|", 4);
            	m_gaiaKey = keyList[0];
            	m_flurryKey = keyList[1];
            	m_appKeys = keyList.length > 3 ? keyList[3] : "";
            	
            	// The second field is the Flurry key used here.
            	Gaia.getInstance().startFlurry(m_flurryKey, true);
            }
        }
        
        return "0";
    }
    
    private String initializeGaiaAccount()
    {
    	return s_janus.request_for(Janus.REQUEST_INITIALIZE_GAIA_ACCOUNT, m_deviceId);
    }
    
    /**
     * The session key is replaced by the response whatever it contains, and every later request
     * sends that value.
     */
    public String linkGaiaToFacebook(String p_facebookId, String p_fbSessionID, String p_fbProfileName )
    {
    	String response = s_janus.request_for(Janus.REQUEST_LINK_FACEBOOK_TO_GAIA, m_sessionKey, p_facebookId, p_fbSessionID, p_fbProfileName);
    	
    	//Keep the Facebook id
    	m_facebookId = p_facebookId;
    	
    	//Also, we need to update the session key
    	m_sessionKey = response;
    	
    	return response;
    }
    
    public String checkFacebookLink()
    {
    	return s_janus.request_for(Janus.REQUEST_FACEBOOK_CHECK_LINK, m_sessionKey);
    }
    
    public String getLoginInfo()
    {
    	return s_janus.request_for(Janus.REQUEST_GET_LOGIN_DAYS, m_sessionKey);
    }
    
    public String getServerTime()
    {
    	return s_janus.request_for(Janus.REQUEST_GET_SERVER_TIME);
    }
    
    public String getDeviceId(Activity p_activity)
    {
        return Gaia.getInstance().deviceUDID(p_activity);
    }
    
    public String getGaiakey()
    {
        return m_gaiaKey;
    }
    
    public String getAppId()
    {
        return m_appId;
    }
    
    public String getAppKeys()
    {
        return m_appKeys;
    }
    
    public String submitScore(String p_score, String p_leaderboardId, String p_useHigherScore)
    {
    	// The leaderboard id is passed before the score, the reverse of this method's parameter
    	// order.
    	return s_agon.request_for(Agon.REQUEST_SCORE_SET, m_sessionKey, p_leaderboardId, p_score, p_useHigherScore);
    }
    
    public String getSocialLeaderboards(String p_leaderboardID, String p_limit, String p_isPlayerIncluded)
    {
    	return s_agon.request_for(Agon.REQUEST_GET_SOCIAL_LEADERBOARDS, m_sessionKey, p_leaderboardID, p_limit, p_isPlayerIncluded);
    }
    
    public String getGlobalScores(String p_leaderboardId, String p_limit, String p_isPlayerIncluded)
    {
    	return s_agon.request_for(Agon.REQUEST_GET_GLOBAL_LEADERBOARDS, m_sessionKey, p_leaderboardId, p_limit, p_isPlayerIncluded);
    }
    
    public String getInvitableList(String p_limit)
    {
      // The limit goes in the slot Hephaestus names p_fbid, which it reads as the limit for this
      // request id.
      String response = s_hephaestus.request_for(Hephaestus.REQUEST_FB_INVITABLE_FRIENDS, m_sessionKey, p_limit);
      
      if(response.equalsIgnoreCase("-1"))
      {
    	  return "-1";
      }
      
      return response;
    }
    
    public String saveToCloud(String p_savedata)
    {
    	String response = "";
    	
    	// A NullPointerException raised anywhere in the request yields "" instead of propagating.
    	try
    	{
    		response = s_hesperia.request_for(Hesperia.REQUEST_SYNC_UP, m_sessionKey, p_savedata, m_facebookId);
    	}
    	catch(NullPointerException npe)
    	{
    		response = "";
    	}
    	
    	return response;
    }
    
    public String downloadFromCloud()
    {
    	// "0" fills the data slot that saveToCloud uses for the save data.
    	String response = s_hesperia.request_for(Hesperia.REQUEST_SYNC_DOWN, m_sessionKey, "0", m_facebookId);
    	
    	if(response.equals("a"))
    		return "a";
    	
    	return response;
    }
    
    public String versionCheck(String p_ver, String p_carrier)
    {
    	return s_hesperia.request_for(Hesperia.REQUEST_VERSION_CHECK, m_sessionKey, p_ver, p_carrier);
    }
    
    public String newsCheck(String p_ver, String p_carrier)
    {
    	return s_hesperia.request_for(Hesperia.REQUEST_NEWS_CHECK, m_sessionKey, p_ver, p_carrier);
    }
    
    public String downloadUpdate(String p_ver)
    {
    	return s_hesperia.request_for(Hesperia.REQUEST_UPDATE_DOWNLOAD, m_sessionKey, p_ver);
    }
    
    public String updateCheck(String p_ver)
    {
    	return s_hesperia.request_for(Hesperia.REQUEST_UPDATE_CHECK, m_sessionKey, p_ver);
    }
    
    public String iapGetItemList(String p_providerId)
    {
    	return s_ricah.request_for(Ricah.REQUEST_GET_ITEMLIST, m_sessionKey, p_providerId);
    }
    
    public String iapBuyItem(String p_itemId, String p_providerName, String p_providerId)
    {
    	// Unlike the other requests, a purchase also sends the device id and app id, ahead of the
    	// session key.
    	return s_ricah.request_for(Ricah.REQUEST_ITEM_BUY, m_deviceId, m_sessionKey, m_appId, p_itemId, p_providerName, p_providerId);
    }
    
    public String getVoucherPrize(String p_voucherCode)
    {
    	return s_ricah.request_for(Ricah.REQUEST_VOUCHER_PRIZE_GET, m_sessionKey, p_voucherCode);
    }
    
    public String logEvent(String p_trackEvent)
    {
    	// Kept as the version name when the package lookup fails.
    	String myVersionName = "not available";
    	
    	try
    	{
    		myVersionName = g_activity.getPackageManager().getPackageInfo(g_activity.getPackageName(), 
    			0).versionName;
    	}
    	catch (PackageManager.NameNotFoundException e1)
    	{
    		e1.printStackTrace();
    	}
    	
        return Gaia.getInstance().logEvent(m_gaiaKey, myVersionName, p_trackEvent);
    }
    
    /************************************************************************************************
     * PUSH NOTIFICATION PLUGIN
     ************************************************************************************************/
    
    public void createNotification(String p_msg)
    {
    	s_pushnotHandler.localNotification(p_msg);
    }
    
    public void cancelNotification(String p_msg)
    {
    	s_pushnotHandler.cancelNotifications(p_msg);
    }
    
    public void setNotificationEnabled(boolean p_value)
    {
    	s_pushnotHandler.startOnlineNotification(p_value);
    }

    public void setVarValue(int p_varId, String p_value)
    {
    	// Ids other than the five constants are ignored, and the value is stored without checks.
    	switch(p_varId)
    	{
	    	case VAR_SESSION_KEY:
	    		m_sessionKey = p_value;
	    		break;
	    	case VAR_FACEBOOK_ID:
	    		m_facebookId = p_value;
	    		break;
	    	case VAR_GAIA_KEY:
	    		m_gaiaKey = p_value;
	    		break;
	    	case VAR_FLURRY_KEY:
	    		m_flurryKey = p_value;
	    		break;
	    	case VAR_APP_KEYS:
	    		m_appKeys = p_value;
	    		break;
    	}
    }
}
