/*
 * Sends friend-list queries to the hephaestus endpoint under Gaia.SERVER_URL. request_for picks
 * one of two helpers by request id; each builds a WebQuery with parameters r, i and f, runs it and
 * returns the raw response string. Unknown ids return Utils.ERROR_REQUEST_INVALID without any
 * query.
 */
package com.pelnera.gaia;

import android.app.Activity;

import com.pelnera.gaia.internals.Utils;
import com.pelnera.gaia.internals.WebQuery;

public class Hephaestus extends ServiceProvider
{
	/**
	 * Static, so each constructor call rewrites the one URL that all instances share.
	 */
	private static String HEPHAESTUS_URL = null;
	
	public final static int REQUEST_FB_INVITABLE_FRIENDS = 0;
	public final static int REQUEST_FB_FRIENDLIST_GET = 1;
	
	public Hephaestus(Activity p_activity, Gaia p_gaia)
	{
		super(p_activity, p_gaia);
		HEPHAESTUS_URL = Gaia.SERVER_URL + "hephaestus";
    }
	
	private String get_friends(String p_session_id, String p_fbid, String p_limitCount)
	{
		WebQuery query = new WebQuery(HEPHAESTUS_URL);
		query.getQueryParameters().put("r", "0");
		query.getQueryParameters().put("i", p_session_id);
		// The Facebook id and limit travel in one field joined by "|", for example "123|20".
		query.getQueryParameters().put("f", p_fbid + "|" + p_limitCount);
		
		query.runSynchronous();
		
		return query.getResponse();
	}
	
	private String get_invitables(String p_session_id, String p_limitCount)
	{
		WebQuery query = new WebQuery(HEPHAESTUS_URL);
		// The wire value of r is "1" here although the request constant is 0; ids and r values
		// differ.
		query.getQueryParameters().put("r", "1");
		query.getQueryParameters().put("i", p_session_id);
		query.getQueryParameters().put("f", p_limitCount);
		
		query.runSynchronous();
		
		return query.getResponse();
	}
	
	@Override
	public String request_for(int p_request_id, 
						   String p_session_id, 
						   String p_fbid, 
						   String p_limitCount, 
						   String p_extra4, 
						   String p_extra5, 
						   String p_extra6, 
						   String p_extra7, 
						   String p_extra8, 
						   String p_extra9, 
						   String p_extra10)
	{	
		String response = "";
		switch(p_request_id)
		{
			case REQUEST_FB_INVITABLE_FRIENDS:
				// For this request the third argument holds the limit, so p_fbid is passed as the
				// limit count.
				response = get_invitables(p_session_id, p_fbid);
				break;
			case REQUEST_FB_FRIENDLIST_GET:
				response = get_friends(p_session_id, p_fbid, p_limitCount);
				break;
			default:
				response = Utils.ERROR_REQUEST_INVALID;
				break;
		}
		
		return response;
	}
}
