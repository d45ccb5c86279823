/*
 * Base for service modules that answer numbered requests with strings and push asynchronous
 * results through a listener. Each subclass implements the ten-argument request_for. The shorter
 * overloads pad the missing trailing arguments with null and forward to it, so a subclass reads
 * only the arguments a given request uses. The listener starts null, and subclasses call it
 * directly, so setListener has to run before any request that reports through it.
 */
package com.pelnera.gaia;

import android.app.Activity;

public abstract class ServiceProvider {

	private Activity m_activity = null;
	private Gaia m_gaia = null;
	/**
	 * Protected so subclasses can send results without a getter; it stays null until setListener
	 * is called.
	 */
	protected ServiceListener m_listener = null;

	/**
	 * sendMessage carries a plain result string; cloudMessage carries data together with a
	 * separate conflict string.
	 */
	public interface ServiceListener {
		public void sendMessage(String p_data);
		public void cloudMessage(String p_data, String p_conflict);
	}

	public ServiceProvider(Activity p_activity, Gaia p_gaia) {
		m_activity = p_activity;
		m_gaia = p_gaia;
		m_listener = null;
	}

	public Activity getActivity() {
		return m_activity;
	}
	
	public Gaia getMainGaia(){
		return m_gaia;
	}
	
	public void setListener(ServiceListener p_listener) {
		m_listener = p_listener;
	}
	
	/**
	 * The single method subclasses implement; every overload below ends here with nulls in the
	 * unused positions.
	 */
	public abstract String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9, String p_arg10);
	
	/**
	 * These overloads exist only to fill the trailing arguments with null.
	 */
	public String request_for(int p_request_id) {
		return request_for(p_request_id, null, null, null, null, null, null, null, null, null, null);
	}
	
	public String request_for(int p_request_id, String p_arg1) {
		return request_for(p_request_id, p_arg1, null, null, null, null, null, null, null, null, null);
	}
	
	public String request_for(int p_request_id, String p_arg1, String p_arg2) {
		return request_for(p_request_id, p_arg1, p_arg2, null, null, null, null, null, null, null, null);
	}
	
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3) {
		return request_for(p_request_id, p_arg1, p_arg2, p_arg3, null, null, null, null, null, null, null);
	}
	
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4) {
		return request_for(p_request_id, p_arg1, p_arg2, p_arg3, p_arg4, null, null, null, null, null, null);
	}
	
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5) {
		return request_for(p_request_id, p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, null, null, null, null, null);
	}
	
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6) {
		return request_for(p_request_id, p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6, null, null, null, null);
	}
	
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6, String p_arg7) {
		return request_for(p_request_id, p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6, p_arg7, null, null, null);
	}
	
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6, String p_arg7, String p_arg8) {
		return request_for(p_request_id, p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6, p_arg7, p_arg8, null, null);
	}
	
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9) {
		return request_for(p_request_id, p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6, p_arg7, p_arg8, p_arg9, null);
	}
}
