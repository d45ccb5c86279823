/*
 * Uploads the tracking file written by the event logger, then deletes it. onCreate starts a thread
 * that loops while m_isServiceRunning is true, and the loop stops once setIsGameRunning(true) has
 * set the shared static flag. Otherwise each pass calls sendTrackingData, which reads and deletes
 * the file, splits off the header and posts the remaining records to the server's "ichnaea"
 * endpoint. The loop ends at the first non-empty response, and START_STICKY lets the system
 * recreate the service after it is killed.
 */
package com.pelnera.gaia;

import android.app.IntentService;
import android.content.Intent;

import com.pelnera.gaia.internals.WebQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IchnaeaService extends IntentService {

	/**
	 * Static, so game code can set it through setIsGameRunning without holding the service; the
	 * upload thread reads it on every pass.
	 */
	private static boolean m_isGameOnScreen;
	private boolean m_isServiceRunning = true;

	public IchnaeaService() {
		super("IchnaeaService");
		m_isServiceRunning = true;
	}

	@Override
	public void onCreate() {
		// Once attached: the upload reads the app's files.
		super.onCreate();
		startService();
	}

	public static  void setIsGameRunning(boolean p_isGameRunning){
		m_isGameOnScreen = p_isGameRunning;
	}

	@Override
	protected void onHandleIntent(Intent p_intent) {

	}

	@Override
	public int onStartCommand(Intent p_intent, int p_flags, int p_startid){
		return START_STICKY;
	}

	/**
	 * Lines are joined without newlines. Returns "-100" if the file can't be read, and deletes the
	 * file in every case, even before any upload runs.
	 */
	private String getLocalLogs() {
		String retVal = "-100";
		File trackingFile = new File(getFilesDir() + "/.tracking");

		try {
			InputStream in = new FileInputStream(trackingFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder out = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				out.append(line);
			}
			retVal = out.toString();
			reader.close();
		} catch (Exception o_e) {

		}

		deleteTrackingFile();
		return retVal;
	}

	private void deleteTrackingFile()
	{
		File file = new File(getFilesDir() + "/.tracking");
		file.delete();
	}

	private String sendTrackingData() {
		String retVal;
		String param = getLocalLogs();

		if (param == "-100"){
			//No tracking file read
			retVal = "-100";
		}
		else{
			// header: device id, app id, server url, then the encrypted events
			String tempArray[] = param.split("\\|",4);
			String deviceId = tempArray[0];
			String appid = tempArray[1];
			String url = tempArray[2];
			String trackEvent = tempArray[3];
			// The endpoint comes from the server URL saved in the file's header when it was
			// written.
			String ichnaeaUrl = url + "ichnaea";

			WebQuery query = new WebQuery(ichnaeaUrl, true);
			query.getQueryParameters().put("r", "0");
			query.getQueryParameters().put("u", deviceId);
			query.getQueryParameters().put("a", appid);
			query.getQueryParameters().put("i", "");
			query.getQueryParameters().put("f", trackEvent);

			query.runSynchronous();
			retVal = query.getResponse();
		}


		return retVal;
	}

	private void startService(){
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				while (true) {
					if (m_isServiceRunning) {
						try {
							if(m_isGameOnScreen){
								m_isServiceRunning = false;
							}
							else{
								// An empty response repeats the loop, which reads the file again.
								// Any other response ends the thread, including "-100" when
								// nothing was read.
								if (sendTrackingData().equals("")){
									
								}
								else{
									m_isServiceRunning = false;
								}
								
							}
						} catch (Exception o_e) {
							o_e.printStackTrace();
						}
					}
					else {
						break;
					}

				}
			}
		}).start();
	}

}
