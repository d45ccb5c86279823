/*
 * Shows one notification when started with an intent whose GAIA_NOTIF extra is true, then stops
 * itself. The text comes from the GAIA_NOTIF_MSG extra, the icon and title are looked up by
 * resource name, and tapping the notification opens the game's main activity.
 */
package com.pelnera.gaia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.pelnera.downhilldash.gplay.UnityPlayerNativeActivity;

public class LocalNotification extends Service {

	/**
	 * Keys for the extras that callers put on the intent that starts this service.
	 */
	public static String GAIA_NOTIF = "com.toseph.commonfeatures.notification";
	public static String GAIA_NOTIF_ID = "com.toseph.commonfeatures.id";
	public static String GAIA_NOTIF_MSG = "com.toseph.commonfeatures.msg";


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// When the flag is absent or false, nothing is shown, but the service still stops below.
		if (intent.getBooleanExtra(GAIA_NOTIF,
				false)) {

			Intent mIntent = new Intent(this, UnityPlayerNativeActivity.class);

			PendingIntent pIntent= PendingIntent.getActivity(this, 0, mIntent, 0);


			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setDefaults(Notification.DEFAULT_ALL)
			.setAutoCancel(true)
			.setTicker(intent.getStringExtra(GAIA_NOTIF_MSG))
			.setSmallIcon(getResources().getIdentifier("app_icon", "drawable",getPackageName()))
			.setContentTitle(getString(getResources().getIdentifier("app_name", "string",getPackageName())))
			.setContentIntent(pIntent)
			.setContentText(intent.getStringExtra(GAIA_NOTIF_MSG));

			NotificationManager mNotificationMngr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 0 makes each new notification replace the previous one rather than add
			// another.
			mNotificationMngr.notify(0, mBuilder.build());
		}
		// Its work is done.
		stopSelf(startId);
		// stopSelf(startId) stops the service only if no newer start request has arrived since
		// this one.
		return START_NOT_STICKY;
	}


}
