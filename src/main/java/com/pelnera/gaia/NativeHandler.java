/*
 * Bridges calls from Unity scripts to native Android features: cloud saves, in-app purchases,
 * downloadable content, leaderboards, notifications and account queries. Unity passes a
 * "type|payload" string to onCallFromUnity. gaiaCalls parses it into static fields and posts a
 * runnable to the UI thread, which dispatches on the type to GaiaUnityCF, DownloadableContentCF or
 * an Intent. For types in s_syncTaskList, the calling thread polls the static m_callResult until
 * the runnable stores a result or about eight seconds pass. Every other type returns "-99" at
 * once, and several of those report back later through UnitySendMessage with a five-digit type
 * prefix; initInstance must run before any call.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

/**
 * Extends UnityPlayerActivity, but the bridge is reached through static methods and through the
 * one instance that initInstance creates with new, which only serves gaiaCalls.
 */
public class NativeHandler extends UnityPlayerActivity {
	/**
	 * Type of the most recent call. Each posted runnable copies it when constructed, so a later
	 * call changing it does not affect a runnable already queued.
	 */
	private static int m_msgType = -1;
	private static String m_msg = "";	
	/**
	 * Result slot read by the polling loop in gaiaCalls: "-99" means still pending and "-1" means
	 * timed out. Only synchronous types write it from the UI thread.
	 */
	private static String m_callResult = "-1";	
	/**
	 * Set only by initInstance. onCallFromUnity dereferences it, so calling that first throws
	 * NullPointerException.
	 */
	private static NativeHandler s_instance = null;
	/**
	 * Package version code as text, e.g. 42 becomes "42". It stays empty if the package lookup
	 * fails on the first call.
	 */
	private static String s_versionCode = "";
	/**
	 * Activity given to initInstance. OPEN_URL starts its Intent from it, and startFlurry starts
	 * the session with it.
	 */
	private static Activity g_activity = null;
	public static boolean m_isFlurryEnabled = false;
	
	/**
	 * Message type codes. The number before the first '|' of a Unity message selects the switch
	 * case, and the same code prefixes replies sent back to Unity.
	 */
	private static final int BUY_ITEM					= 81;
	private static final int UPDATE_ITEMLIST			= 80;
	private static final int UPLOAD_DATA 				= 60;
	public  static final int DOWNLOAD_DATA 			   	= 61;
	public  static final int DOWNLOAD_DLC 			   	= 62;
	private static final int GET_DLC_XML 			   	= 63;
	private static final int DOWNLOAD_UPDATE 			= 65;
	private static final int UPDATE_CHECK 				= 66;
	private static final int VERSION_CHECK 				= 67;
	private static final int NEWS_CHECK                 = 68;
	private static final int GET_VOUCHER_CODE_PRIZE     = 70;
	private static final int LOG_EVENT 					= 100;
	private static final int OPEN_URL 				    = 1000;
	
	private static final int SEND_LOCAL_NOTIFICATION	= 120;
	private static final int CANCEL_LOCAL_NOTIFICATION	= 121;
	private static final int ENABLE_NOTIFICATIONS		= 122;
	
	private static final int SUBMIT_SCORES				= 39;
	private static final int GET_SOCIAL_LEADERBOARDS	= 41;
	private static final int GET_GLOBAL_LEADERBOARDS	= 42;
	public  static final int FACEBOOK_GET_INVITED_LIST	= 43;
	private static final int FACEBOOK_GET_INVITABLES	= 40;
	private static final int FACEBOOK_GAIA_LINK			= 21;
	public  static final int FACEBOOK_CHECK_LINK		= 22;
	private static final int GAIA_GET_LOGIN_DAYS		= 23;
	private static final int GAIA_GET_LAST_LOGIN		= 24;
	private static final int GET_SERVER_TIME			= 25;
	private static final int INITIALIZE_GAIA_ACCOUNT	= 20;
	public  static final int GET_APP_ID					= 26;
	public  static final int GET_GAIA_KEY 				= 27;
	private static final int GET_APP_KEYS				= 28;
	
	/**
	 * Timeout in seconds for synchronous calls. The poll gives up once more than 8 seconds have
	 * elapsed, that is at the ninth second.
	 */
	private static final int TIME_STAMP_OFFSET 			= 8;
	
	// second within the minute at which the current call started, used for the timeout
	private  int m_secondsTimeStamp							= 0;
	
