/*
 * Sends account and reward requests to the server's "janus" endpoint. request_for maps each
 * request id to a helper that runs a synchronous WebQuery and returns the server's response as
 * received. In each query, "r" carries the request number, "i" the session key where one is
 * needed, and "f" the request data. get_gaia_key also stores its response on the Gaia singleton.
 * JANUS_URL is set only by the constructor, so an instance must exist before any request can run.
 */
package com.pelnera.gaia;

import android.app.Activity;

import com.pelnera.gaia.internals.Utils;
import com.pelnera.gaia.internals.WebQuery;

public class Janus extends ServiceProvider {
	
	// Request for Register Gaia Account Request
	public static final int REQUEST_INITIALIZE_GAIA_ACCOUNT			= 0;
	public static final int REQUEST_LINK_FACEBOOK_TO_GAIA			= 1;
	public static final int REQUEST_GET_LOGIN_DAYS					= 2;
	public static final int REQUEST_GET_USER_ID						= 3;
	public static final int REQUEST_GET_DAILY_REWARD				= 4;
	public static final int REQUEST_FACEBOOK_CHECK_LINK				= 5;
	public static final int REQUEST_GAIA_KEYS						= 6;
	public static final int REQUEST_GET_SERVER_TIME					= 7;	
	
	
	/**
	 * Sent before any session exists; "f" joins the device id and the app id as "device|app".
	 */
	private String initializeGaiaAccount(
		final String p_device_id)
	{
		
			WebQuery query = new WebQuery(JANUS_URL);	
			query.getQueryParameters().put("r", "0");
			query.getQueryParameters().put("f", p_device_id + "|" + Gaia.getAppID());
			query.runSynchronous();
			
			return query.getResponse();
	}
	
	private String linkGaiaToFacebook(
		final String p_session_key,
		final String p_facebook_id,
		final String p_fbSession_id, 
		final String p_facebook_name)
	{
		WebQuery query = new WebQuery(JANUS_URL);
		query.getQueryParameters().put("r", "1");
		query.getQueryParameters().put("i", p_session_key);
		// Three values share one "f" field joined by '|', so the server receives them in this
		// order: Facebook id, Facebook session id, name.
		query.getQueryParameters().put("f", p_facebook_id + "|" + p_fbSession_id + "|" + p_facebook_name);
		query.runSynchronous();
		
		return query.getResponse();
	}

	private String login_days(
		final String session_id)
	{
		WebQuery query = new WebQuery(JANUS_URL);
		query.getQueryParameters().put("r", "2");
		query.getQueryParameters().put("i", session_id);
		query.runSynchronous();
		
		return query.getResponse();
	}

	private String get_user_id(
		final String session_id)
	{
		WebQuery query = new WebQuery(JANUS_URL);
		query.getQueryParameters().put("r", "3");
		query.getQueryParameters().put("i", session_id);
		query.runSynchronous();
		
		return query.getResponse();
	}
	
	/**
	 * p_day is sent in "f" exactly as the caller passed it.
	 */
	private String get_daily_reward(
		final String p_session_id,
		final String p_day)
	{
		WebQuery query = new WebQuery(JANUS_URL);
		query.getQueryParameters().put("r", "4");
		query.getQueryParameters().put("i", p_session_id);
		query.getQueryParameters().put("f", p_day);
		query.runSynchronous();
		
		return query.getResponse();
	}	
	
	private String check_facebook_link(
			final String p_session_id)
	{
		WebQuery query = new WebQuery(JANUS_URL);
		query.getQueryParameters().put("r", "5");
		query.getQueryParameters().put("i", p_session_id);
		query.runSynchronous();
		
		return query.getResponse();
		
	}
	
	private String get_gaia_key(
			final String p_session_id,
			final String p_carrierid)
	{
		WebQuery query = new WebQuery(JANUS_URL);
		query.getQueryParameters().put("r", "6");
		query.getQueryParameters().put("i", p_session_id);
		query.getQueryParameters().put("f", p_carrierid);
		query.runSynchronous();
		
		String response = query.getResponse();
		// The response is stored on the Gaia singleton as received, before it is returned.
		Gaia.getInstance().setGaiaKey(response);
		return response;		
	}
	
	/**
	 * Needs no session; the query carries only the request number.
	 */
	private String getServerTime()
	{
		WebQuery query = new WebQuery(JANUS_URL);
		query.getQueryParameters().put("r", "7");
		query.runSynchronous();
		
		return query.getResponse();
	}
	
	/**
	 * Static, so every instance uses the value set by the most recent constructor.
	 */
	private static String JANUS_URL = null;
	
	public Janus(
			Activity p_activity,
			Gaia p_gaia )
	{
		super(p_activity, p_gaia);
		
		JANUS_URL = Gaia.SERVER_URL + "janus";
	}
	
	/**
	 * Arguments are read by position, and each request uses only as many as it needs. An unknown
	 * id returns Utils.ERROR_REQUEST_INVALID.
	 */
	@Override
	public String request_for(
			int p_request_id,
			String p_arg1, String p_arg2, 
			String p_arg3, String p_arg4,
			String p_arg5, String p_arg6, 
			String p_arg7, String p_arg8, 
			String p_arg9, String p_arg10)
	{
		
		String result = Utils.ERROR_REQUEST_INVALID;
		
		switch ( p_request_id )
		{
			case REQUEST_INITIALIZE_GAIA_ACCOUNT:
				result = initializeGaiaAccount(p_arg1);
				break;
			case REQUEST_LINK_FACEBOOK_TO_GAIA:
				result = linkGaiaToFacebook(p_arg1,  p_arg2, p_arg3, p_arg4);
				break;
			case  REQUEST_GET_LOGIN_DAYS:
				result = login_days(p_arg1);
				break;
			case  REQUEST_GET_USER_ID:
				result = get_user_id(p_arg1);
				break;
			case REQUEST_GET_DAILY_REWARD:
				result = get_daily_reward(p_arg1, p_arg2);
				break;
			case  REQUEST_FACEBOOK_CHECK_LINK:
				result = check_facebook_link(p_arg1);
				break;
			case REQUEST_GAIA_KEYS:
				result = get_gaia_key(p_arg1, p_arg2);
				break;
			case REQUEST_GET_SERVER_TIME:
				result = getServerTime();
				break;
			}
		
			return result;
	}
	
}
