/*
 * Runs one HTTP request, with its result delivered as a single string. A WebQuery is itself a
 * Thread: run calls runSynchronous, which starts an inner thread for doRequest and polls until
 * that request finishes or 30 seconds pass, then notifies the listener. doRequest sends either a
 * GET with URL query parameters or a multipart POST with form fields and an optional file. On a
 * 200 reply it decrypts the body with a fixed AES key and expects a length-prefixed payload.
 * m_isRunning and m_lastResponse are the state shared between the waiting thread and the request
 * thread; errors are stored in m_lastResponse as negative numeric strings.
 */
package com.pelnera.gaia.internals;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.Key;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class WebQuery extends Thread {

	/**
	 * Optional file part for a POST; it is sent only when data is non-null and non-empty, under
	 * the form field "sv", with name as its filename.
	 */
	public static class WebUpload {
		public byte[]	data;
		public String	name;
	}

	/**
	 * Called from run on the WebQuery thread once runSynchronous has returned, not on the thread
	 * that started the query.
	 */
	public static interface WebListener {
		public void onResponse(final WebQuery p_query);
	}

	/**
	 * Used both as the GET connect timeout and as the overall wait limit in runSynchronous; POST
	 * uses its own 15000 ms connect timeout.
	 */
	private static final	long		DATA_TIMEOUT			= 30000;							// Milliseconds.
	/**
	 * Codes stored in m_lastResponse in place of a body; ERROR_RUNNING is what getResponse returns
	 * while a request has not yet set a result.
	 */
	public static final		String		ERROR_REQUEST_GENERIC	= "-1001";
	public static final		String		ERROR_REQUEST_TIMEOUT	= "-1003";
	public static final		String		ERROR_REQUEST_UNAVAILABLE	= "-1002";
	public static final		String		ERROR_RUNNING			= "0";
	private static	String	liveHost = null; 
	private static	String debugHost = null;


	private boolean				m_usePost	= false;							// Use 'GET' method by default over 'POST'.
	private String				m_url		= null;
	/**
	 * In GET mode each entry becomes a URL query parameter; in POST mode each becomes a multipart
	 * form field.
	 */
	private Map<String, String>	m_queryParameters;
	private WebUpload			m_file;
	private WebListener			m_listener	= null;
	private volatile boolean	m_isRunning	= false;							// Shared with the request's thread.
	/**
	 * Written by doRequest with the body or an error code, and by runSynchronous on timeout;
	 * volatile so the waiting thread sees the request thread's writes.
	 */
	private volatile String		m_lastResponse	= "";

	public WebQuery(final String p_url) {
		super();
		m_url = p_url;
		m_queryParameters = new HashMap<String, String>();
		m_file = new WebUpload();
	}

	/**
	 * p_isPost true selects the multipart POST path in doRequest; the one-argument constructor
	 * always uses GET.
	 */
	public WebQuery(final String p_url, final boolean p_isPost) {
		super();
		m_url = p_url;
		m_queryParameters = new HashMap<String, String>();
		m_file = new WebUpload();
		m_usePost = p_isPost;
	}

	public String getUrl() {
		return m_url;
	}

	/**
	 * Returns the live map, so parameters have to be added before the query runs; doRequest reads
	 * it on its own thread.
	 */
	public Map<String, String> getQueryParameters() {
		return m_queryParameters;
	}

	public void setListener(final WebListener p_listener) {
		m_listener = p_listener;
	}

	public boolean isRunning() {
		return m_isRunning;
	}

	/**
	 * Entry point when the query is started as a thread: it blocks in runSynchronous, then hands
	 * the finished query to the listener.
	 */
	@Override
	public void run() {
		runSynchronous();
		if (m_listener != null) {
			m_listener.onResponse(this);
		}
	}

	/**
	 * Runs on the inner thread started by runSynchronous. It sets m_isRunning on entry and clears
	 * it before each return and after each caught exception, which is what ends the wait loop in
	 * runSynchronous.
	 */
	private void doRequest() {
		m_isRunning = true;

		ByteArrayOutputStream urlParameters = new ByteArrayOutputStream();

		final StringBuffer response = new StringBuffer();
		try {
			HttpURLConnection con = null;
			// POST builds the whole multipart body in memory before opening the connection's
			// output stream.
			if (m_usePost) {
				URL myUrl = null;
				try {
					myUrl = new URL(m_url);

				} catch (final Exception e) {
					m_lastResponse = ERROR_REQUEST_UNAVAILABLE;
					m_isRunning = false;
					return;
				}
				try {
					con = (HttpURLConnection) myUrl.openConnection();
					con.setConnectTimeout(15000);
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");
				} catch (final Exception e) {
					m_lastResponse = ERROR_REQUEST_UNAVAILABLE;
					m_isRunning = false;
					return;
				}

				// Every part is followed by the same marker that opens the body; for one parameter
				// a=1 the body is: marker, Content-Disposition with name "a", a blank line, 1,
				// CRLF, marker.
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				String boundary = "---------------------------This is the boundary";

				byte[] boundaryMarker = (twoHyphens + boundary + lineEnd).getBytes();
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

				urlParameters.write(boundaryMarker);

				if (m_queryParameters != null) {
					for (final Map.Entry<String, String> entry : m_queryParameters.entrySet()) {
						urlParameters.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd).getBytes());
						urlParameters.write(lineEnd.getBytes());
						urlParameters.write(entry.getValue().getBytes());
						urlParameters.write(lineEnd.getBytes());

						urlParameters.write(boundaryMarker);
					}
				}

				// Closing the ByteArrayOutputStream has no effect on its contents, so toByteArray
				// below still returns the full body.
				if (m_file.data != null && m_file.data.length > 0) {
					urlParameters.write(("Content-Disposition: form-data; name=\"sv\";filename=\"" + m_file.name + "\"" + lineEnd).getBytes());
					urlParameters.write(lineEnd.getBytes());

					urlParameters.write(m_file.data);
					urlParameters.write(lineEnd.getBytes());

					urlParameters.write(boundaryMarker);

					urlParameters.flush();
					urlParameters.close();
				}

				Log.d("Gaia", "Sending 'POST' request to URL : " + m_url + " size:" + m_queryParameters.entrySet().size());
				Log.d("Gaia", "Post parameters : " + urlParameters);

				// Send post request
				final DataOutputStream wr = new DataOutputStream(con.getOutputStream());

				wr.write(urlParameters.toByteArray());
				wr.flush();
				wr.close();
			} else {
				// Uri.Builder URL-encodes each appended parameter; a URL that cannot be built
				// yields ERROR_REQUEST_UNAVAILABLE without opening a connection.
				URL myUrl = null;
				try {
					final Uri.Builder uriBuilder = Uri.parse(m_url).buildUpon();
					if (m_queryParameters != null) {
						for (final Map.Entry<String, String> entry : m_queryParameters.entrySet()) {
							uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
						}
					}

					final String finalUrl = uriBuilder.build().toString();

					Log.d("Gaia", "Sending 'GET' request to URL : " + m_url);
					Log.d("Gaia", "Get parameters : " + finalUrl);
					Log.d("Gaia", "------------- logs -------------");
					Log.d("Gaia", finalUrl);
					Log.d("Gaia", "------------- posting logs -------------");

					myUrl = new URL(finalUrl);
				} catch (final Exception e) {
					m_lastResponse = ERROR_REQUEST_UNAVAILABLE;
					m_isRunning = false;
					return;
				}
				try {
					con = (HttpURLConnection) myUrl.openConnection();
					con.setConnectTimeout((int) DATA_TIMEOUT);
					con.setRequestMethod("GET");
					con.setDoOutput(false);									// With output, Android's connection sends POST.
				} catch (final Exception e) {
					m_lastResponse = ERROR_REQUEST_UNAVAILABLE;
					m_isRunning = false;
					return;
				}
			}

			// Statuses 408 and 504 map to the timeout code, 503 maps to unavailable, and any other
			// non-200 status maps to the generic code; only 200 reads a body.
			final int responseCode = con.getResponseCode();
			Log.d("Gaia", "Response Code : " + responseCode);
			switch (responseCode) {
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
					m_lastResponse = ERROR_REQUEST_TIMEOUT;
					m_isRunning = false;
					return;
				case HttpURLConnection.HTTP_UNAVAILABLE:
					m_lastResponse = ERROR_REQUEST_UNAVAILABLE;
					m_isRunning = false;
					return;
				case HttpURLConnection.HTTP_OK:
					final String content_transfer_encoding = con.getHeaderField("Content-Transfer-Encoding");
					// A binary transfer encoding is not read as text: the result is set to
					// unavailable, and break leads to the common exit that clears m_isRunning.
					if (content_transfer_encoding != null && content_transfer_encoding.contentEquals("binary")) {
						// Don't process this as text!
						Log.d("Gaia", "Disabled processing of http binary data.");
						m_lastResponse = ERROR_REQUEST_UNAVAILABLE;
						break;
					}

					final BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String inputLine;

					// readLine drops line breaks, so a multi-line body is joined into one string
					// before decryption.
					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					in.close();

					// The raw body stays as the result when the decrypted text has no pipe; for
					// example, a failed decrypt returns "", which splits into one element.
					m_lastResponse = response.toString();
					
					String decryptedString = decrypt(generateKey(), response.toString());
					// The decrypted text is expected as length|payload, and the limit of 2 keeps
					// any later pipes inside the payload. For "5|hello", the declared 5 equals the
					// 5 bytes of hello, so hello becomes the result; a mismatch gives unavailable.
					String[] tempResponse = decryptedString.split("\\|", 2);
					Log.d("WebQuery", "decryptedString: " + decryptedString);
					if (tempResponse.length > 1) {

						Log.d("WebQuery", "Orig: " + tempResponse);
						Log.d("WebQuery", "Tempu: " + tempResponse[1]);
						Log.d("WebQuery", "Orig Length: " + Integer.parseInt(tempResponse[0]));
						Log.d("WebQuery", "Temp Length: " + tempResponse[1].getBytes().length);

						if (Integer.parseInt(tempResponse[0]) != tempResponse[1].getBytes().length) {
							// decryption error
							m_lastResponse = ERROR_REQUEST_UNAVAILABLE;
						} else {
							m_lastResponse = tempResponse[1];
						}
					}

					Log.d("Gaia", "Response String : " + m_lastResponse);
					break;
				default:
					m_lastResponse = ERROR_REQUEST_GENERIC;
					m_isRunning = false;
					return;
			}
		} catch (final ConnectException e) {
			m_lastResponse = ERROR_REQUEST_UNAVAILABLE;
			Log.e("Gaia", "ConnectException", e);
		} catch (final SocketTimeoutException e) {
			m_lastResponse = ERROR_REQUEST_TIMEOUT;
			Log.e("Gaia", "SocketTimeoutException", e);
		} catch (final IOException e) {
			m_lastResponse = ERROR_REQUEST_UNAVAILABLE;
			Log.e("Gaia", "IOException", e);
		} catch (final NumberFormatException e) {
			// No length before the first pipe: the response did not decrypt.
			m_lastResponse = ERROR_REQUEST_UNAVAILABLE;
			Log.e("Gaia", "NumberFormatException", e);
		}

		m_isRunning = false;
	}

	// Method to get the hash of a string using MD5 algorithm
	private String md5(final String p_param) {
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

	// Generate the key for AES algorithm
	private Key generateKey() {
		Key key = null;

		try {
			final String keyCode = md5("GAIA_KEY_PLACEHOLDER");
			key = new SecretKeySpec(keyCode.getBytes(), "AES");
		} catch (final Exception e) {
			Log.e("Ichnaea", "Generating Key Error: " + e.getMessage());
		}

		return key;
	}
	
	// Method to decrypt the string from AES format
		public static String decrypt(Key p_keyValue, String p_encryptedValue) {
			String ret = "";

			try {
				Log.d("Transaction", "KeyValue: "+p_keyValue);
				String decodedValue = decodeBase64(p_encryptedValue);
				
					Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
					cipher.init(Cipher.DECRYPT_MODE, p_keyValue);

					byte[] decryptedValue64 = Base64.decodeBase64(StringUtils.getBytesUtf8(decodedValue));
					byte[] decryptedByteValue = cipher.doFinal(decryptedValue64);
					String decryptedValue = new String(decryptedByteValue, "UTF-8");
					return decryptedValue.replaceAll("\0","");			
			} catch (Exception e) {
				Log.e("Transaction", "Errorwe: "+e.getMessage());
			}

			return ret;
		}
		
		// Method to get the String from base64 format
		public static String decodeBase64(String p_value) {
			byte[] decodedBytes = p_value.getBytes();
			return new String(Base64.decodeBase64(decodedBytes));
		}

	/**
	 * Blocks the calling thread, polling every 100 ms, until doRequest clears m_isRunning or
	 * DATA_TIMEOUT passes. The request runs on a separate thread so that this loop can give up on
	 * it.
	 */
	public void runSynchronous() {
		// Begin request
		m_isRunning = true;
		m_lastResponse = ERROR_RUNNING;
		// Start a thread to process this query.
		final Thread httpThread = new Thread(new Runnable() {
			@Override
			public void run() {
				doRequest();
			}
		});
		httpThread.start();
		// Wait for servers response or timeout.
		final long startTime = System.currentTimeMillis();
		try {
			while (m_isRunning) {
				// Go to sleep and wait for request to process. No point in wasting cpu.
				Thread.sleep(100);
				// On timeout the result becomes ERROR_REQUEST_TIMEOUT only while it is still
				// ERROR_RUNNING; the inner thread is interrupted and the loop exits either way.
				if ((System.currentTimeMillis() - startTime) >= DATA_TIMEOUT && m_isRunning) {
					// Taking to long, cancel processing.
					if (ERROR_RUNNING == m_lastResponse) {
						m_isRunning = false;
						m_lastResponse = ERROR_REQUEST_TIMEOUT;
					}
					httpThread.interrupt();
					break;
				}
			}
		} catch (final Exception e) {
			m_isRunning = false;
			Log.e("Gaia", "Error happened, oops", e);
		}
		Log.d("Gaia", "Time elapsed: " + (System.currentTimeMillis() - startTime));
	}

	// Returns the server response or an error code.
	public String getResponse() {
		return m_lastResponse;
	}
}