	// message types whose result is awaited before returning to Unity
	private static int[] s_syncTaskList	= 
		{
			INITIALIZE_GAIA_ACCOUNT,
			FACEBOOK_GAIA_LINK,
			FACEBOOK_CHECK_LINK,
			GAIA_GET_LOGIN_DAYS,
			GAIA_GET_LAST_LOGIN,
			GET_SERVER_TIME,
			GET_APP_ID, 
			GET_GAIA_KEY,
			GET_APP_KEYS
		};	
	
	
	/**
	 * Must run once before any other call here. It records the version code and activity, creates
	 * the instance gaiaCalls runs on, and initialises GaiaUnityCF with the same activity.
	 */
	public static void initInstance(Activity p_activity)
	{	
		try
		{
			s_versionCode = "" + p_activity.getPackageManager().getPackageInfo(p_activity.getPackageName(), 0).versionCode;
		}
		catch(PackageManager.NameNotFoundException nnfe)
		{
			// On failure the version code keeps its earlier value and initialisation carries on.
			nnfe.printStackTrace();
		}	
		
		g_activity = p_activity;
		
		s_instance = new NativeHandler();
		GaiaUnityCF.initInstance(p_activity);
		

	}
	
	/**
	 * p_varId must be a decimal integer string, otherwise Integer.parseInt throws
	 * NumberFormatException before GaiaUnityCF is reached.
	 */
	public static void setVarValue(String p_varId, String p_value)
	{
		GaiaUnityCF.getInstance().setVarValue(Integer.parseInt(p_varId), p_value);
	}
	
	/**
	 * Relies on initInstance having stored g_activity and on GaiaUnityCF.m_gaiaKey. The flag is
	 * set only after both calls return without throwing.
	 */
	public static void startFlurry(String p_key)
	{
		Gaia.getInstance().startFlurry(p_key, true);
    	Gaia.getInstance().startSession(g_activity, GaiaUnityCF.m_gaiaKey);
    	m_isFlurryEnabled = true;
	}
	
	/**
	 * Entry point from Unity. The returned string is the result for synchronous types, "-1" if one
	 * times out, or "-99" for asynchronous types.
	 */
	public static String onCallFromUnity(Context p_context, String p_msg)
	{
		return s_instance.gaiaCalls(p_context, p_msg);
	}
	
	public static String getVersionCode()
	{
		return s_versionCode;
	}
	
