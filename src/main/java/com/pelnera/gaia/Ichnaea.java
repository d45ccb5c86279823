/*
 * Records analytics events by appending them, encrypted, to a hidden file in the app's files
 * directory, where they wait for a separate upload. request_for sends request id 0 to logEvent.
 * logEvent splits the event text on ';', builds one pipe-separated record per event with time,
 * device and app details, and converts each event's trailing key/value list with stringsToJson.
 * Each record is encrypted by encrypt, using an AES key that generateKey derives from the hex MD5
 * digest of a fixed string. A header of device id, app id and server URL is written only when the
 * file is empty, so it always comes first.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.os.Build;

import com.pelnera.gaia.internals.Log;
import com.pelnera.gaia.internals.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Ichnaea extends ServiceProvider {

	// Request for logging events
	public static final int REQUEST_LOG_EVENT						= 0;


	/**
	 * p_event holds events separated by ';', each shaped as "name|key|value|key|value...". Returns
	 * "0" after appending, or "-100" if any step throws.
	 */
	private String logEvent(
		final String p_gaiaId, final String p_gameVer, final String p_event	) {

		String retVal = "";

		// "a|x|1;b" gives two events, "a|x|1" and "b"; an empty p_event still gives one empty
		// event.
		String[] logs = p_event.split(";");

		try {
			File trackingFile = new File(getActivity().getFilesDir() + "/.tracking");

			if (!trackingFile.exists()) {
				trackingFile.createNewFile();
			}

			// Append mode keeps records from earlier calls in the file until the upload service
			// reads and deletes it.
			FileOutputStream fOut = new FileOutputStream(trackingFile, true);
			OutputStreamWriter outputWriter = new OutputStreamWriter(fOut);


			// Seconds since the epoch, shared by every event logged in this call.
			String timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
			String platform = "Android";
			String appId = Gaia.getAppID();
			String version = Build.VERSION.RELEASE;
			String model = Build.MANUFACTURER + " " + Build.MODEL;
			String deviceId = Gaia.getInstance().getDeviceId();
			
			StringBuilder tempString = new StringBuilder();
			// The header leads the file once: the events logged later follow it.
			if (trackingFile.length() == 0) {
				tempString.append(deviceId + "|" + appId + "|" + Gaia.SERVER_URL + "|");
			}
			for (int x=0; x < logs.length; x++){
				// The limit of 2 keeps the event name apart from its parameters:
				// "buy|item|sword|qty|2" gives "buy" and "item|sword|qty|2".
				String[] params = logs[x].split("\\|",2);
				String param = stringsToJson( params.length > 1 ? params[1] : "");
				// The field order is the record layout the reader of this file receives, so
				// reordering these fields changes what each position means.
				String outputString = timestamp + "|" + platform + "|" + p_gaiaId + "|" + model + "|" + appId + "|" + p_gameVer + "|" + version + "|" +	params[0] + "|" + deviceId + "|" + param; 	//pipe separated values

				//encrypt string
				String encryptedString = encrypt(outputString);
				// Each record ends with '|'. Base64 output never contains '|', so the file splits
				// cleanly into header fields and records.
				tempString.append(encryptedString);
				tempString.append("|");
			}
			outputWriter.append(tempString.toString());

			outputWriter.close();
			fOut.close();

			retVal = "0";
		} catch (Exception e) {
			Log.e("Tracking","Exception: " + e.getMessage());
			retVal = "-100";
		}



		return retVal;

	}
	
	/**
	 * Returns "" if encryption throws, and logEvent then appends an empty record.
	 */
	private String encrypt( String value ) {
		String base64EncryptedString = "";
		try {

			Key key = generateKey();
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encryptedByteValue = cipher.doFinal(value.getBytes("utf-8"));
			// The cipher bytes are Base64-encoded, and that text is encoded again, so a reader
			// must decode twice before decrypting.
			String encryptedValue64 = new String( Base64.encodeBase64( encryptedByteValue));
			byte[] stringBytes = encryptedValue64.getBytes();
			base64EncryptedString = new String( Base64.encodeBase64( stringBytes ) );

		} catch (Exception o_e) {
			Log.d("Ichnaea", "Tracking Data: " + o_e.getMessage());
		}
		return base64EncryptedString;
	}

	/**
	 * Returns the lowercase hex digest, 32 characters long, or "" on failure.
	 */
	private String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				// Masking with 0xFF maps the signed byte to 0..255, and the loop pads it to two
				// digits: byte -1 gives "ff", and byte 10 gives "a", padded to "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (Exception o_e) {
			Log.e("Ichnaea", "Md5 Error: ", o_e);
		}
		return "";
	}

	private Key generateKey() {
		Key key = null;
		try {
			String keyCode = md5("TRACKING_KEY_PLACEHOLDER");
			// The key is built from the 32 hex characters as text, not from the 16 raw digest
			// bytes, so it is 32 bytes long (AES-256).
			key = new SecretKeySpec(keyCode.getBytes(), "AES");
		} catch (Exception e) {
			Log.e("Ichnaea", "Generating Key Error: " + e.getMessage());
		}
		return key;
	}

	/**
	 * Alternating names and values become a brace-delimited list with unquoted names:
	 * "item|sword|qty|2" gives { item : "sword", qty : "2" }. Fewer than two elements give "{ }".
	 */
	private String stringsToJson(String p_param){
		String[] args = p_param.split("\\|");
		StringBuilder strParam = new StringBuilder("{ ");
		String trimmedString;

		if (args.length >= 2){
			// Integer division drops an odd trailing element: 5 elements make 2 pairs.
			int numPairs = args.length / 2;
			int lastPair = numPairs - 1;

			for (int i = 0; i < numPairs; i++){

				trimmedString = args[i*2].replaceAll("[^a-zA-Z0-9]!+", "_").trim();

				strParam.append(trimmedString + " : \"");

				// Only the last pair closes the brace; every earlier pair ends with a comma.
				if (i == lastPair){
					trimmedString = args[i*2+1].replaceAll("[^a-zA-Z0-9]!+", "_").trim();
					strParam.append(trimmedString + "\" }");
				}
				else{
					trimmedString = args[i*2+1].replaceAll("[^a-zA-Z0-9]!+", "_").trim();
					strParam.append(trimmedString + "\", ");
				}

			}
		}
		else{
			strParam.append("}");
		}

		return strParam.toString();
	}


	/**
	 * Static, so each constructor call overwrites it for all instances.
	 */
	private static String ICHNAEA_URL = null;

	public Ichnaea(Activity p_activity, Gaia p_gaia){
		super(p_activity, p_gaia);

		ICHNAEA_URL = Gaia.SERVER_URL + "ichnaea";

	}

	/**
	 * Only REQUEST_LOG_EVENT is handled: arg1 is the id, arg2 the game version and arg3 the
	 * events. Any other id returns Utils.ERROR_REQUEST_INVALID.
	 */
	@Override
	public String request_for(
			int p_request_id, 
			String p_arg1, String p_arg2, 
			String p_arg3, String p_arg4, 
			String p_arg5, String p_arg6, 
			String p_arg7, String p_arg8, 
			String p_arg9, String p_arg10 )
	{

		String retVal = Utils.ERROR_REQUEST_INVALID;

		switch (p_request_id){
		case REQUEST_LOG_EVENT:
			retVal = logEvent(p_arg1, p_arg2, p_arg3);
			break;
		}

		return retVal;

	}

}
