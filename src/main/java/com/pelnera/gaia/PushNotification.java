/*
 * Schedules and cancels local notifications as AlarmManager alarms that start the
 * LocalNotification service, each keyed by a numeric id taken from a '|' separated payload, and
 * starts OnlineNotification for push messages.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class PushNotification 
{
	private Activity m_activity = null;
	
	public PushNotification(Activity p_activity)
	{
		m_activity = p_activity;
	}
	

	/**
	 * The payload is "id|message|minutes": "3|Hi|30" sets an RTC alarm 30 × 60000 = 1,800,000 ms
	 * from now with request code 3. FLAG_CANCEL_CURRENT replaces any pending intent with the same
	 * id.
	 */
	public void localNotification(String p_msg)
	{
		String[] params 	   = p_msg.split("\\|");
		int id                 = Integer.parseInt(params[0]);
		String msg             = params[1];
		int minutes            = Integer.parseInt(params[2]);

		Intent myIntent        = new Intent(m_activity, LocalNotification.class);

		myIntent.putExtra(LocalNotification.GAIA_NOTIF, true);
		myIntent.putExtra(LocalNotification.GAIA_NOTIF_ID, "1015");
		myIntent.putExtra(LocalNotification.GAIA_NOTIF_MSG, msg);

		PendingIntent pendingIntent = PendingIntent.getService(m_activity, id, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);

		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + (60000 * minutes), pendingIntent);
	}

	public void cancelNotifications(String p_msg)
	{
		int id = Integer.parseInt(p_msg.split("\\|")[0]);

		Intent notifIntent			= new Intent(m_activity, LocalNotification.class);
		AlarmManager alarmManager 	= (AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);
		// FLAG_NO_CREATE returns null when no alarm intent exists for this id, and then nothing is
		// cancelled. Extras play no part in the match.
		PendingIntent pendingIntent	= PendingIntent.getService(m_activity, id, notifIntent, PendingIntent.FLAG_NO_CREATE); 

		if(pendingIntent != null)
		{ 
			try
			{
				alarmManager.cancel(pendingIntent);
			}
			catch (Exception e) {}
		}      
	}
	
	public void startOnlineNotification(boolean p_willShowNotification)
	{
		Intent onlineNotification = new Intent(m_activity, OnlineNotification.class);
		onlineNotification.putExtra("willShowNotification", p_willShowNotification);
		
		m_activity.startService(onlineNotification);
	}
}
