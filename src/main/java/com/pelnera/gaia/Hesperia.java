package com.pelnera.gaia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.pelnera.gaia.internals.Log;
import com.pelnera.gaia.internals.Utils;
import com.pelnera.gaia.internals.WebQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

/**
 * Hesperia service handles cloud data and VERSION checking.
 *
 */
public class Hesperia extends ServiceProvider {
	private static String HESPERIA_URL = null;
	public static final int REQUEST_SYNC_DOWN = 0;
	public static final int REQUEST_SYNC_UP = 1;
	public static final int REQUEST_UPDATE_CHECK = 2;
	public static final int REQUEST_UPDATE_DOWNLOAD = 3;
	public static final int REQUEST_VERSION_CHECK = 4;
	public static final int REQUEST_NEWS_CHECK = 5;
	
	private static final int DATAPART_USERNAME = 0;
	private static final int DATAPART_TIMESTAMP = 1;
	private static final int DATAPART_MD5SIG = 2;
	private static final int DATAPART_CONTENT = 3;
	
	public static final String ERROR_CONFLICT = "-2000";
	public static final String ERROR_FILENAME_INVALID = "-2001";
	
	private void log(String p_msg) {
		Log.d("*Hesperia", p_msg);
	};
	/**
	 * 
	 * @param p_filename
	 * @return content of the local file p_filename, or "" if it is missing or unreadable.
	 */
	private String getFile(String p_filename) {
		String content = "";
		log("opening file '" + p_filename + "'");
		File targetFile = new File(getActivity().getFilesDir(), p_filename);
		if (!targetFile.exists()) {
			log("file does not exist.");
			return "";
		}
		try {			
			BufferedReader reader = new BufferedReader(new FileReader(targetFile));
			while (true) {
				String line = reader.readLine();
				if (null == line)
					break;
				content += line;
			}
			reader.close();
		} catch(Exception exc) {
			content = "";
		}
		
		return content;
	}
	/**
	 * 
	 * @param s
	 * @return md5 hash value of s 
	 */
	private String md5(String s)  
	{  
		 try 
		 {  
		  // Create MD5 Hash  
		  MessageDigest digest = java.security.MessageDigest  
		    .getInstance("MD5");  
		  digest.update(s.getBytes());  
		  byte messageDigest[] = digest.digest();  

		  // Create Hex String  
		  StringBuffer hexString = new StringBuffer();  

		  for (int i = 0; i < messageDigest.length; i++) 
		  {  
		   String h = Integer.toHexString(0xFF & messageDigest[i]);  
		   while (h.length() < 2)  
		    h = "0" + h;  
		   hexString.append(h);  
		  }  

		  return hexString.toString();  

		 } catch (Exception exc) {  
			 Log.e("*Hesperia md5", "Error", exc);
			 return "";  
		 }
		}  
	/**
	 * 
	 * @param p_data
	 * @return an array of strings
	 * 		0: username
	 * 		1: timestamp
	 * 		2: signature (md5)
	 * 		3: data
	 * 
	 * if p_data is not in the correct format, then the return value will be null.
	 * otherwise, the signature is compared with md5(part0 + "|" + part1 + "|" + part3);
	 * a mismatch is only logged.
	 */
	private String[] splitAndVerify(String p_data) {
		log("data to verify: " + p_data);
		// The data, the last part, keeps any "|" of its own, and may be empty.
		String[] data_parts = p_data.split("\\|", 4);
		if (4 != data_parts.length) {
			return null;
		}
		// sanity check
		String username = data_parts[DATAPART_USERNAME];
		long timestamp = Long.parseLong(data_parts[DATAPART_TIMESTAMP]);
		String md5Sig = data_parts[DATAPART_MD5SIG];
		String data = data_parts[DATAPART_CONTENT];
		String generated_md5 = md5(username + "|" + timestamp + "|" + data);
		log("username: '" + username + "' timestamp: '" + timestamp + "' md5Sig: '" + md5Sig + "' data: '" + data + "'");
		log("md5 sig: " + generated_md5);
		if (!generated_md5.equals(md5Sig)) {
			log("not equal!");
		}
		return data_parts;
	}
	/**
	 * 
	 * @param p_buffer data to be saved
	 * @param p_filename name of the local file to write
	 * @return p_buffer
	 */
	private String write_to_local(String p_buffer, String p_filename) {
		log("writing data for p_user: " + p_filename);
		log("writing data '" + p_buffer + "' to file '" + p_filename + "'");
		try {
			FileOutputStream fos = getActivity().openFileOutput(p_filename, Context.MODE_PRIVATE);
			fos.write(p_buffer.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception exc) {
			Log.e("*Hesperia write_to_local", "Error", exc);
		}
		return p_buffer;
	}
	
	public static boolean conflict_prompt_shown = false;
	/***
	 * Shows the local/cloud conflict dialog on the UI thread, unless one is already shown.
	 * @param localListener
	 * @param cloudListener
	 * @param p_lang
	 */
	private void prompt_conflict(  
			final DialogInterface.OnClickListener localListener,
			final DialogInterface.OnClickListener cloudListener,
			String p_lang) {
		
		if (conflict_prompt_shown==false)
		{
			conflict_prompt_shown = true;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					
					AlertDialog.Builder conflictErrorPrompt = new AlertDialog.Builder(
							getActivity());
					String msg = null;
					String local = null;
					String cloud = null;
					try 
					{
						//Idtag for message from resources
						msg = getActivity().getResources().getString(
								getActivity().getResources().getIdentifier(
										"conflict_prompt_msg", "string",
										getActivity().getPackageName()));
						//Idtag for "local" from resources
						local = getActivity().getResources().getString(
								getActivity().getResources().getIdentifier(
										"conflict_prompt_local", "string",
										getActivity().getPackageName()));
						//Idtag for "cloud" from resources
						cloud = getActivity().getResources().getString(
								getActivity().getResources().getIdentifier(
										"conflict_prompt_cloud", "string",
										getActivity().getPackageName()));
					} 
					catch (Exception e) 
					{
						log("Exception : " + e);
					}

					conflictErrorPrompt.setMessage(msg);
					conflictErrorPrompt.setNegativeButton(local, localListener);
					conflictErrorPrompt.setPositiveButton(cloud, cloudListener);	
					conflictErrorPrompt.setCancelable(false);
					conflictErrorPrompt.show();																
				}
			});			
		}	
	}
	/**
	 * 
	 * @param p_session_key
	 * @param p_forceMode "1" to overwrite the local file with the cloud file
	 * @param p_gaia_key
	 * @param p_lang
	 * @return error code, payload
	 */
	private String sync_down(String p_session_key, String p_forceMode,
			final String p_gaia_key,String p_lang) {
		String resp = "";
		final String username = p_gaia_key;
		// 1. check if PHONE is connected to the Internet
		if (!Utils.hasActiveInternetConnection(getActivity())) {
			log("use local file");
			String[] localDataInfo = splitAndVerify(getFile(md5(username)));
			if (null == localDataInfo || null == localDataInfo[DATAPART_CONTENT]) {
				resp = ERROR_CONFLICT; 
			} else {
				resp = localDataInfo[DATAPART_CONTENT];
			}
		} else { // process as usual
			// 2. query the web service
			WebQuery query = new WebQuery(HESPERIA_URL);
			query.getQueryParameters().put("r", "0");
			query.getQueryParameters().put("i", p_session_key);
			query.runSynchronous();

			// 3. get response
			final String buffer = query.getResponse();
			log("Check if valid cloud file: " + buffer);
			log("SyncDown: " + buffer);
			
			// 4. check if response is a valid cloud file (and username == username)
			log("Check if valid cloud file: " + buffer);
			String[] cloudDataInfo = splitAndVerify(buffer);
			if (null!=cloudDataInfo)
				log("'" + cloudDataInfo[DATAPART_USERNAME] + "' == '" + username + "'" );
			if (null != cloudDataInfo && cloudDataInfo[DATAPART_USERNAME].equals(username)) {
				// 5. check if local file exists
				log("Check if valid local file");
				String[] localDataInfo = splitAndVerify(getFile(md5(username)));
				if (null == localDataInfo || !localDataInfo[DATAPART_USERNAME].equals(username)) {
					// 6. nope. then sync local file from the cloudfile, set return value
					resp = write_to_local(buffer, md5(username));
					resp = cloudDataInfo[DATAPART_CONTENT];
				} else {
					//FORCEMODE = 1 : OVERWRITE
					if("1".equals(p_forceMode))
					{
						resp = write_to_local(buffer, md5(username));
						resp = cloudDataInfo[DATAPART_CONTENT];						
					}
					else
					{
						// 7. okay, we have valid local file and valid cloud file. check which is latest
						log("check which is latest");
						long localTimestamp = Long
								.parseLong(localDataInfo[DATAPART_TIMESTAMP]);
						long cloudTimestamp = Long
								.parseLong(cloudDataInfo[DATAPART_TIMESTAMP]);
						log(cloudTimestamp + " > " + localTimestamp);
						if (cloudTimestamp >= localTimestamp) {
							// 8. use cloud file
							resp = write_to_local(buffer,md5(username));
							resp = cloudDataInfo[DATAPART_CONTENT];
						} else {
							// 9. local file is newer, let the user choose
							log("conflicted file! waiting for resolution...");
	
							final String localData = localDataInfo[DATAPART_CONTENT];
							final String cloudData = cloudDataInfo[DATAPART_CONTENT];
							DialogInterface.OnClickListener localListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									log("Use local.");
									if (m_listener != null) {
										m_listener.cloudMessage(localData, "local");
									}
									conflict_prompt_shown = false;
								}
							};
							DialogInterface.OnClickListener cloudListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									log("Use cloud.");
									write_to_local(buffer, md5(username));
									if (m_listener != null) {
										m_listener.cloudMessage(cloudData, "cloud");
									}
									conflict_prompt_shown = false;
								}
							};
							prompt_conflict(localListener, cloudListener,p_lang);
							resp = ERROR_CONFLICT;
						}
					}
				}
			} else {
				resp = ERROR_CONFLICT;
			}
		}
			return resp;
	}
	
	private Key generateKey() {
		Key key = null;
		try {
			String keyCode = md5(Gaia.getAppID());
			key = new SecretKeySpec(keyCode.getBytes(), "AES/ECB/PKCS5Padding");
		} catch (Exception exc) {
			Log.e("Ichnaea", "Generating Key Error: " + exc.getMessage());
		}
		return key;
	}
	
	
	/**
	 * 
	 * @param p_session_key
	 * @param p_data
	 * @param p_gaiaKey
	 * @param p_lang
	 * @return error code
	 * 
	 *         If no valid local file of this user exists, the cloud file is
	 *         downloaded instead. Without an Internet connection the local
	 *         file is updated with the maximum timestamp. Otherwise the data
	 *         is uploaded and the local file is updated with the timestamp
	 *         returned by the server; on conflict the user is prompted.
	 * 
	 */
	private String sync_up(String p_session_key, String p_data,
			final String p_gaiaKey, final String p_lang) {
		final boolean isUsePost = true;
		
		log("Language : " + p_lang);
        log("p_session_key : " + (p_session_key != null ? "***" : "null"));
		log("p_data : " + p_data);
		log("p_gaiaKey : " + p_gaiaKey);
		Log.d("Hesperia", "After encryption p_data " + p_data);
		log("writing data for p_user: " + p_gaiaKey + " with md5: " + md5(p_gaiaKey));

		String resp = "";
		String[] localDataInfo = splitAndVerify(getFile(md5(p_gaiaKey)));
		
		if (null != localDataInfo && localDataInfo[DATAPART_USERNAME].equals(p_gaiaKey)) {
			// okay, make changes to local file
			// check if PHONE is connected to the Internet
			if (!Utils.hasActiveInternetConnection(getActivity())) {
				
				log("updating local file");
				//get max timestamp and set as latest (temporary)
				localDataInfo[DATAPART_TIMESTAMP] = "253376027389000";
				
				String newLocalData = localDataInfo[DATAPART_USERNAME]
						+ "|"
						+ localDataInfo[DATAPART_TIMESTAMP]
						+ "|"
						+ md5(localDataInfo[DATAPART_USERNAME] + "|"
								+ localDataInfo[DATAPART_TIMESTAMP] + "|"
								+ p_data) + "|" + p_data;	
				String[] newLocalDataInfo = splitAndVerify(newLocalData);
				write_to_local(newLocalData, md5(p_gaiaKey));
				resp = newLocalDataInfo[DATAPART_CONTENT];
			} else { // okay, phone is connected to the Internet, update server
				// 3. sync local file with the web service
				String newLocalData = localDataInfo[DATAPART_USERNAME]
						+ "|"
						+ localDataInfo[DATAPART_TIMESTAMP]
						+ "|"
						+ md5(localDataInfo[DATAPART_USERNAME] + "|"
								+ localDataInfo[DATAPART_TIMESTAMP] + "|"
								+ p_data) + "|" + p_data;
				
				Log.d("Hesperia", "NewLocalData: " + newLocalData);
				// 3.a. query the web service
				WebQuery query = new WebQuery(HESPERIA_URL,isUsePost);
				query.getQueryParameters().put("r", "1");
				query.getQueryParameters().put("i", p_session_key);
				query.getQueryParameters().put("f", "a|" + newLocalData);
				query.runSynchronous();

				// 4. act on errors, should always be -3 on conflict
				final String error_code = query.getResponse();
				log("server returns error code: '" + error_code + "'");

				if (error_code.equals("-3")) {
					// 5. prompt user for resolution of conflicting files
					log("conflicted file! waiting for resolution...");
					Gaia.getAppID();
					final String sessionKey = p_session_key;
					final String data = p_data;
					final String[] local_info = localDataInfo;
					log("Language : " + p_lang);
					
					DialogInterface.OnClickListener localListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// 9.1 use local file
							log("Use local.");
							
								log("upload local.");
								Gaia.getInstance().showDialog();
								Thread t = new Thread(new Runnable() {
									public void run() {

										String newLocalData = local_info[DATAPART_USERNAME]
												+ "|"
												+ local_info[DATAPART_TIMESTAMP]
												+ "|"
												+ md5(local_info[DATAPART_USERNAME] + "|"
														+ local_info[DATAPART_TIMESTAMP]
														+ "|" + data)
												+ "|"
												+ data;
										// 3.a. query the web service
										WebQuery query = new WebQuery(HESPERIA_URL,isUsePost);
										query.getQueryParameters().put("r", "1");
										query.getQueryParameters().put("i",
												sessionKey);
										query.getQueryParameters().put("f","o|" + newLocalData);
										query.runSynchronous();

										String timestamp = query.getResponse();
										
										Gaia.getInstance().hideDialog();
										if (!timestamp.matches("\\d+")) {
											if (m_listener != null) {
												m_listener.cloudMessage(ERROR_CONFLICT, "local");
											}
											conflict_prompt_shown = false;
										} else {
											newLocalData = local_info[DATAPART_USERNAME]
															+ "|"
															+ timestamp
															+ "|"
															+ md5(local_info[DATAPART_USERNAME]+ "|"
																			+ timestamp + "|"
																			+ data)
															+ "|" + data;
											write_to_local(newLocalData, md5(p_gaiaKey));
											if (m_listener != null) {
												m_listener.cloudMessage(data, "local");
											}
											conflict_prompt_shown = false;
										}
									}
									
								});
								t.start();
							
						}
					};
					DialogInterface.OnClickListener cloudListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// 9.2 overwrite local file with cloud file

							log("Download cloud.");
							Gaia.getInstance().showDialog();
							Thread t = new Thread(new Runnable() {
								public void run() {
									String newLocalInfo = sync_down(sessionKey, "1", p_gaiaKey,p_lang);
									if (m_listener != null) {
										m_listener.cloudMessage(newLocalInfo, "cloud");
									}
									Gaia.getInstance().hideDialog();
									conflict_prompt_shown = false;
								}
							});
							t.start();
						}
					};

					prompt_conflict(localListener, cloudListener, p_lang);
					
					resp = ERROR_CONFLICT;
				} else if (!error_code.matches("\\d+")) {
					// Any other error: the data did not reach the cloud, and the local file stays as it was.
					resp = error_code;
				} else {
                    log("updating local file");
                   
					newLocalData = localDataInfo[DATAPART_USERNAME]
							+ "|"
							+ error_code
							+ "|"
							+ md5(localDataInfo[DATAPART_USERNAME] + "|"
									+ error_code
									+ "|" + p_data)
							+ "|"
							+ p_data;
					String[] newLocalDataInfo = splitAndVerify(newLocalData);
					write_to_local(newLocalData, md5(p_gaiaKey));
					resp = newLocalDataInfo[DATAPART_CONTENT];
				}
			} // end process as usual
		} else {
			// no local file or local file is not mine.
			log("Local file is not mine or does not exist. Download cloud file.");
			resp = sync_down(p_session_key, "0", p_gaiaKey,p_lang);
		}
		return resp;
	}

	
	/**
	 * request for check update
	 * 
	 * @param p_session_key
	 * @param p_current_version
	 * @return server response.
	 */
	private String updateCheck(String p_session_key, String p_current_version) {
	    // 2. query the web service
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "3");
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version);
		query.runSynchronous();
		// 3. return response
		return query.getResponse();
	}
	
	/**
	 * builds the url for downloading updates
	 * 
	 * @param p_session_key
	 * @param p_current_version
	 * @return the download url.
	 */
	private String downloadUpdates(String p_session_key, String p_current_version) {
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "2");
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version);
		Uri.Builder uriBuilder = Uri.parse(query.getUrl()).buildUpon();
		if (query.getQueryParameters() != null) {
			for (Map.Entry<String, String> entry : query.getQueryParameters()
					.entrySet()) {
				uriBuilder
						.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		return uriBuilder.build().toString();
	}
	
	/**
	 * @param p_session_key
	 * @param p_version
	 * @param p_carrier_id
	 * @return server response.
	 */
	private String versionCheck(String p_session_key, String p_version, String p_carrier_id) {
		// 2. query the web service
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "4");
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_version + "|" + p_carrier_id);
		query.runSynchronous();
		
		// 3. return response
		return query.getResponse();
	}
	
	
	/**
	 * @param p_session_key
	 * @param p_version
	 * @param p_carrier_id
	 * @return server response.
	 */
	private String newsCheck(String p_session_key, String p_version, String p_carrier_id) {
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "5");
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_version + "|" + p_carrier_id);
		query.runSynchronous();
		
		// 3. return response
		return query.getResponse();
	}
	
	
	public Hesperia(Activity p_activity, Gaia p_gaia) {
		super(p_activity, p_gaia);
		HESPERIA_URL = Gaia.SERVER_URL + "hesperia";
	}
	/**
	 * Request for a specific service
	 * @param p_request_id the service to request for
	 * @param p_arg1
	 * @param p_arg2
	 * @param p_arg3
	 * @param p_arg4
	 * @param p_arg5
	 * @return error code
	 */
	@Override
	public String request_for(int p_request_id, String p_arg1, String p_arg2,
			String p_arg3, String p_arg4, String p_arg5, String p_arg6,
			String p_arg7, String p_arg8, String p_arg9,String p_arg10) {
		String resp = null;
		switch (p_request_id) {
		case REQUEST_VERSION_CHECK:
			resp = versionCheck(p_arg1, p_arg2, p_arg3);
			break;
		case REQUEST_SYNC_DOWN:
			resp = sync_down(p_arg1, p_arg2, p_arg3, p_arg4);
			break;
		case REQUEST_SYNC_UP:
			resp = sync_up(p_arg1, p_arg2, p_arg3, p_arg4);
			break;
		case REQUEST_UPDATE_CHECK:
			resp = updateCheck(p_arg1, p_arg2);
			break;
		case REQUEST_UPDATE_DOWNLOAD:
			resp = downloadUpdates(p_arg1, p_arg2);
			break;
		case REQUEST_NEWS_CHECK:
			resp = newsCheck(p_arg1, p_arg2, p_arg3);
			break;
		default:
			resp = Utils.ERROR_REQUEST_INVALID;
			break;
		}
		return resp;
	}
}
