/*
 * Wraps the Facebook SDK behind static methods for login, profile lookup, link sharing, game
 * invites and logout, reporting outcomes to one FacebookListener. initializeFacebook must run
 * first: it starts the SDK, builds the callback manager and both dialogs, and registers their
 * callbacks on it. Results of SDK screens come back only when the host activity forwards them
 * through onActivityResult to that callback manager. Login paths end in getProfile, which copies
 * the user's ID, name and token into static fields and calls loginSuccess, either at once or when
 * the SDK later supplies a profile.
 */
package com.pelnera.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Handles Facebook login and post
 */
public class FacebookManager {

    private static FacebookManager g_instance;

    /**
     * Requested at login and checked by hasPublishPermission before sharing through ShareApi.
     */
    private static List<String> PERMISSIONS = Arrays.asList("publish_actions");

    private static Activity g_activity = null;
    private static CallbackManager callbackManager = null;
    private static ProfileTracker m_profileTracker = null;
    private static AccessTokenTracker m_tokenTracker = null;
    private static ShareDialog shareDialog = null;
    private static GameRequestDialog inviteDialog = null;
    /**
     * The callbacks here call this listener, so it must be set by initializeFacebook before any
     * login, share or invite result arrives.
     */
    public static FacebookListener m_fbListener = null;

    public static String m_facebookId = null;
    public static String m_facebookName = null;
    public static String m_facebookToken = null;