	/**
	 * Synchronized on the single instance, so Unity calls are parsed and posted one at a time. A
	 * synchronous call holds the lock while it polls, which blocks later calls until its result
	 * arrives or it times out.
	 */
	public synchronized String gaiaCalls(Context p_context, String p_msg)
	{
		// Limit 2 splits only at the first '|', so the payload keeps any further separators:
		// "81|a|b|c" gives type 81 and payload "a|b|c". A message with no '|' throws
		// ArrayIndexOutOfBoundsException at msgParts[1].
		String[] msgParts = p_msg.split("\\|", 2);
		
		m_msgType = Integer.parseInt(msgParts[0]);
		m_msg = msgParts[1];
		// Reset to the pending marker before posting, so the poll below waits for this call's own
		// result rather than a previous one.
		m_callResult = "-99";
		
		// Start second for the timeout check in the poll below.
		m_secondsTimeStamp = getTimeStamp();
		
		((Activity) p_context).runOnUiThread(new Runnable()
		{
			// This call's own type, message and result, which the next call can't overwrite; the
			// result of a synchronous call is handed to the waiting caller once it is set.
			private final int m_msgType = NativeHandler.m_msgType;
			private final String m_msg = NativeHandler.m_msg;
			private String m_callResult = "-99";
			
			// Runs on the UI thread. A type with no case leaves the result at "-99"; isAsyncTask
			// treats unknown types as asynchronous, so gaiaCalls has already returned "-99" and
			// nothing reaches Unity.
			@Override
			public void run()
			{
				switch(m_msgType)
				{
					// The payload is the URI to view. startActivity throws
					// ActivityNotFoundException if no app handles it.
					case OPEN_URL					: {
						Intent intent = new Intent(Intent.ACTION_VIEW)
					        .setData(Uri.parse(m_msg));
					    g_activity.startActivity(intent);
						
						m_callResult = "0";
						break;
					}
					case LOG_EVENT					: { GaiaUnityCF.getInstance().logEvent(m_msg); m_callResult = "0"; 			break; }
					
					case SEND_LOCAL_NOTIFICATION	: { GaiaUnityCF.getInstance().createNotification(m_msg); m_callResult = "0"; break; }
					case CANCEL_LOCAL_NOTIFICATION	: { GaiaUnityCF.getInstance().cancelNotification(m_msg); m_callResult = "0"; break; }
					// Only the exact payload "1" enables notifications; any other text disables
					// them.
					case ENABLE_NOTIFICATIONS		: { GaiaUnityCF.getInstance().setNotificationEnabled(m_msg.equals("1")); m_callResult = "0"; break; }
					
					
					case BUY_ITEM					: { 
														// Unlimited split, so the payload needs at least
														// three fields, e.g. "a|b|c". A fourth field is
														// ignored, and fewer throw
														// ArrayIndexOutOfBoundsException on the UI thread.
														String[] params 	= m_msg.split("\\|");
														m_callResult 		= GaiaUnityCF.getInstance().iapBuyItem(params[0], params[1], params[2]);
														
														break; 
													}
					case UPDATE_ITEMLIST			: { 
														m_callResult 		= GaiaUnityCF.getInstance().iapGetItemList(m_msg); 
														// The result goes back to Unity prefixed "00080",
														// because gaiaCalls already returned "-99" for this
														// asynchronous type.
														sendUnityMessage(UPDATE_ITEMLIST, m_callResult);
														break; 
													}
					case GET_VOUCHER_CODE_PRIZE     : { m_callResult = GaiaUnityCF.getInstance().getVoucherPrize(m_msg);
														sendUnityMessage(GET_VOUCHER_CODE_PRIZE, m_callResult);
														break; 
													}
					// Queues a further runnable behind this one. It shows a non-cancelable
					// progress dialog, runs saveToCloud on a new thread so the UI thread stays
					// free, then dismisses the dialog on the UI thread. The text comes from the
					// string resource "uploadData"; if that resource is absent, getIdentifier
					// returns 0 and getString throws Resources.NotFoundException.
					case UPLOAD_DATA				: { ((Activity) p_context).runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																final ProgressDialog waitDialog = new ProgressDialog(p_context);
																waitDialog.show();
																waitDialog.setMessage(p_context.getString(p_context.getResources().getIdentifier("uploadData", "string", p_context.getPackageName())));
																waitDialog.setCancelable(false);
																
																Thread cloudTask = new Thread(new Runnable()
																{
																	@Override
																	public void run() 
																	{
																		// Writes the enclosing runnable's own m_callResult,
																		// not the static field, so a waiting synchronous
																		// call is unaffected.
																		m_callResult = GaiaUnityCF.getInstance().saveToCloud(m_msg);

																		((Activity) p_context).runOnUiThread(new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				waitDialog.dismiss();
																			}
																		});

																		// Sent from the worker thread, so it can reach Unity
																		// before the dismissal queued just above has run.
																		sendUnityMessage(UPLOAD_DATA, m_callResult);
																	}
																});
																 
																cloudTask.start();
															}
														});
														
														break; 
													  }
					// Same sequence as UPLOAD_DATA, using the "downloadData" string and
					// downloadFromCloud; the payload is not used.
					case DOWNLOAD_DATA				: { ((Activity) p_context).runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																final ProgressDialog waitDialog = new ProgressDialog(p_context);
																waitDialog.show();
																waitDialog.setMessage(p_context.getString(p_context.getResources().getIdentifier("downloadData", "string", p_context.getPackageName())));
																waitDialog.setCancelable(false);
																
																Thread cloudTask = new Thread(new Runnable()
																{
																	@Override
																	public void run() 
																	{
																		m_callResult = GaiaUnityCF.getInstance().downloadFromCloud();
																		
																		((Activity) p_context).runOnUiThread(new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				waitDialog.dismiss();
																			}
																		});

																		sendUnityMessage(DOWNLOAD_DATA, m_callResult);
																	}
																});
																 
																cloudTask.start();
															}
														});
														
														break; 
													  }
					case DOWNLOAD_DLC              : {
														// The payload is "name|flag", and only a flag of "1"
														// shows the download dialog: "pack|1" calls
														// download_DLC_Pack("pack", true). The result "1" is
														// set as soon as the call returns, with no reply to
														// Unity.
														String[] params     = m_msg.split("\\|");
														boolean showDialog  = false;
														if(params[1].equalsIgnoreCase("1"))
														{
															showDialog = true;
														}
														
														DownloadableContentCF.getInstance().download_DLC_Pack(params[0], showDialog);
														
														m_callResult        = "1";
														
														break;
													   }
					
					case GET_DLC_XML               : { 
						                               m_callResult = DownloadableContentCF.getInstance().get_DLC_xml();
						                               sendUnityMessage(GET_DLC_XML, m_callResult);
						                               break;
													   }
					
					case DOWNLOAD_UPDATE			: { 
														m_callResult = GaiaUnityCF.getInstance().downloadUpdate(m_msg);
														sendUnityMessage(DOWNLOAD_UPDATE, m_callResult);
														break; 
													  }
					case UPDATE_CHECK				: { 
														m_callResult = GaiaUnityCF.getInstance().updateCheck(m_msg);
														sendUnityMessage(UPDATE_CHECK, m_callResult);
														break; 
													  }
					case VERSION_CHECK				: { 
														// Needs at least two fields; any extra fields are
														// ignored.
														String[] packageParams = m_msg.split("\\|");
														m_callResult = GaiaUnityCF.getInstance().versionCheck(packageParams[0], packageParams[1]);
														sendUnityMessage(VERSION_CHECK, m_callResult);
														break; 
													  }
					case NEWS_CHECK                 : {
						                                String[] params = m_msg.split("\\|");
						                                m_callResult    = GaiaUnityCF.getInstance().newsCheck(params[0], params[1]);
						                                sendUnityMessage(NEWS_CHECK, m_callResult);
						                                break;
					                                  }
					case SUBMIT_SCORES				: { 
														// Limit 3 keeps any later separators in the third
														// argument: "a|b|c|d" passes "a", "b" and "c|d".
														// Fewer than three fields throw
														// ArrayIndexOutOfBoundsException.
														String[] packageParams = m_msg.split("\\|", 3);
														m_callResult = GaiaUnityCF.getInstance().submitScore(packageParams[0], packageParams[1], packageParams[2]);
														break; 
													  }
					// Like UPLOAD_DATA, but the reply is sent on the UI thread after the dialog is
					// dismissed, and the dialog reuses the "getLeaderboards" string.
					case FACEBOOK_GET_INVITABLES	: { 
														((Activity) p_context).runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																final ProgressDialog waitDialog = new ProgressDialog(p_context);
																waitDialog.show();
																waitDialog.setMessage(p_context.getString(p_context.getResources().getIdentifier("getLeaderboards", "string", p_context.getPackageName())));
																waitDialog.setCancelable(false);
																
																Thread requestTask = new Thread(new Runnable()
																{
																	@Override
																	public void run() 
																	{
																		m_callResult = GaiaUnityCF.getInstance().getInvitableList(m_msg);
																		
																		((Activity) p_context).runOnUiThread(new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				waitDialog.dismiss();
																				sendUnityMessage(FACEBOOK_GET_INVITABLES,  m_callResult);
																			}
																		});
																	}
																});
																 
																requestTask.start();
															}
														});
														
														break; 
													  }
					case GET_SOCIAL_LEADERBOARDS	: {	((Activity) p_context).runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																final ProgressDialog waitDialog = new ProgressDialog(p_context);
																waitDialog.show();
																waitDialog.setMessage(p_context.getString(p_context.getResources().getIdentifier("getLeaderboards", "string", p_context.getPackageName())));
																waitDialog.setCancelable(false);
																
																Thread requestTask = new Thread(new Runnable()
																{
																	@Override
																	public void run() 
																	{
																		
																		
																		// The split happens on the worker thread; as with
																		// SUBMIT_SCORES, limit 3 leaves any further '|' in
																		// the third argument.
																		String[] packageParams = m_msg.split("\\|", 3);
																		
																		
																		
																		m_callResult = GaiaUnityCF.getInstance().getSocialLeaderboards(packageParams[0], packageParams[1], packageParams[2]);
																		 
																		((Activity) p_context).runOnUiThread(new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				waitDialog.dismiss();
																				sendUnityMessage(GET_SOCIAL_LEADERBOARDS,  m_callResult);
																			}
																		});
																	}
																});
																 
																requestTask.start();
															}
														});

														break; 
													  }
					// Same flow as GET_SOCIAL_LEADERBOARDS, but calls getGlobalScores.
					case GET_GLOBAL_LEADERBOARDS	: { 
														((Activity) p_context).runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																final ProgressDialog waitDialog = new ProgressDialog(p_context);
																waitDialog.show();
																waitDialog.setMessage(p_context.getString(p_context.getResources().getIdentifier("getLeaderboards", "string", p_context.getPackageName())));
																waitDialog.setCancelable(false);
																
																Thread requestTask = new Thread(new Runnable()
																{
																	@Override
																	public void run() 
																	{
																		String[] packageParams = m_msg.split("\\|", 3);
																		
																		
																		
																		m_callResult = GaiaUnityCF.getInstance().getGlobalScores(packageParams[0], packageParams[1], packageParams[2]);
																		 
																		((Activity) p_context).runOnUiThread(new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				waitDialog.dismiss();
																				sendUnityMessage(GET_GLOBAL_LEADERBOARDS,  m_callResult);
																			}
																		});
																	}
																});
																 
																requestTask.start();
															}
														});
														
														break; 
													  }
					// From here on the cases are the synchronous types. They run on the UI thread
					// while the calling thread polls, and their result is published below.
					case INITIALIZE_GAIA_ACCOUNT	:	{
															m_callResult = GaiaUnityCF.getInstance().initializeGaia();
															
															break ;
														}
					case FACEBOOK_GAIA_LINK			: 	{ 
															// Limit 3: the third argument keeps any further '|'
															// characters.
															String[] params = m_msg.split("\\|", 3);

															m_callResult = GaiaUnityCF.getInstance().linkGaiaToFacebook(params[0], params[1], params[2]);
															break; 
														}
					case FACEBOOK_CHECK_LINK		:	{ 
															m_callResult = GaiaUnityCF.getInstance().checkFacebookLink();
															break; 
														}
					case GAIA_GET_LOGIN_DAYS		:	{ 
															m_callResult = String.valueOf(GaiaUnityCF.getInstance().getLoginInfo());
															break; 
														}
					case GAIA_GET_LAST_LOGIN		:	{ 
															m_callResult = String.valueOf(GaiaUnityCF.getInstance().getLoginInfo());
															break; 
														}
					case GET_SERVER_TIME			:	{ 
															m_callResult = GaiaUnityCF.getInstance().getServerTime();
															break;
														}
					case GET_APP_ID					:	{ 
															m_callResult = String.valueOf(GaiaUnityCF.getInstance().getAppId());
															break;
														}
					case GET_GAIA_KEY				:	{ 
															m_callResult = String.valueOf(GaiaUnityCF.getInstance().getGaiakey());
															break;
														}
					case GET_APP_KEYS				: 	{ 
															m_callResult = String.valueOf(GaiaUnityCF.getInstance().getAppKeys());
															break;
														}

				}
				
				// Only synchronous types publish to the static field. gaiaCalls has already
				// returned for an asynchronous type, and writing its result here could end a later
				// synchronous call's poll with the wrong value.
				if(!isAsyncTask(m_msgType))
				{
					NativeHandler.m_callResult = m_callResult;
				}
			}
		});
		
		// Asynchronous types don't wait. The caller gets "-99", and any result arrives through
		// sendUnityMessage.
		if(isAsyncTask(m_msgType))
		{
			return "-99";
		}
		else
		{
			// poll until the UI thread sets a result or the timeout passes
			do
			{
				try
				{
					// Adding 60 before the modulo handles the minute wrap: a start at second 57
					// and a current second of 3 give (3 - 57 + 60) % 60 = 6. This measures only
					// spans under a minute, which the 100 ms checks stay well within.
					int elapsedSeconds = (getTimeStamp() - m_secondsTimeStamp + 60) % 60;
					if(elapsedSeconds > TIME_STAMP_OFFSET)
					{
						// Storing "-1" ends the loop, and that value is returned as the timeout
						// result.
						m_callResult = "-1";
					}
					
					
					// Checks every 100 ms. Any exception, including an interrupt, is ignored and
					// the loop keeps waiting.
					Thread.sleep(100); 
				}
				catch(Exception e)
				{
				}
			}
			while(m_callResult.contentEquals("-99"));
			return m_callResult;
		}
			
	}
	
	/**
	 * Linear scan of the nine synchronous types. Any code not listed, including an unknown one,
	 * counts as asynchronous.
	 */
	private static boolean isAsyncTask(int p_msgType)
	{
		for(int type : s_syncTaskList)
		{
			if (p_msgType == type)
			{
				return false;
			}
		}
		
		return true;
	}
	
	private static void sendUnityMessage(int p_msgType, String p_message)
	{
		// Zero-pads the type to five digits so the receiver can cut off a fixed-width prefix: type
		// 68 with payload "x" becomes "00068x". The message goes to the method
		// receiveNativeMessage on the Unity object named "Gaia".
		String message =  String.format("%05d", p_msgType) + p_message;
		UnityPlayer.UnitySendMessage("Gaia", "receiveNativeMessage", message);
	}
	
	private int getTimeStamp()
	{	
		// Only the second within the minute (0 to 59), which is why the elapsed time above is
		// taken modulo 60.
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.SECOND);
	}
}
