/*
 * Forwards listener messages to a Unity object's configured method via UnitySendMessage; cloud
 * messages join data and conflict with "|" into one string.
 */
package com.pelnera.gaia;

import com.unity3d.player.UnityPlayer;

public class UnityMessageHandler implements ServiceProvider.ServiceListener {

	private String m_objectName = null;
	private String m_functionName = null;

	public UnityMessageHandler(String p_objectName, String p_functionName) {
		m_objectName = p_objectName;
		m_functionName = p_functionName;
	}

	@Override
	public void sendMessage(String p_data) {
		UnityPlayer.UnitySendMessage(m_objectName, m_functionName, p_data);
	}
	
	@Override
	public void cloudMessage(String p_data, String p_conflict) {
		UnityPlayer.UnitySendMessage(m_objectName, m_functionName, p_data + "|" + p_conflict);
	}
}