    /**
     * Serves both the share dialog and the ShareApi path in postStatusUpdate, so either path
     * reports through postSuccess, postFailed or postCancelled.
     */
    private static FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            m_fbListener.postCancelled();
        }

        @Override
        public void onError(FacebookException error) {
            m_fbListener.postFailed();
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            m_fbListener.postSuccess();
        }
    };

    private static FacebookCallback<GameRequestDialog.Result> inviteCallback = new FacebookCallback<GameRequestDialog.Result>() {

        @Override
        public void onSuccess(GameRequestDialog.Result result) {
            m_fbListener.inviteSuccess();
        }

        @Override
        public void onError(FacebookException error) {
            m_fbListener.inviteFailed();
        }

        @Override
        public void onCancel() {
            m_fbListener.inviteCancelled();
        }
    };


    public static void initializeFacebook(Activity p_activity, FacebookListener p_listener){

        g_activity = p_activity;
        m_fbListener = p_listener;

        // The SDK is initialized first, ahead of the objects built below.
        FacebookSdk.sdkInitialize(p_activity.getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(p_activity);

        // Both dialogs register on the same callback manager that onActivityResult feeds, so their
        // results reach shareCallback and inviteCallback.
        shareDialog.registerCallback(callbackManager, shareCallback);

        inviteDialog = new GameRequestDialog(p_activity);

        inviteDialog.registerCallback(callbackManager, inviteCallback);

        // Reports an already cached profile through loginSuccess right away, or waits for one to
        // load.
        checkLoginStatus();
    }

    /**
     * get instance of FacebookManager
     * @return g_instance - the instance of FacebookManager
     */

    public static FacebookManager getInstance(){

        return g_instance;
    }

    public static void activateApp(Activity p_activity){
        AppEventsLogger.activateApp (p_activity.getApplicationContext());
    }

    public static void deActivateApp(Activity p_activity){
        AppEventsLogger.deactivateApp(p_activity.getApplicationContext());
    }

    /**
     * login to facebook
     */

    public static void facebookLogin(){
        // With an existing token, the token is refreshed first; the tracker then runs login again
        // if the refresh leaves no token, or reads the profile otherwise. Without a token the full
        // login runs at once.
        if (AccessToken.getCurrentAccessToken() != null)
        {
            m_tokenTracker = new AccessTokenTracker()
            {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
                {
                    // Only the refresh asked for here is heard.
                    stopTracking();
                    if(currentAccessToken == null){

                        login();
                    }
                    else{
                        getProfile();
                    }
                }
            };

            // The tracker created above hears the result of this asynchronous refresh.
            AccessToken.refreshCurrentAccessTokenAsync();
        }
        else {

            login();
        }
    }

    /**
     * Registers a login callback and opens the login screen asking for PERMISSIONS; its result
     * comes back through onActivityResult.
     */
    private static void login(){

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // A success without a current token reports nothing to the listener.
                if (hasAccessToken())
                {
                    getProfile();
                }
            }

            @Override
            public void onError(FacebookException error) {

                m_fbListener.loginFailed();
            }

            @Override
            public void onCancel() {

                m_fbListener.loginCancelled();
            }
        });

        LoginManager.getInstance().logInWithPublishPermissions(g_activity, PERMISSIONS);
    }

    /**
     * Check if user is logged in
     */

    public static void checkLoginStatus(){

        getProfile();
    }

    /**
     *  Get Profile granted permission by user
     */
    private static void getProfile(){

        Profile profile = Profile.getCurrentProfile();
        if (profile == null)
        {
            // An earlier tracker still waiting gives way to this one.
            if (m_profileTracker != null)
            {
                m_profileTracker.stopTracking();
            }
            m_profileTracker = new ProfileTracker()
            {

                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile)
                {
                    if (currentProfile != null)
                    {
                        Profile.setCurrentProfile(currentProfile);
                        storeCredentials(currentProfile);
                        m_profileTracker.stopTracking();
                    }
                }
            };
        }
        else
        {
            storeCredentials(profile);
        }

    }

    /**
     * Post to users timeline
     */

    public static void postStatusUpdate(String p_title, String p_content, String p_url)
    {
        // Without a token nothing is shown and the listener is not called. The share dialog is
        // preferred; ShareApi posts directly only when the dialog can't show a link and both a
        // profile and publish permission are present, and otherwise the call does nothing.
        if (AccessToken.getCurrentAccessToken() != null)
        {
            Profile profile = Profile.getCurrentProfile();

            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(p_title)
                    .setContentDescription(p_content)
                    .setContentUrl(Uri.parse (p_url))
                    .build();

            if (ShareDialog.canShow(ShareLinkContent.class))
            {
                shareDialog.show(linkContent);
            }
            else if (profile != null && hasPublishPermission())
            {
                ShareApi.share(linkContent, shareCallback);
            }
        }
    }

    /**
     * Send invite to friend
     */

    public static void inviteFriends(String p_message){
        // Without a token no invite is shown and the listener hears nothing.
        if (hasAccessToken())
        {
            GameRequestContent content = new GameRequestContent.Builder()
                    .setMessage(p_message)
                    .build();

            inviteDialog.show(content);
        }
    }

    /**
     * User log out
     */
    public static void logOut(){
        // Stored credentials are cleared along with the SDK session, so the getters return null
        // until the next login.
        LoginManager.getInstance().logOut();
        m_facebookId = null;
        m_facebookName = null;
        m_facebookToken = null;
        m_fbListener.logoutSuccess();
    }

    public static boolean hasAccessToken()
    {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null);
    }

    public static boolean hasActiveProfile()
    {
        Profile profile = Profile.getCurrentProfile();
        return (profile != null);
    }

    /**
     * Must be called from the host activity's own onActivityResult, after initializeFacebook, so
     * login, share and invite results reach their callbacks.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static String getFacebookId(){

        return m_facebookId;
    }

    public static String getFacebookName(){

        return m_facebookName;
    }

    public static String getFacebookToken(){

        return m_facebookToken;
    }

    public static void onDestroy(){

        // The tracker exists only if no profile was available at login time
        if (m_profileTracker != null) {
            m_profileTracker.stopTracking();
        }
    }


    /**
     * True only when the current token carries the publish_actions grant requested in PERMISSIONS.
     */
    private static boolean hasPublishPermission(){

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Reads the token from the current access token, so it expects one to exist when a profile
     * arrives; the listener then gets name, ID and token in that order.
     */
    private static void storeCredentials(Profile p_profile)
    {
        m_facebookId = p_profile.getId();
        m_facebookName = p_profile.getName();
        m_facebookToken = AccessToken.getCurrentAccessToken().getToken();

        m_fbListener.loginSuccess(m_facebookName, m_facebookId, m_facebookToken);
    }

    /**
     * Receives the results of this class: the three post methods cover both sharing paths and the
     * three invite methods cover the game request dialog.
     */
    public interface FacebookListener{

        void loginSuccess(String p_fbName, String p_id, String p_access);
        void loginFailed();
        void loginCancelled();
        void postSuccess();
        void postFailed();
        void postCancelled();
        void inviteSuccess();
        void inviteFailed();
        void inviteCancelled();
        void logoutSuccess();

    }

}
