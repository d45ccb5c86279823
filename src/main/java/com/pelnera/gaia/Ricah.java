/*
 * Routes numbered requests to the billing server over synchronous web queries and drives a carrier
 * purchase from its start through to server confirmation. A buy request initialises a provider
 * from the factory, asks the server for the carrier item and starts the carrier purchase. It then
 * polls the provider every half second on the main-looper handler. Once the state is final, the
 * partial receipt saved during the buy is closed, MD5-signed and posted back, and the outcome
 * reaches the listener as "code:item:message". The receipt, session key, item and provider are
 * instance fields shared by the buy and the polling, so a second buy overwrites them while the
 * first is still polling.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnera.gaia.internals.IBillingProvider;
import com.pelnera.gaia.internals.Log;
import com.pelnera.gaia.internals.Utils;
import com.pelnera.gaia.internals.WebQuery;
import com.pelnera.gaia.provider.ProviderFactory;

public class Ricah extends ServiceProvider implements Handler.Callback {

	/**
	 * Request ids accepted by request_for.
	 */
	public static final int REQUEST_GET_ITEMLIST = 0;
	public static final int REQUEST_ITEM_BUY = 1;
	public static final int REQUEST_VOUCHER_PRIZE_GET = 7;
	
	/**
	 * Static, but set from Gaia.SERVER_URL in every constructor call.
	 */
	private static String RICAH_URL = null;
	private String m_username = null;
	private String m_sessionkey = null;
	private String m_appid = null;
	/**
	 * An open JSON fragment ending just after the transaction id's opening quote; confirm_purchase
	 * closes it.
	 */
	private String m_receipt = null;
	private String m_item_id = null;
	
	/**
	 * The Message.what code that triggers one status poll.
	 */
	private static final int MSG_GET_CARRIER_STATUS = 0x97;
	private static final long POLL_DELAY = 500L;
	private IBillingProvider m_billingProvider = null;
	private Handler m_handler = null;

	public Ricah(Activity p_activity, Gaia p_gaia) {
		super(p_activity, p_gaia);
		RICAH_URL = Gaia.SERVER_URL + "ricah";
		// The handler runs on the main looper, so each poll and the synchronous confirm query it
		// may send run on the main thread.
		m_handler = new Handler(Looper.getMainLooper(), this);
	}
	
	private void storeCredentials(String p_username, String p_sessionkey, String p_appid, String p_receipt){
		m_username = p_username;
		m_sessionkey = p_sessionkey;
		m_appid = p_appid;
		m_receipt = p_receipt;
	}
	
	@Override
	public boolean handleMessage(Message p_msg){
		switch (p_msg.what) {
			case MSG_GET_CARRIER_STATUS:
				getCarrierStatus();
				break;
		}
		return false;
	}
	
	/**
	 * Returns "-999" if provider init fails, or the server's reply if it starts with "-".
	 * Otherwise it returns "w", meaning the result will arrive later through the listener. For
	 * item "gem", signature "S" and transaction "T", the stored receipt is "receipt":
	 * {"item":"gem","provider_signature":"S","transaction_id":"T with no closing quote or brace.
	 */
	private String buy_item(String p_uname, String p_session_key, String p_app_id, String p_item_id, String p_provider_name, String p_provider_id){
		String response = "";
		m_billingProvider = null;
		m_item_id = p_item_id;
		response += "\"receipt\": {";
		response += "\"item\":" + "\"" + p_item_id + "\"";
		
		if (p_provider_name != null){
			try {
				m_billingProvider = ProviderFactory.getProvider(p_provider_name);
				m_billingProvider.init(getActivity(), p_item_id);
				response += ",\"provider_signature\":" + "\"" + m_billingProvider.getSignature() + "\"";
			}catch (Exception exc){
				Log.e("*Ricah buy_item", "Error", exc);
				m_listener.sendMessage("2:" + m_item_id + ":Could not Init!");
				return "-999";
			}
		}

		WebQuery webQuery = new WebQuery(RICAH_URL);
		webQuery.getQueryParameters().put("r", "2");
		webQuery.getQueryParameters().put("i", p_session_key);
		// Sends the item and provider ids as a small JSON object in the f parameter.
		webQuery.getQueryParameters().put("f", "{\"item_id\":\"" + p_item_id + "\",\"provider_id\":\"" + p_provider_id + "\"}");
		webQuery.runSynchronous();
		
		String carrierItemResponse = webQuery.getResponse();
		// A leading "-" marks a server-side error.
		if(carrierItemResponse.startsWith("-")) {
			Log.e("*Ricah buy_item",  "Could not continue with purchase! Response: " + carrierItemResponse);
			m_billingProvider.interruptPurchase();
			m_listener.sendMessage("2:" + m_item_id + ":Could not Buy! Response: " + carrierItemResponse);
		} else {
			String transaction_id = m_billingProvider.buy(carrierItemResponse);
			// the closing quote of the transaction id is added in confirm_purchase
			response += ",\"transaction_id\":" + "\"" + transaction_id;
			storeCredentials(p_uname, p_session_key, p_app_id, response);
			// Schedules the first status poll 500 ms later; each later poll is scheduled by
			// getCarrierStatus itself.
			m_handler.sendMessageDelayed(Message.obtain(m_handler, MSG_GET_CARRIER_STATUS), POLL_DELAY);
			carrierItemResponse = "w";
		}
		return carrierItemResponse;
	}
	
	/**
	 * Succeeded confirms with result "1", while cancelled or failed confirm with "0". A confirm
	 * reply starting with "-" is reported with code 2 instead of the provider state. Any other
	 * state re-posts the poll, so polling stops only on a final state. The returned code is
	 * ignored by handleMessage.
	 */
	private int getCarrierStatus(){
		String response = null;
		int statusCode = m_billingProvider.getStatus();
		String message = m_billingProvider.getMessage();
		
			switch (statusCode) {
				case IBillingProvider.STATE_SUCCEEDED:
					response = confirm_purchase(message, "1");
					if(response.startsWith("-")) {
						m_listener.sendMessage("2:" + m_item_id + ":" + response);
					}
					else {
						m_listener.sendMessage(String.valueOf(statusCode) + ":" + m_item_id + ":" + message);
					}
					
					break;
				
				case IBillingProvider.STATE_CANCELLED:
				case IBillingProvider.STATE_FAILED:
					response = confirm_purchase(message, "0");
					if(response.startsWith("-")) {
						m_listener.sendMessage("2:" + m_item_id + ":" + response);
					}
					else {
						m_listener.sendMessage(String.valueOf(statusCode) + ":" + m_item_id + ":" + message);
					}
					break;
					
				default:
					// purchase still pending, poll again
					m_handler.sendMessageDelayed(Message.obtain(m_handler, MSG_GET_CARRIER_STATUS), POLL_DELAY);
					break;
			}
		
		return statusCode;
	}
	
	/**
	 * If the carrier id starts with "-", it is appended inside the transaction id before the
	 * closing quote. With stored ..."transaction_id":"T, id "-5" and result "0", the receipt
	 * becomes ..."transaction_id":"T-5","transaction_result":"0"}. The MD5 covers exactly that
	 * text, and f becomes {receipt,"signature":"md5"}.
	 */
	private String confirm_purchase(String p_carrierOrderId, String p_purchase_result){
		String receipt = m_receipt;
		if(p_carrierOrderId.startsWith("-")) {
			receipt += p_carrierOrderId + "\"";
		}
		else {
			receipt += "\"";
		}
		receipt += ",\"transaction_result\":" + "\"" + p_purchase_result + "\"";
		receipt += "}";
		
		String signature = "\"signature\":" + "\"" + Utils.md5(receipt) + "\"";
		
		WebQuery webQuery = new WebQuery(RICAH_URL);
		webQuery.getQueryParameters().put("r", "1");
		webQuery.getQueryParameters().put("i", m_sessionkey);
		webQuery.getQueryParameters().put("f", "{" + receipt + "," + signature + "}");
		webQuery.runSynchronous();
		
		return webQuery.getResponse();
	}
	
	private String get_items(String p_session_key, String p_provider_id){
		WebQuery webQuery = new WebQuery(RICAH_URL);
		webQuery.getQueryParameters().put("r", "0");
		webQuery.getQueryParameters().put("i", p_session_key);
		webQuery.getQueryParameters().put("f", p_provider_id);
		webQuery.runSynchronous();
		
		return webQuery.getResponse();
	}
	
	public String get_voucher_prize(String p_session_key, String p_voucher_code){
		WebQuery webQuery = new WebQuery(RICAH_URL);
		webQuery.getQueryParameters().put("r", "3");
		webQuery.getQueryParameters().put("i", p_session_key);
		webQuery.getQueryParameters().put("f", p_voucher_code);
		webQuery.runSynchronous();
		
		return webQuery.getResponse();
	}
	 
	@Override
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9, String p_arg10){
		String result = null;
		
		switch(p_request_id){
		case REQUEST_GET_ITEMLIST:
			result = get_items(p_arg1, p_arg2);
			break;
			
		case REQUEST_ITEM_BUY:
			result = buy_item(p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6);
			break;
			
		case REQUEST_VOUCHER_PRIZE_GET:
			result = get_voucher_prize(p_arg1, p_arg2);
			break;
			
			default:
				result = Utils.ERROR_REQUEST_INVALID;
				break;
		}
		
		return result;
	}

}
