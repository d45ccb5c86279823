/*
 * Sends friend and gift requests for the social features to the server's "hestia" endpoint.
 * request_for maps a numeric request id to one method. Each method builds a WebQuery with the
 * operation code "r" and the user "u", app "a" and session "i" fields, plus an "f" field for
 * operations that need one. It runs the query synchronously and returns the server's response text
 * as it is, with no parsing. Calls block the calling thread until the query finishes.
 */
package com.pelnera.gaia;

import android.app.Activity;

import com.pelnera.gaia.internals.WebQuery;

/**
 * Hestia handles social network services.
 *
 */
public class Hestia extends ServiceProvider {
	/**
	 * Static, so every instance shares it; it is set only by the constructor, and queries built
	 * before any Hestia exists get a null URL.
	 */
	private static String HESTIA_URL = null;
	/**
	 * Each request id equals the "r" code its method sends, e.g. REQUEST_SEND_GIFT = 5 sends r=5,
	 * so both numbering schemes must change together.
	 */
	public static final int REQUEST_FRIENDLIST_GET = 0;
	public static final int REQUEST_FRIEND_ADD = 1;
	public static final int REQUEST_FRIEND_REMOVE = 2;
	public static final int REQUEST_FIND_USER = 3;	
	public static final int REQUEST_GIFTLIST_GET = 4;
	public static final int REQUEST_SEND_GIFT = 5;
	public static final int REQUEST_MYGIFTS_GET = 6;

	public static final String ERROR_NONE = "0";
	/**
	 * Made locally by request_for for an unknown id; no query is sent in that case.
	 */
	public static final String ERROR_REQUEST_INVALID = "-101";

	
	
	
	/**
	 * The friend's name travels in "f"; the server's reply comes back unchanged as the result.
	 */
	private String add_friend(String p_uname, String p_session_key, String p_app_id, String p_friendname) {
		    // 2. query the web service
			WebQuery query = new WebQuery(HESTIA_URL);
			query.getQueryParameters().put("r", "1");
			query.getQueryParameters().put("u", p_uname);
			query.getQueryParameters().put("a", p_app_id);
			query.getQueryParameters().put("i", p_session_key);
			query.getQueryParameters().put("f", p_friendname);
			query.runSynchronous();
			// 3. return response
			return query.getResponse();
	}
	
	/**
	 * Same fields as add_friend, differing only in r=2.
	 */
	private String remove_friend(String p_uname, String p_session_key, String p_app_id, String p_friendname) {
	    // 2. query the web service
		WebQuery query = new WebQuery(HESTIA_URL);
		query.getQueryParameters().put("r", "2");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_friendname);
		query.runSynchronous();
		// 3. return response
		return query.getResponse();
	}
	
	/**
	 * List queries send no "f" field, only the user, app and session.
	 */
	private String get_friends(String p_uname, String p_session_key, String p_app_id) {
	    // 2. query the web service
		WebQuery query = new WebQuery(HESTIA_URL);
		query.getQueryParameters().put("r", "0");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.runSynchronous();
		
		// 3. return response
		return query.getResponse();
		
	}
	
	//PUBLIC METHOD
	
	public String find_user(String p_uname, String p_session_key, String p_app_id, String p_findname) {
	    // 2. query the web service
		WebQuery query = new WebQuery(HESTIA_URL);
		query.getQueryParameters().put("r", "3");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_findname);
		query.runSynchronous();
		// 3. return response
		return query.getResponse();
	}
	
	
	public String get_giftList(String p_uname, String p_session_key, String p_app_id) {
		// 2. query the web service
		WebQuery query = new WebQuery(HESTIA_URL);
		query.getQueryParameters().put("r", "4");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.runSynchronous();
		// 3. return response
		return query.getResponse();
	}
	
	public String send_gift(String p_uname, String p_session_key, String p_app_id, String p_gift_id, String p_receiver) {
		// 2. query the web service
		WebQuery query = new WebQuery(HESTIA_URL);
		query.getQueryParameters().put("r", "5");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		// Packs two values into "f" with a pipe, e.g. gift "7" to "bob" gives f=7|bob, so a
		// receiver name with "|" would add a third field.
		query.getQueryParameters().put("f", p_gift_id + "|" + p_receiver);
		query.runSynchronous();
		// 3. return response
		return query.getResponse();
	}
	
	public String get_mygift_list(String p_uname, String p_session_key, String p_app_id) {
	    // 2. query the web service
		WebQuery query = new WebQuery(HESTIA_URL);
		query.getQueryParameters().put("r", "6");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.runSynchronous();
		// 3. return response
		return query.getResponse();
	}

	public Hestia(Activity p_activity, Gaia p_gaia) {
		super(p_activity, p_gaia);
		// Every instance recomputes the same URL from Gaia.SERVER_URL.
		HESTIA_URL = Gaia.SERVER_URL + "hestia";
	}
	
	/**
	 * Request for a specific service
	 * @param p_request_id the service to request for
	 * @param p_arg1
	 * @param p_arg2
	 * @param p_arg3
	 * @param p_arg4
	 * @param p_arg5
	 * @return error code
	 */
	@Override
	public String request_for(int p_request_id, String p_arg1, String p_arg2,
			String p_arg3, String p_arg4, String p_arg5, String p_arg6,
			String p_arg7, String p_arg8, String p_arg9,String p_arg10) {
		String resp = null;
		// Argument order is fixed across cases: arg1 user name, arg2 session key, arg3 app id,
		// arg4 friend, search name or gift id, arg5 receiver; arg6 to arg10 are ignored.
		switch (p_request_id) {
		case REQUEST_FRIENDLIST_GET:
			resp = get_friends(p_arg1, p_arg2, p_arg3);
			break;
		case REQUEST_FRIEND_ADD:
			resp = add_friend(p_arg1, p_arg2, p_arg3,p_arg4);
			break;
		case REQUEST_FRIEND_REMOVE:
			resp = remove_friend(p_arg1, p_arg2, p_arg3,p_arg4);
					break;
		case REQUEST_FIND_USER:
			resp = find_user(p_arg1, p_arg2, p_arg3,p_arg4);
					break;
		case REQUEST_GIFTLIST_GET:
			resp = get_giftList(p_arg1, p_arg2, p_arg3);
			break;
		case REQUEST_SEND_GIFT:
			resp = send_gift(p_arg1, p_arg2, p_arg3, p_arg4, p_arg5);
			break;
		case REQUEST_MYGIFTS_GET:
			resp = get_mygift_list(p_arg1, p_arg2, p_arg3);
			break;
		default:
			// Returns "-101" instead of throwing, so callers must check the string.
			resp = ERROR_REQUEST_INVALID;
			break;
		}
		return resp;
	}
}
