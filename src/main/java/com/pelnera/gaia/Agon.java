/*
 * Sends leaderboard requests to a server endpoint made of Gaia's server URL plus "agon".
 * request_for picks one private handler by request id; each handler builds a WebQuery with a
 * numeric "r" code, the session key as "i", and its other three arguments joined by "|" as "f",
 * runs it synchronously and returns the raw response text. The endpoint sits in a static field
 * written only by the constructor, so an Agon must be built before any request.
 */
package com.pelnera.gaia;

import android.app.Activity;

import com.pelnera.gaia.internals.Utils;
import com.pelnera.gaia.internals.WebQuery;

public class Agon extends ServiceProvider
{
    /**
     * Static, so every Agon shares it; each constructor call overwrites it with the current
     * Gaia.SERVER_URL.
     */
    private static String AGON_URL = null;
    /**
     * Each request id equals the "r" code its handler sends: 0, 1 and 2.
     */
    public final static int REQUEST_SCORE_SET                 = 0x00;
    public final static int REQUEST_GET_GLOBAL_LEADERBOARDS   = 0x01;
    public final static int REQUEST_GET_SOCIAL_LEADERBOARDS   = 0x02;

    @Override
    public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9, String p_arg10)
    {   
        // An id with no matching case keeps this error string; arguments five to ten are never
        // used by any handler.
        String ret_val = Utils.ERROR_REQUEST_INVALID;
        switch (p_request_id)
        {
            case REQUEST_SCORE_SET:                     ret_val = set_score(p_arg1,p_arg2,p_arg3,p_arg4); break;
            case REQUEST_GET_GLOBAL_LEADERBOARDS:       ret_val = getGlobalLeaderboards(p_arg1,p_arg2,p_arg3,p_arg4); break;
            case REQUEST_GET_SOCIAL_LEADERBOARDS:       ret_val = getSocialLeaderboards(p_arg1,p_arg2,p_arg3,p_arg4); break;
        }

        return ret_val;
    }
    
    private String set_score(String p_session_key, String p_leaderboard_id, String p_score, String p_use_higher)
    {
        WebQuery query = new WebQuery(AGON_URL);      

        query.getQueryParameters().put("r", "0");
        query.getQueryParameters().put("i", p_session_key);
        // Example: leaderboard "7", score "1500" and "true" give f = "7|1500|true"; a null
        // argument is concatenated as "null".
        query.getQueryParameters().put("f", p_leaderboard_id + "|" + p_score + "|" + p_use_higher);
        query.runSynchronous();

        // Read only after runSynchronous has returned.
        return query.getResponse();
     }
     
    private String getGlobalLeaderboards(String p_session_key, String p_leaderboardId, String p_limit, String p_isPlayerIncluded )
    {
        WebQuery query = new WebQuery(AGON_URL);
        
        query.getQueryParameters().put("r", "1");
        query.getQueryParameters().put("i", p_session_key);
        // Same layout as set_score, but the second and third fields carry the limit and the
        // player-included flag.
        query.getQueryParameters().put("f", p_leaderboardId + "|" + p_limit + "|" + p_isPlayerIncluded);
        query.runSynchronous();
        
        return query.getResponse();
    }
    
    private String getSocialLeaderboards(String p_session_key, String p_leaderboardId, String p_limit, String p_isPlayerIncluded )
    {
        WebQuery query = new WebQuery(AGON_URL);
        
        // Differs from getGlobalLeaderboards only in this "r" code.
        query.getQueryParameters().put("r", "2");
        query.getQueryParameters().put("i", p_session_key);
        query.getQueryParameters().put("f", p_leaderboardId + "|" + p_limit + "|" + p_isPlayerIncluded);
        query.runSynchronous();
        
        return query.getResponse();
    }


    public Agon(Activity p_activity, Gaia p_gaia)
    {
        
        super(p_activity, p_gaia);
        
        // SERVER_URL must already be set by Gaia.initInstance; "agon" is appended with no
        // separator, so the base is expected to end in a slash.
        AGON_URL = Gaia.SERVER_URL + "agon";

    }
}
