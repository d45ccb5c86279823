package com.pelnera.gaia.internals;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class Utils {

	public static final String	ERROR_INTERNET_NOT_AVAILABLE	= "-102";
	public static final String	ERROR_NONE						= "0";
	public static final String	ERROR_REQUEST_INVALID			= "-101";

	// Method to encrypt the string using AES
	public static String encrypt(final Key p_keyValue, final String p_unencryptedString) {
		final String ret = "";

		try {
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

			cipher.init(Cipher.ENCRYPT_MODE, p_keyValue);
			final byte[] stringBytes = cipher.doFinal(p_unencryptedString.getBytes());

			final String byteOperation = new String(Base64.encodeBase64(stringBytes));
			return encodeBase64(byteOperation);
		} catch (final Exception e) {
			Log.e("Utils", "Error: " + e.getMessage());
		}
		return ret;
	}

	// Method to decrypt the string from AES format
	public static String decrypt(final Key p_keyValue, final String p_encryptedValue) {
		final String ret = "";

		try {
			final String decodedValue = decodeBase64(p_encryptedValue);

			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, p_keyValue);

			final byte[] decryptedValue64 = Base64.decodeBase64(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(decodedValue));
			final byte[] decryptedByteValue = cipher.doFinal(decryptedValue64);
			return new String(decryptedByteValue, "utf-8");
		} catch (final Exception e) {
			Log.e("Transaction", "Errorwe: " + e.getMessage());
		}

		return ret;
	}

	// Method to encode the string to base64 format
	public static String encodeBase64(final String p_value) {
		final byte[] encodedBytes = p_value.getBytes();
		return new String(Base64.encodeBase64(encodedBytes));
	}

	// Current Unix time in seconds
	public static Long getCurrentTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}

	// Method to get the String from base64 format
	public static String decodeBase64(final String p_value) {
		final byte[] decodedBytes = org.apache.commons.codec.binary.StringUtils.getBytesUtf8(p_value);
		return new String(Base64.decodeBase64(decodedBytes));
	}

	// Method to get the hash of a string using MD5 algorithm
	public static String md5(final String p_param) {
		try {
			// Create MD5 Hash
			final MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(p_param.getBytes());
			final byte messageDigest[] = digest.digest();

			// Create Hex String
			final StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			return hexString.toString();
		} catch (final Exception ex) {
			Log.e("Ichnaea", "Md5 Error: ", ex);
		}
		return "";
	}

	// Simple connectivity check.
	public static boolean isNetworkAvailable(final Activity p_parent) {
		final ConnectivityManager manager = (ConnectivityManager) p_parent.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	// Ping to a server to ensure a validated network connection is available.
	public static boolean hasActiveInternetConnection(final Activity p_parent) {
		if (isNetworkAvailable(p_parent)) {
			try {
				final HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
				urlc.setRequestProperty("User-Agent", "Test");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1500); // Ping timeout.
				urlc.connect();
				// 200 is a valid response code, lets ensure we catch a active network.
				return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
			} catch (final Exception e) {
				Log.e("*Hesperia hasActiveInternetConnection", "Error", e);
			}
		}
		return false;
	}
}
