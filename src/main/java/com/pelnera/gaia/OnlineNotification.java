/*
 * Keeps a plain IRC connection to a push server and turns channel messages into system
 * notifications. The constructor starts a background thread that first pauses one second and then
 * registers with NICK and USER. After the registration reply it joins the channel that
 * onStartCommand read from resources, answers PINGs, and posts a notification for each message
 * whose text has at least three '|' fields. The socket, streams, user name and connected flag are
 * shared between that thread and onDestroy, which closes them.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;

import com.pelnera.downhilldash.gplay.UnityPlayerNativeActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.UUID;

public class OnlineNotification extends IntentService
{
	// PUBLIC METHODS

	public OnlineNotification()
	{
		super("OnlineNotification");
		
		// The listener thread reads m_channel and m_willShowNotification later, so onStartCommand
		// must have set them before it joins and handles messages.
		attachIRCListener();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		m_channel               = getString(getResources().getIdentifier("pushNotification_channel", "string", getPackageName()));
		m_willShowNotification  = intent.getBooleanExtra("willShowNotification", true);
		
		// START_REDELIVER_INTENT restarts the service with this same intent if its process is
		// killed, so the channel and display flag are read again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		// Tears down only after a completed registration. If a close throws, the remaining fields
		// keep their objects, but the flag is still cleared.
		if(isConnectedToIRC)
		{
			try
			{
				m_socket.close();
				m_writer.close();
				m_reader.close();
				m_socket = null;
				m_reader = null;
				m_writer = null;

				m_user  = "";
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}

			isConnectedToIRC = false;
		}
	}

	public String getServerURL()
	{
		return SERVER_IP_RELEASE;
	}

	private void attachIRCListener()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					try
					{
						Thread.sleep(SLEEPTIME_IN_MILLI);

						// The nick is the Wi-Fi MAC text, a random UUID and the current time in
						// milliseconds. Once set, it is kept for later connects.
						if(m_user.isEmpty())
							m_user = getMacAddress() + getRandomID() + System.currentTimeMillis();

						if(m_socket == null)
							m_socket = new Socket(getServerURL(), SERVER_PORT);

						if(m_writer == null)
							m_writer = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream()));

						if(m_reader == null)
							m_reader = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));

						m_writer.write("NICK " + m_user + "\r\n"); 
						m_writer.write("USER " + m_user + " 8 * : " + m_user + "\r\n"); // Tells the server who we are.
						m_writer.flush();

						String line = null;
						while ((line = m_reader.readLine()) != null)
						{
							// IRC numeric 004 follows a completed registration, and 433 (nickname
							// in use) stops the wait without joining. Both are matched anywhere in
							// the line.
							if (line.indexOf("004") >= 0)
							{
								isConnectedToIRC = true;
								break;
							}
							else if (line.indexOf("433") >= 0)
							{
								break;
							}
						}

						if(isConnectedToIRC)
						{
							m_writer.write("JOIN " + m_channel + "\r\n"); // Joins the channel
							m_writer.flush();

							while ((line = m_reader.readLine()) != null)
							{
								Thread.sleep(SLEEPTIME_IN_MILLI);

								if (line.toUpperCase().startsWith("PING "))
								{ // We must respond to PINGs to avoid being disconnected.
									// Echoes everything after "PING ", e.g. "PING :abc" is
									// answered with "PONG :abc".
									m_writer.write("PONG " + line.substring(5) + "\r\n"); // Send the PONG back.
									m_writer.write("PRIVMSG " + m_channel +" :I got pinged!\r\n"); // Prints a message.
									m_writer.flush();
									continue;
								}

								// Splitting on ':' puts the message text at index 2: ":n!u@h
								// PRIVMSG #c :T|Title|Body" gives ["", "n!u@h PRIVMSG #c ",
								// "T|Title|Body"]. A "::" adds an empty field, which moves the
								// text to index 3.
								String[] strArr = line.split(":");

								int strIndex = 2;
								if(line.contains("::"))
								{
									strIndex = 3;
								}

								if(strArr.length > strIndex)
								{
									String[] titleAndMsg = strArr[strIndex].split("\\|");

									// Needs ticker, title and body, and any extra fields are
									// ignored. Nothing is shown when the start intent turned
									// display off.
									if(titleAndMsg.length > 2 && m_willShowNotification)
									{
										String ticker   = titleAndMsg[0];
										String title	= titleAndMsg[1];
										String msg	= titleAndMsg[2];

										createNotification(ticker, title, msg);
									}
								}
							}
						}	
					}
					catch (UnknownHostException e) {}
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				catch (InterruptedException ie)
				{
					ie.printStackTrace();
				}
			}
		}).start();
	}

	// PRIVATE METHODS

	private void createNotification(String p_ticker, String p_title, String p_msg)
	{
		Intent intent			= new Intent(this, UnityPlayerNativeActivity.class);
		// Tapping the notification opens UnityPlayerNativeActivity.
		PendingIntent pIntent 	= PendingIntent.getActivity(this, 0, intent, 0);

		int notificationIconResource = getResources().getIdentifier("app_icon", "drawable", getPackageName());

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setDefaults(Notification.DEFAULT_ALL)
			.setAutoCancel(true)		               
			.setTicker(p_ticker)
			.setSmallIcon(notificationIconResource)
			.setContentTitle(p_title)
			.setContentIntent(pIntent)
			.setWhen(System.currentTimeMillis())
			.setContentText(p_msg);

		NotificationManager mNotificationMngr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is the current time in milliseconds truncated to int, so successive notifications
		// normally get different ids and don't replace each other.
		mNotificationMngr.notify((int) System.currentTimeMillis(), mBuilder.build());
	}

	private String getRandomID()
	{
		return UUID.randomUUID().toString();
	}

	private String getMacAddress()
	{
		// Any exception while reading the Wi-Fi info leaves the result empty.
		String macAdd = "";

		try
		{
			WifiManager wifiManager	= (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo		= wifiManager.getConnectionInfo();
			macAdd					= wifiInfo.getMacAddress();
		}
		catch(Exception e){}

		return macAdd;
	}

	// PRIVATE MEMBERS

	// the push server; the host may point these elsewhere before the service starts
	public static String    SERVER_IP_RELEASE        = "203.0.113.10";
	private final String    SERVER_IP_DEBUG		 = "staging.example";
	public static int	    SERVER_PORT			     = 8080;
	
	/**
	 * Pause before connecting and before handling each received line.
	 */
	private final int	    SLEEPTIME_IN_MILLI       = 1000;

	private Activity	    m_activity			     = null;
	private Socket		    m_socket			       = null;
	private boolean		    isConnectedToIRC	   = false;
	private String		    m_channel			       = "";
	private String		    m_user				       = "";
	private BufferedWriter	m_writer			       = null;
	private BufferedReader	m_reader			       = null;
	public  boolean         m_willShowNotification = true;
}
