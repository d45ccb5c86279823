/*
 * Sells items through the PSGN billing SDK. init reads the secret key and test mode from the app's
 * manifest meta-data, reads the device id and line number, configures PSGN and starts its
 * asynchronous init. buy records the item and either starts the purchase at once if SDK init has
 * succeeded, or leaves it for the init completion callback. The SDK reports results through the
 * billing callbacks, which post state and message updates to the UI thread, where getStatus and
 * getMessage read them.
 */
package com.pelnera.gaia.provider;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNBillingInterface;
import com.playphone.psgn.PSGNConst;
import com.playphone.psgn.PSGNHandler;
import com.pelnera.gaia.internals.WrapperUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class PlayphoneProvider extends SimpleBillingProvider implements PSGNBillingInterface
{
	private static final String TAG = "*moji PlayphoneProvider ";
	/**
	 * Names of the manifest meta-data entries that init reads.
	 */
	private static final String META_KEY 		= "PlayphoneSecretKey";
	private static final String META_TEST_MODE= "PlayphoneTestMode";

	/**
	 * Purchase state reported by getStatus: INIT after init, WAITING once buy is called, then
	 * whatever the SDK callbacks post.
	 */
	private int		m_state 			= STATE_WAITING;
	/**
	 * State of the SDK's own init, which buy uses to decide whether to start the purchase now.
	 */
	private int		m_playphoneState 	= STATE_WAITING;
	private String	m_packageName		= null;
	private String	m_imei				= null;
	private String	m_msisdn			= null;
	private String	m_gameItemId		= null;
	private String	m_secretKey			= null;
	private String	m_message			= "";
	/**
	 * Set by buy before any purchase starts, since doPurchase may run later from the init
	 * callback.
	 */
	private String	m_carrierItemId		= null;

	private WeakReference<Activity> m_actRef = null;
	
	@Override
	public void init(Activity p_activity, String p_gameItemId)
	{
		super.init(p_activity, p_gameItemId);

		try
		{
			ApplicationInfo ai = p_activity.getPackageManager().getApplicationInfo(p_activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaBundle = ai.metaData;
			m_secretKey = metaBundle.getString(META_KEY);
			// A missing entry reads as 0, giving "0"; only a value of 1 also turns on the GXDEBUG
			// property.
			String testMode = Integer.toString(metaBundle.getInt(META_TEST_MODE, 0));
			TelephonyManager tm = (TelephonyManager)p_activity.getSystemService(Context.TELEPHONY_SERVICE);
			// Used only in building the transaction id in buy.
			m_imei = tm.getDeviceId();
			m_msisdn = tm.getLine1Number();
			m_packageName = p_activity.getPackageName();

			PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, m_secretKey, p_activity);
			PSGN.setProperty(PSGNConst.PROPERTY_TEST_MODE, testMode, p_activity);
			
			if(Integer.valueOf(testMode) == 1 ){
			PSGN.setProperty("GXDEBUG", testMode, p_activity);
			}
			PSGN.setBilling(this);
			PSGN.init(p_activity, new PSGNHandler()
			{

				@Override
				public void onComplete(HashMap<String, Object> p_values)
				{
					m_message = "init complete! response: "+p_values.toString();
					m_playphoneState = STATE_SUCCEEDED;
					WrapperUtils.logD(TAG+"onComplete", m_message);
					
					// If buy was called before the SDK finished init, the deferred purchase starts
					// here; after init alone, m_state is INIT and nothing starts.
					if (m_state == STATE_WAITING)
					{
						doPurchase();
					}
				}

				@Override
				public void onFail(HashMap<String, Object> p_values)
				{
					m_message = "initialization failed";
					m_playphoneState = STATE_FAILED;
					WrapperUtils.logD(TAG+"onFail", m_message);
				}
			});
			m_playphoneState = STATE_WAITING;
		}
		catch (Exception e)
		{
			
		} 
		finally
		{
			// In finally so the activity reference exists even if setup throws, since doPurchase
			// and updateState use it.
			m_actRef = new WeakReference<Activity>(p_activity);
		}
		
		m_gameItemId = p_gameItemId;
		
		// INIT, not WAITING, so the init callback does not start a purchase before buy is called.
		m_state = STATE_INIT;
	}
	
	@Override
	public String buy(String p_gaiaData)
	{
		String transactionId = null;
		String carrierItemId = null;
		String[] gaiaData 	= p_gaiaData.split("\\|");
		
		// make sure pipe was stripped off first carrier id inside the passed in data
		if (gaiaData[0].endsWith("|"))
		{
			carrierItemId = gaiaData[0].substring(0, gaiaData[0].length() - 1);
		}
		else
		{
			carrierItemId = gaiaData[0];
		}

		m_carrierItemId = carrierItemId;
		
		m_state = STATE_WAITING;
		// SUCCEEDED buys now; FAILED fails the purchase at once; WAITING leaves it for the init
		// callback.
		switch (m_playphoneState)
		{
			case STATE_SUCCEEDED:
				doPurchase();
				break;
			case STATE_FAILED:
				m_state = STATE_FAILED;
				break;
			default:
				break;
		}
		
		StringBuilder sb = new StringBuilder(m_packageName);
		sb.append("-").append(m_secretKey);
		sb.append("-").append(m_gameItemId);
		sb.append("-").append(SystemClock.elapsedRealtime());
		sb.append("-");
		// Uses the line number when known, otherwise the device id; a null device id appends
		// "null".
		if (m_msisdn != null && !m_msisdn.isEmpty())
		{
			sb.append(m_msisdn);
		}
		else
		{
			sb.append(m_imei);
		}
		// MD5 of "package-key-item-time-number", unique per call because of the elapsedRealtime
		// value.
		transactionId = WrapperUtils.md5(sb.toString());
		
		return transactionId;
	}
	
	@Override
	public String getSignature()
	{
		return "playphone";
	}
	
	@Override
	public String getMessage()
	{
		return m_message;
	}
	
	@Override
	public int getStatus()
	{
		return m_state;
	}
	
	@Override
	public void interruptPurchase()
	{
		// doPurchase checks this and starts nothing once cancelled, but a later SDK callback can
		// still replace the state.
		m_state = STATE_CANCELLED;
	}


	private void doPurchase()
	{
		if (m_state != STATE_CANCELLED)
		{
			// The PSGN purchase action is run on the activity's UI thread.
			m_actRef.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					HashMap<String, Object> values = new HashMap<String, Object>();
					values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, m_carrierItemId);
					PSGN.doAction(PSGNConst.PSGN_PURCHASE, values);
				}
			});
		}
	}
	
	/**
	 * Updates provider state info from non-ui thread
	 */
	private void updateState (final int p_state, final String p_message)
	{
		// Callbacks may come from other threads, so state and message are written on the UI
		// thread.
		m_actRef.get().runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				m_state = p_state;
				m_message = p_message;
			}
		});
	}

	@Override
	public void onSuccess(HashMap values)
	{
		String message = "onSuccess: ";
		if(values != null){
		message += values.toString();
		}		
		WrapperUtils.logD(TAG+"onSuccess", message);		

		updateState(STATE_SUCCEEDED, message);
		
	}

	@Override
	public void onFail(HashMap values)
	{
		String message = "onFail: ";
		if(values != null){
		message += values.toString();
		}
		WrapperUtils.logD(TAG+"onFail", message);
		
		updateState(STATE_FAILED, message);
		
	}

	@Override
	public void onCancel(HashMap values)
	{
		String message = "onCancel: ";
		if(values != null){
		message += values.toString();
		}
		WrapperUtils.logD(TAG+"onCancel", message);

		updateState(STATE_CANCELLED, message);
	}

	@Override
	public void onRestore(HashMap values)
	{
		String message = "onRestore: ";
		if(values != null){
		message += values.toString();
		}
		// Restores are only logged; state and message stay as they were.
		WrapperUtils.logD(TAG+"onRestore", message);
		
	}
}
