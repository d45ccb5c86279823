/*
 * Stand-in for the Unity engine's player, which is not part of this build. UnitySendMessage
 * keeps each message that Android sends to the game's scripts, in order, for the host to read,
 * and logs it.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

	/** Each message as { game object, method, message }, oldest first. */
	public static final List<String[]> s_messages = new CopyOnWriteArrayList<String[]>();

	public static void UnitySendMessage(String p_gameObject, String p_method, String p_message) {
		s_messages.add(new String[] { p_gameObject, p_method, p_message });
		Log.i("Unity", p_gameObject + "." + p_method + "(" + p_message + ")");
	}
}
