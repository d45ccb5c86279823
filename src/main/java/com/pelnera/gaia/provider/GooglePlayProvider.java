/*
 * Runs in-app purchases through the Play billing service by handing the work to a full-screen
 * activity that binds to the service, launches the buy flow and consumes the result. init starts
 * GPlayActivity, and buy builds an MD5 developer payload and posts a MSG_BUY_ITEM message to that
 * activity's handler. If the activity is not up yet, the message is retried on a main-looper
 * handler every DELAY ms. The activity's static fields hold the billing state and order id shared
 * by the provider, the activity and ConsumeTask, which getStatus and getMessage read. init must
 * run before the other calls, because it creates the retry handler.
 */
package com.pelnera.gaia.provider;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.vending.billing.IInAppBillingService;
import com.pelnera.gaia.internals.WrapperUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class GooglePlayProvider extends SimpleBillingProvider implements Handler.Callback
{
	/**
	 * Mixed into every developer payload together with the package name and a timestamp.
	 */
	private String m_gameItemId 	= null;
	private String m_packageName 	= null;
	/**
	 * Created at the end of init, so interruptPurchase and any retry in
	 * queueMessageToGPlayActivity need init to have run first.
	 */
	private Handler m_providerHandler = null;

	/**
	 * Interval between retries while the billing activity has no handler yet: 3 * 1000 = 3000 ms.
	 */
	private static final long DELAY = 3 * 1000; // milliseconds
	
	@Override
	public void init(Activity p_activity, String p_gameItemId)
	{
		super.init(p_activity, p_gameItemId);
		m_gameItemId = p_gameItemId;
		m_packageName = p_activity.getPackageName();
		
		/*
		 * Create the Google Play Billing Activity
		 * Let it bind to the service and set that up completely.
		 */
		
		try
		{
			// This sets the inherited m_state, but getStatus here reports the activity's static
			// state instead.
			m_state = STATE_WAITING;
			WrapperUtils.logD("*moji GooglePlayProvider init", "creating billing activity");
			Intent gplayBillingIntent = new Intent(p_activity, GPlayActivity.class);
			p_activity.startActivity(gplayBillingIntent);			
		}
		catch (Exception exc)
		{
			WrapperUtils.logW("*moji GooglePlayProvider init", "Could not start Google Play Billing!", exc);
		}

		// Bound to the main looper with this provider as callback, so delayed retries run
		// handleMessage on the UI thread.
		m_providerHandler = new Handler(Looper.getMainLooper(), this);
	}

	@Override
	public void interruptPurchase()
	{
		WrapperUtils.logD("*moji GooglePlayProvider interruptPurchase", "Purchase interrupted");
		m_state = STATE_CANCELLED;
		// MSG_INTERRUPT goes to this provider's own handler, so handleMessage's default branch
		// handles it: it drops pending buy retries, then either finishes the activity and sets
		// FAILED or, if there is no activity yet, tries again after DELAY.
		m_providerHandler.sendMessage(Message.obtain(m_providerHandler, GPlayActivity.MSG_INTERRUPT));
	}

	@Override
	public int getStatus()
	{
		// Reads the static state shared with GPlayActivity and ConsumeTask, not this provider's
		// m_state.
		int state = GPlayActivity.state();
		/*
		 * Once the purchase has ended, close the billing activity
		 */
		switch (state)
		{
			case STATE_SUCCEEDED:
			case STATE_CANCELLED:
			case STATE_FAILED:
				// MSG_FINISH makes the activity reset the state to WAITING and finish, so a
				// terminal state is reported only until the activity handles that message.
				queueMessageToGPlayActivity(GPlayActivity.MSG_FINISH, null);
				break;
		}
		WrapperUtils.logD("*moji GooglePlayProvider getStatus", "state: "+state);
		return state;
	}

	@Override
	public String getMessage()
	{
		// Returns "" until a successful purchase result sets the order id, which is then "-" plus
		// the order id with dots turned into dashes.
		return GPlayActivity.getOrderId();
	}

	@Override
	public String buy(String p_gaiaData)
	{
		WrapperUtils.logD("*moji GooglePlayProvider buy","issue buy command");
		
		// Example: "coins100|extra" splits into ["coins100", "extra"], so the carrier item id is
		// "coins100"; an input with no pipe is used whole.
		String[] gaiaData 	= p_gaiaData.split("\\|");
		String transactionId = null;
		String carrierItemId = null;
		String developerPayload = null;
		
		// make sure pipe was stripped off first carrier id inside the passed in data
		if (gaiaData[0].endsWith("|"))
		{
			carrierItemId = gaiaData[0].substring(0, gaiaData[0].length() - 1);
		}
		else
		{
			carrierItemId = gaiaData[0];
		}

		m_state = STATE_WAITING;

		/*
		 * Call for the purchase
		 */
		do
		{
			WrapperUtils.logD("*moji GooglePlayProvider buy","received gaiaData: "+p_gaiaData);
			StringBuilder sb = new StringBuilder(m_packageName);
			sb.append("-").append(m_gameItemId);
			// elapsedRealtime makes each call's payload differ, e.g. "pkg-item-123456" hashed to
			// an MD5 string that is also returned as the transaction id.
			sb.append("-").append(SystemClock.elapsedRealtime());
			developerPayload = WrapperUtils.md5(sb.toString());
			transactionId = developerPayload;
			// Sent as "itemId|payload"; the activity splits it back and keeps the payload to check
			// it against the purchase result.
			String message = new StringBuilder(carrierItemId)
					.append("|")
					.append(developerPayload)
					.toString();
			
			queueMessageToGPlayActivity(GPlayActivity.MSG_BUY_ITEM, message);
		}
		while (false);

		// return the transaction id as a md5 hash
		return transactionId;
	}

	@Override
	public String getSignature() 
	{
		return "googleplay";
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// A retried MSG_BUY_ITEM tries delivery again, and if the activity is still missing while
		// the state is WAITING it is rescheduled, so delivery repeats every 3 s until the handler
		// exists.
		switch (msg.what)
		{
			case GPlayActivity.MSG_BUY_ITEM:
				queueMessageToGPlayActivity(msg.what, msg.obj);
				break;
			default:
				// Any other message (interrupt or a failed finish) first drops pending buy retries
				// so a purchase cannot start after it.
				m_providerHandler.removeMessages(GPlayActivity.MSG_BUY_ITEM);
				if (GPlayActivity.getInstance() == null)
				{
					WrapperUtils.logD("*moji GooglePlayProvider handleMessage", "Activity not yet ready, queueing...");
					// Retries the same code with no payload after DELAY until the activity exists.
					m_providerHandler.sendMessageDelayed(Message.obtain(m_providerHandler, msg.what, null), DELAY);
				}
				else
				{
					GPlayActivity.getInstance().finish();
					// Set after finish() is called; the activity's onDestroy does not touch the
					// state, so FAILED is what getStatus then reports.
					GPlayActivity.state(STATE_FAILED);
				}
				break;
		}
		
		// Returning false lets the handler run its default dispatch as well; nothing else is done
		// with the message here.
		return false;
	}

	/**
	 * Posts a message to the activity's handler; getHandler throws when no activity or handler
	 * exists, which routes to the retry logic in the catch.
	 */
	private void queueMessageToGPlayActivity(int p_what, Object p_message)
	{
		try
		{
			Handler billHandler = GPlayActivity.getHandler(); 
			
			billHandler.sendMessage(Message.obtain(billHandler, p_what, p_message));

			// A null payload marks a finish message; this only changes what is logged.
			if (p_message == null)
			{
				WrapperUtils.logD("*moji GooglePlayProvider queueMessageToGPlayActivity", "FINISH Message sent to activity");
			}
			else
			{
				WrapperUtils.logD("*moji GooglePlayProvider queueMessageToGPlayActivity", "Message sent to activity! "+p_message.toString());
			}
			
		}
		catch (Exception exc)
		{
			/*
			 * Use state to see if it was never created, if so, queue
			 * If it's anything other than -1, the activity was finished already somehow
			 */
			
			if (GPlayActivity.state() == STATE_WAITING)
			{
				// The activity has not been created yet, so the same message is retried through
				// this provider's handler after DELAY.
				WrapperUtils.logW("*moji GooglePlayProvider queueMessageToGPlayActivity", "Activity not yet ready, queueing...", exc);
				m_providerHandler.sendMessageDelayed(Message.obtain(m_providerHandler, p_what, p_message), DELAY);
			}
			else
			{
				// Otherwise the message is dropped and the shared state goes back to WAITING, so a
				// later getStatus no longer reports the earlier terminal state.
				GPlayActivity.state(STATE_WAITING);
			}

		}
	}

	/**
	 * Consumes the purchase in the background, holding a weak
	 * reference to the billing activity
	 */
	private static class ConsumeTask extends AsyncTask<JSONObject, Void, Integer>
	{
		/**
		 * Weak, so a pending task does not keep a finished activity from being released.
		 */
		private WeakReference<GPlayActivity> m_actRef = null;

		public ConsumeTask(GPlayActivity p_activity)
		{
			m_actRef = new WeakReference<GPlayActivity>(p_activity);
		}

		@Override
		protected Integer doInBackground(JSONObject... p_json)
		{
			// Stays -1 if reading the token or the consume call throws; onPostExecute treats
			// anything other than 0 as failure.
			int response = -1;

			try
			{
				String purchaseToken =  p_json[0].getString("purchaseToken");
				// Consumes the purchase by the purchaseToken taken from the purchase JSON, using
				// the activity's bound service.
				response = m_actRef.get().getService().consumePurchase(3, m_actRef.get().getPackageName(), purchaseToken);

				/**
				 * Wait a moment before trying anything once it's consumed.
				 */

				long startTick = SystemClock.currentThreadTimeMillis();
				// Spins for 1000 ms as measured by this thread's own running time before returning
				// the result.
				while ((SystemClock.currentThreadTimeMillis() - startTick) < 1000)
				{
				}
			}
			catch (Exception exc)
			{
				WrapperUtils.logW("*moji ConsumeTask", "Could not consume purchase!", exc);
			}

			return response;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// Only a response of 0 counts as success; -1 from an exception or any other code
			// becomes FAILED.
			if (result == 0)
			{
				GPlayActivity.state(STATE_SUCCEEDED);
			}
			else
			{
				WrapperUtils.logD("*moji ConsumeTask", "Consume result: "+result);
				GPlayActivity.state(STATE_FAILED);
			}

			// Finishes the billing activity after the final state is set; onDestroy then unbinds
			// and clears the static instance.
			m_actRef.get().finish();
		}

	}

	/**
	 * Full-screen activity that swallows touch and back input while a purchase runs, binds to the
	 * billing service and acts on messages from the provider. Its static fields are the shared
	 * channel: s_instance and its handler for sending, s_billingState and s_orderId for reading
	 * results.
	 */
	public static class GPlayActivity extends Activity implements Handler.Callback
	{
		/**
		 * Null until onServiceConnected runs and again after a disconnect; a purchase attempted
		 * while it is null throws inside doPurchase and is recorded as FAILED.
		 */
		IInAppBillingService m_service;
		private LinearLayout	m_layout = null;
		private ProgressBar		m_progress = null;

		private Handler 		m_billingHandler = null;
		/**
		 * Set in onCreate and cleared in onDestroy; the provider uses it to find the handler and
		 * to finish the activity.
		 */
		private static GPlayActivity s_instance = null;

		/**
		 * Static, so the provider can still read the result after the activity has finished.
		 */
		private static int 		s_billingState = STATE_WAITING;
		private static String	s_orderId = null;
		
		/**
		 * Developer payload of the purchase in progress, compared with the payload in the result.
		 */
		private String			m_payload;
		/**
		 * Purchase token of the last successful result.
		 */
		private String 			m_token;

		/**
		 * Message codes shared with the provider; the provider also reuses them on its own retry
		 * handler.
		 */
		public static final int MSG_BUY_ITEM 	= 151;
		public static final int MSG_INTERRUPT 	= 152;
		public static final int MSG_FINISH		= 153;
		public static final int MSG_CONSUME 	= 154;

		/**
		 * Keys of the bundle that carries the item id and payload from handleMessage to
		 * doPurchase.
		 */
		private static final String BUNDLE_ITEM_ID = "ITEM_ID";
		private static final String BUNDLE_PAYLOAD = "PAYLOAD";
		/**
		 * Service connection.
		 */

		private ServiceConnection m_serviceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Cleared so that later service calls fail instead of using a dead binder.
				m_service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder p_service)
			{
				// Wraps the binder so the billing calls in doPurchase and ConsumeTask can be made.
				m_service = IInAppBillingService.Stub.asInterface(p_service);
			}
		};

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Each new activity starts a fresh purchase session.
			s_billingState = STATE_WAITING;

			// hide the title on this activity
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Full-screen with no title, so only the progress bar shows.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			/*
			 * bind to the service
			 */
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Limits the intent to the Play Store package; recent Android versions reject binding
			// to a service with an implicit intent.
			serviceIntent.setPackage("com.android.vending");
			// Binding is asynchronous, so m_service is still null when onCreate returns.
			bindService(serviceIntent, m_serviceConn, Context.BIND_AUTO_CREATE);

			/*
			 * Default view
			 */
			m_progress = new ProgressBar(this);
			m_progress.setClickable(false);
			m_layout = new LinearLayout(this);
			m_layout.addView(m_progress);
			m_layout.setClickable(false);
			setContentView(m_layout);

			// Created on the thread running onCreate (the main thread), so messages are handled
			// there.
			m_billingHandler = new Handler(this);
			// Published after the handler exists, so getHandler succeeds only once messages can be
			// handled.
			s_instance = this;
			// Clears the last order id so getMessage does not report an old purchase.
			s_orderId = null;
			
			WrapperUtils.logD("*moji GPlayActivity onCreate", "Activity Created!");
		}

		@Override
		protected void onDestroy()
		{
			super.onDestroy();

			try
			{
				WrapperUtils.logD("*moji GPlayActivity onDestroy", "Called onDestroy!");
				// Clearing the handler and instance makes the provider's getHandler throw again,
				// which sends later messages down the retry path.
				unbindService(m_serviceConn);
				m_billingHandler = null;
				s_instance = null;
			}
			catch (Exception exc)
			{
				WrapperUtils.logW("*moji GPlayActivity onDestroy", "Could not unbind service", exc);
			}
		}

		/* (non-Javadoc)
		 * @see android.app.Activity#onBackPressed()
		 */
		@Override
		public void onBackPressed()
		{
			/*
			 * Sink the back button
			 */
		}
		
		/* (non-Javadoc)
		 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
		 */
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev)
		{			
			// Consumes every touch so nothing behind the progress view reacts during a purchase.
			return true;
		}

		/* (non-Javadoc)
		 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// sink the BACK key
			if (keyCode == KeyEvent.KEYCODE_BACK)
				return true;
			
			// Keys other than BACK keep their normal handling.
			return super.onKeyDown(keyCode, event);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			int responseCode;
			
			WrapperUtils.logD("*moji GPlayActivity onActivityResult", "received response!");

			// Matches the request code passed to startIntentSenderForResult in doPurchase; other
			// results are ignored.
			if (requestCode == 10001)
			{
				try
				{
					// A missing RESPONSE_CODE extra reads as 0.
					responseCode = data.getIntExtra("RESPONSE_CODE", 0);
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

					WrapperUtils.logD("*moji GPlayActivity onActivityResult", "responseCode: "+responseCode);
					WrapperUtils.logD("*moji GPlayActivity onActivityResult", "dataSignature: "+dataSignature);

					if (resultCode == Activity.RESULT_OK)
					{
						JSONObject jo = new JSONObject(purchaseData);
						String payload = jo.getString("developerPayload");

						// A result whose payload differs from the one sent in MSG_BUY_ITEM is
						// rejected and recorded as FAILED by the catch below.
						if (payload.compareTo(m_payload) != 0)
						{
							throw new Exception("Payload Mismatch!");
						}
						m_token = jo.getString("purchaseToken");
						String tempOrderId = jo.getString("orderId");
						// Example: an order id "A.B" becomes "-A-B" in s_orderId.
						tempOrderId = tempOrderId.replace(".", "-");
						s_orderId = "-"+tempOrderId;
						
						// Stays WAITING until ConsumeTask sets SUCCEEDED or FAILED.
						s_billingState = STATE_WAITING;
						WrapperUtils.logD("*moji GPlayActivity onActivityResult", "purchaseToken: "+m_token);
						WrapperUtils.logD("*moji GPlayActivity onActivityResult", "purchase succeeded!");

						ConsumeTask consTask = new ConsumeTask(GPlayActivity.this);
						// get() makes this method wait for doInBackground to return; onPostExecute
						// then sets the final state and finishes the activity.
						consTask.execute(jo).get();
					}
					else
					{
						// Any result other than RESULT_OK, such as a cancelled buy dialog, ends up
						// as FAILED.
						throw new Exception("ResultCode|"+resultCode);
					}
					
				}
				catch (Exception exc)
				{
					s_billingState = STATE_FAILED;
					WrapperUtils.logW("*moji GPlayActivity onActivityResult", "Could not complete purchase", exc);
				}
			}

		}

		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_BUY_ITEM:
				{
					WrapperUtils.logD("*moji GPlayActivity handleMessage", "Received MSG_BUY_ITEM");
					// Resets the shared state for the new purchase before starting it.
					s_billingState = STATE_WAITING;
					Bundle buyItem = new Bundle();

					// Expects the "itemId|payload" string built by the provider's buy.
					String[] bData = ((String)msg.obj).split("\\|");
					m_payload = bData[1];
					buyItem.putString(BUNDLE_ITEM_ID, bData[0]);
					buyItem.putString(BUNDLE_PAYLOAD, bData[1]);

					doPurchase(buyItem);

				}
					break;
				case MSG_INTERRUPT:
					WrapperUtils.logD("*moji GPlayActivity handleMessage", "Received MSG_INTERRUPT");
					// Marks the purchase cancelled without finishing the activity.
					s_billingState = STATE_CANCELLED;
					break;

				case MSG_FINISH:
				try
				{
					WrapperUtils.logD("*moji GPlayActivity handleMessage", "Received MSG_FINISH");
					// Resetting to WAITING before finish means the terminal state the provider
					// just saw is not reported again.
					s_billingState = STATE_WAITING;
					finish();
				}
				catch (Exception exc)
				{
					WrapperUtils.logW("*moji GPlayActivity handleMessage", "could not finish activity!", exc);
				}
				break;


				default:
					break;
			}

			// Returning false also lets the handler's default dispatch run.
			return false;
		}

		private void doPurchase(Bundle p_bundle)
		{
			try
			{
				WrapperUtils.logD("*moji GPlayActivity doPurchase", "Starting Purchase!");
				// Asks the bound service for a buy intent for an "inapp" item, carrying the
				// payload that onActivityResult checks later.
				Bundle buyIntentBundle = m_service.getBuyIntent(
						3, 
						getPackageName(),
						p_bundle.getString(BUNDLE_ITEM_ID),
						"inapp",
						p_bundle.getString(BUNDLE_PAYLOAD));

				// Only response 0 goes on to launch the buy flow; any other value becomes FAILED
				// through the catch.
				int response = buyIntentBundle.getInt("RESPONSE_CODE");
				if (response != 0)
					throw new Exception("ResponseCode|"+response);

				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Launches the buy UI; its result comes back to onActivityResult with request code
				// 10001.
				startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
			}
			catch (Exception exc)
			{
				// Any failure before the buy UI opens, including an unbound service, ends the
				// purchase as FAILED.
				s_billingState = STATE_FAILED;
				WrapperUtils.logW("*moji GPlayActivity doPurchase", "Could not begin purchase", exc);
			}
		}

		/**
		 * @return the m_service
		 */
		public IInAppBillingService getService()
		{
			return m_service;
		}

		public static String getOrderId()
		{
			// Never returns null; "" means no order has completed in this activity.
			return (s_orderId == null) ? "" : s_orderId;
		}
		
		/**
		 * Throws until onCreate has published the instance and again after onDestroy clears it;
		 * the provider catches this to retry.
		 */
		public static Handler getHandler() throws Exception
		{
			if (s_instance == null || s_instance.m_billingHandler == null)
			{
				throw new Exception("Activity not created yet!");
			}
			else
			{
				return s_instance.m_billingHandler;
			}
		}

		public static GPlayActivity getInstance()
		{
			return s_instance;
		}

		public static int state()
		{
			return s_billingState;
		}

		/**
		 * Lets the provider and ConsumeTask set the shared state directly.
		 */
		public static void state (int p_state)
		{
			try
			{
				s_billingState = p_state;
			}
			catch (Exception exc)
			{
				WrapperUtils.logE("*moji GPlayActivity state", "Could not set state", exc);
			}
		}

	}
}
