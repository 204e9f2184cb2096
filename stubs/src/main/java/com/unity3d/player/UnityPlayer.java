/*
 * Stand-in for com.unity3d.player.UnityPlayer from the Unity engine, written for this project.
 * It only takes the SDK's messages to the game host: there is no engine behind it.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives the messages the SDK sends to a Unity game object. Each call is printed and kept in
 * {@link #sentMessages} as {gameObject, method, message}, oldest first.
 */
public class UnityPlayer {
	/** Every call of UnitySendMessage, in call order; safe to read from any thread. */
	public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

	/**
	 * Hands msg to the method of the named game object; here the call is printed and recorded.
	 */
	public static void UnitySendMessage(String gameObject, String method, String msg) {
		System.out.println("UnityPlayer.UnitySendMessage(" + gameObject + ", " + method + ", " + msg + ")");
		sentMessages.add(new String[] { gameObject, method, msg });
	}
}
