/*
 * Keeps an encrypted transaction record in a hidden file on external storage and runs a background
 * loop that reports it to the server. The check request derives an AES key from the MD5 of the app
 * id. It then starts a task that creates the file with the marker "default" if absent and loops
 * while the game runs, checking on a timer or when forceSend is set. Each check decrypts the file,
 * skips the marker, splits the rest on "|" into seven fields and posts them. A "0" reply resets
 * the file to the marker and tells the listener. Only the check request sets the key, so writes
 * rely on it having run first.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import com.pelnera.gaia.internals.Log;
import com.pelnera.gaia.internals.Utils;
import com.pelnera.gaia.internals.WebQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public class Soteria extends ServiceProvider {

	public static final String ERROR_REQUEST_INVALID = "-101";

	public static final int REQUEST_CHECK_TRANSACTIONS = 0;
	public static final int REQUEST_WRITE_TO_FILE = 1;
	public static final int REQUEST_FORCE_SEND = 2;

	/**
	 * Public and read by the background loop; set by the force-send request and cleared after
	 * every check.
	 */
	public boolean m_forceSend = false;
	private Activity m_activity = null;
	private boolean m_isGameRunning = true;
	private Key m_encryptionKey = null;
	/**
	 * Zero means no check has happened yet, which makes the next timing test pass at once.
	 */
	private Long m_savedTimestamp = 0L;
	private String m_fileDir = Environment.getExternalStorageDirectory().getAbsolutePath();

	public Soteria(Activity p_activity, Gaia p_gaia) {
		super(p_activity, p_gaia);
		m_activity = p_activity;
	}

	/**
	 * Only "1" turns forcing on; any other value clears it. Always returns "0".
	 */
	public String forceSend(String p_status){
		if(p_status.equals("1")) {
			m_forceSend = true;
		}
		else {
			m_forceSend = false;
		}
		return "0";
	}

	public String checkForTransactions(String p_appid){
		m_encryptionKey = generateKey(Utils.md5(p_appid));
		TransactionCheckTask transactionCheckTask = new TransactionCheckTask();
		// the check never ends: off the serial executor, where it would hold up every later AsyncTask
		transactionCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return "0";
	}

	/**
	 * Encrypts, then Base64-encodes, and overwrites the whole file. Write errors are only printed,
	 * and "0" is returned either way.
	 */
	public String writeToFile(String p_transactions) {
		File file = new File(m_fileDir + "/.transaction");
		String encryptedString = Utils.encrypt(getKey(), p_transactions);
		//Base64 encode the encrypted string
		String encodedString = Utils.encodeBase64(encryptedString);
		Log.d("Soteria", "EncryptedString: " + encryptedString);
		try {
			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(encodedString);

			myOutWriter.close();

			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0";
	}

	private class TransactionCheckTask extends AsyncTask<Activity, String, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Activity... params) {
			m_savedTimestamp = 0L;
			createFile();
			while (m_isGameRunning) {
				if(!isTimeToCheckForTransactions() && !m_forceSend) {
					continue;
				}
				else if(m_forceSend) {
					Log.d("Soteria", "via forceSend");
				}
				Log.d("Soteria", "Check for valid transactions");
				checkForValidTransactions();
				forceSend("0");
			}
			Log.d("Soteria", "doInBackground");
			return null;
		}
		@Override
		protected void onPostExecute(String result) {

		}
	}

	private Key getKey() {
		return m_encryptionKey;
	}

	private Key generateKey(String p_key) {
		Key key = new SecretKeySpec(p_key.getBytes(), "AES");
		Log.d("Soteria", "key: " + key);
		return key;
	}

	/**
	 * With saved 1000 and a delay of 300, a current value of 1200 gives 1300 > 1200, so the result
	 * is false. At 1300 the test fails, so the result is true and the saved value becomes 1300.
	 */
	private boolean isTimeToCheckForTransactions() {
		Long curTimestamp = Utils.getCurrentTimeStamp();
		Long delay = 300L;
		Long timestampOffset = m_savedTimestamp + delay;
		boolean isTimeToCheck = false;
		if (m_savedTimestamp != 0 && timestampOffset > curTimestamp) {
			isTimeToCheck = false;
		} else {
			Log.d("Soteria", "Time to check: " + curTimestamp);
			m_savedTimestamp = curTimestamp;
			isTimeToCheck = true;
		}
		return isTimeToCheck;
	}

	/**
	 * Reverses writeToFile: Base64-decodes first, then decrypts with the shared key.
	 */
	private String getDecryptedContent() {
		String content = readFile(); //reads the encoded file content
		String decodedString = Utils.decodeBase64(content); //decode the base64 content
		String decryptedString = Utils.decrypt(getKey(), decodedString); //decrypt the string
		Log.d("Soteria", "Decrypted content read");
		return decryptedString;
	}

	/**
	 * The "default" marker means there is nothing to report.
	 */
	private boolean isContentValid() {
		boolean status = true;
		String content = getDecryptedContent();
		if (content.equals("default")) {
			Log.d("Transaction", "Content is not valid!!");
			status = false;
		}
		return status;
	}

	/**
	 * Joins lines without separators and returns "-100" if the file cannot be read.
	 */
	private String readFile() {
		String retVal = "-100";
		File myFile = new File(m_fileDir + "/.transaction");
		try {
			InputStream in = new FileInputStream(myFile);
			BufferedReader reader = new BufferedReader( new InputStreamReader(in));
			StringBuilder out = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
			    out.append(line);
			}
			retVal = out.toString();
			reader.close();
		} catch (Exception e) {
			Log.e("Soteria", "Error :" + e.toString());
		}
		Log.d("Soteria", "Retval: " + retVal);
		return retVal;
	}

	/**
	 * The file is decrypted twice: once for the marker test and once for the split. Fields are, in
	 * order, user, app id, session, item, result, carrier order id and parameter, and any fields
	 * past seven are ignored. Only a "0" reply resets the record; any other reply leaves it to be
	 * sent again at the next check.
	 */
	private void checkForValidTransactions() {
		if (!Utils.hasActiveInternetConnection(m_activity)) {
			Log.d("Soteria", "Internet connection is not available");
		} 

		else if (!isContentValid()) {
			Log.d("Soteria", "Content is not valid");
		}

		else {
			String[] paramArray = getDecryptedContent().split("\\|");
			if(paramArray.length < 7) {
				Log.d("Soteria", "Array is invalid");
			}
			else {
				String uname = paramArray[0];
				String appid = paramArray[1];
				String session = paramArray[2];
				String itemId = paramArray[3];
				String purchaseResult = paramArray[4];
				String carrierOrderId = paramArray[5];
				String parameter = paramArray[6];
				Log.d("Soteria", "Uname: " + uname);
				Log.d("Soteria", "AppID: " + appid);
				Log.d("Soteria", "ItemId: " + itemId);
				Log.d("Soteria", "PurchaseResult: " + purchaseResult);
				Log.d("Soteria", "CarrierOrderId: " + carrierOrderId);
				Log.d("Soteria", "Parameter: " + parameter);
				WebQuery webQuery = new WebQuery(Gaia.SERVER_URL + "ricah");
				webQuery.getQueryParameters().put("r", "4");
				webQuery.getQueryParameters().put("u", uname);
				webQuery.getQueryParameters().put("a", appid);
				webQuery.getQueryParameters().put("i", session);
				webQuery.getQueryParameters().put("f", parameter);
				webQuery.runSynchronous();
				Log.d("Soteria", "WebQuery Response: " + webQuery.getResponse());
				if (webQuery.getResponse().equals("0")) {
					Log.d("Soteria", "Negative query response");
					writeToFile("default");
					m_listener.sendMessage("0:" + itemId + ":" + carrierOrderId);
				}
				

			}
		}		
		
	}

	/**
	 * createNewFile returns false for an existing file, so an existing record is kept and only a
	 * new file gets the marker.
	 */
	private void createFile(){
		File file = new File(m_fileDir + "/.transaction");
		try {
			Log.d("Tranaction", "File was created successfully");
			if(file.createNewFile()){
				Log.d("Soteria", "File Created");
				writeToFile("default");
			}else{
				Log.d("Soteria", "failed to create file");
			}
		}catch(Exception ex){
			Log.e("Soteria", "Error: " + ex.getMessage());
		}
	}

	@Override
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9, String p_arg10) {
		String result = null;
		switch (p_request_id) {

		case REQUEST_CHECK_TRANSACTIONS:
			result = checkForTransactions(p_arg1);
			break;

		case REQUEST_WRITE_TO_FILE:
			result = writeToFile(p_arg1);
			break;
			
		case REQUEST_FORCE_SEND:
			result = forceSend(p_arg1);
			break;

		default:
			result = ERROR_REQUEST_INVALID;
		}

		return result;
	}

}
