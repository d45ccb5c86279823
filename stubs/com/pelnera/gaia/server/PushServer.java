/*
 * Stand-in for the game's push server, which can't be had here: it listens on 127.0.0.1 at a free
 * port and speaks as much IRC as OnlineNotification does. It welcomes a nick with 004, refuses a
 * nick in use with 433, takes JOIN and PONG, and sends each message its caller pushes to the
 * clients that joined a channel.
 */
package com.pelnera.gaia.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer extends LoopbackServer {

	private final Set<String> m_nicks = new HashSet<String>();
	/** Each joined client's writer, with its channel. */
	private final Map<Writer, String> m_joined = new ConcurrentHashMap<Writer, String>();
	/** Every line the clients sent, in order. */
	public final List<String> m_received = new CopyOnWriteArrayList<String>();
	/** For tests: every nick counts as in use. */
	public volatile boolean m_isEveryNickInUse = false;

	public PushServer() throws IOException {
	}

	public int joinedCount() {
		return m_joined.size();
	}

	/** Sends "ticker|title|message" to every joined client. */
	public void push(String p_message) {
		for (Map.Entry<Writer, String> client : m_joined.entrySet()) {
			send(client.getKey(), ":gaia PRIVMSG " + client.getValue() + " :" + p_message);
		}
	}

	public void ping(String p_token) {
		for (Writer client : m_joined.keySet()) {
			send(client, "PING :" + p_token);
		}
	}

	private static void send(Writer p_writer, String p_line) {
		try {
			synchronized (p_writer) {
				p_writer.write(p_line + "\r\n");
				p_writer.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	@Override
	protected void serve(Socket p_client) {
		Writer writer = null;
		String nick = null;
		try (Socket client = p_client) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			writer = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				m_received.add(line);
				String[] words = line.split(" ");
				if ("NICK".equals(words[0])) {
					synchronized (m_nicks) {
						if (m_isEveryNickInUse || !m_nicks.add(words[1])) {
							send(writer, ":gaia 433 * :Nickname is already in use");
							continue;
						}
					}
					nick = words[1];
					send(writer, ":gaia 004 gaia push");
				} else if ("JOIN".equals(words[0]) && nick != null) {
					m_joined.put(writer, words[1]);
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			if (writer != null) {
				m_joined.remove(writer);
			}
			synchronized (m_nicks) {
				m_nicks.remove(nick);
			}
		}
	}
}
