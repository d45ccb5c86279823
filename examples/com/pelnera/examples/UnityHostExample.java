package com.pelnera.examples;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: launches the game's activity against the server stand-ins, then plays Unity's part
 * with the calls in the file named by -Dcalls (examples/calls.txt by default), printing each call,
 * its answer, and what reached Unity and the screen meanwhile.
 *
 *     mvn -q test -Dtest=UnityHostExample -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * Matches placeholders such as {81}, where group 1 is the call type whose stored answer
	 * replaces the placeholder.
	 */
	private static final Pattern ANSWER = Pattern.compile("\\{(\\d+)\\}");

	@Test
	public void play() throws Exception {
		List<String> calls = Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")), StandardCharsets.UTF_8);
		Map<String, String> answers = new HashMap<String, String>();
		try (UnityHost host = new UnityHost()) {
			print(host);
			for (String line : calls) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				Matcher answer = ANSWER.matcher(line);
				StringBuffer call = new StringBuffer();
				while (answer.find()) {
					// A type with no stored answer gives null, which String.valueOf writes as the
					// text "null". quoteReplacement stops a $ or \ in an answer from being read as
					// a group reference.
					answer.appendReplacement(call, Matcher.quoteReplacement(String.valueOf(answers.get(answer.group(1)))));
				}
				answer.appendTail(call);
				System.out.println("> " + call);
				if (call.toString().startsWith("push|")) {
					// The host's part: the game's push server sends a message.
					int shown = host.notifications().size();
					// Waits until a device has joined the push server before pushing. The count of
					// shown notifications, taken first, lets the next wait spot a new one.
					host.runUntil(() -> host.m_pushServer.joinedCount() > 0, 10000);
					host.m_pushServer.push(call.substring(5));
					host.runUntil(() -> host.notifications().size() > shown, 10000);
				} else {
					// Parsing and re-printing makes the type canonical, so "081|x" is stored and
					// later matched as "81".
					String type = String.valueOf(Integer.parseInt(call.toString().split("\\|")[0]));
					// Marks where this call's messages begin, so the purchase wait below looks
					// only at later ones.
					int from = UnityPlayer.s_messages.size();
					String result = host.call(call.toString());
					System.out.println("< " + result);
					if ("81".equals(type)) {
						// Unity waits for the purchase's status.
						host.runUntil(() -> UnityPlayer.s_messages.subList(from, UnityPlayer.s_messages.size()).stream()
								.anyMatch(message -> "setPurchaseStatus".equals(message[1])), 30000);
					}
					host.runUntilQuiet(700);
					// Searches from index 0, so the latest answer of this type in the whole run
					// counts, not only answers to this call.
					String sent = host.nativeMessage(Integer.parseInt(type), 0);
					// When the direct result is "-99" and an answer reached Unity, that answer is
					// kept for later placeholders; otherwise the direct result is kept.
					answers.put(type, "-99".equals(result) && sent != null ? sent : result);
				}
				print(host);
			}
		}
	}

	/**
	 * Only add is ever called on the host's two lists, so these indexes mark what was printed and
	 * each print continues from there.
	 */
	private int m_notificationsPrinted = 0;
	private int m_activitiesPrinted = 0;

	private void print(UnityHost p_host) {
		for (String[] message : p_host.takeMessages()) {
			System.out.println("  Unity " + message[0] + "." + message[1] + ": " + message[2]);
		}
		List<String> notifications = p_host.notifications();
		for (; m_notificationsPrinted < notifications.size(); m_notificationsPrinted++) {
			System.out.println("  Notification: " + notifications.get(m_notificationsPrinted));
		}
		List<String> activities = p_host.activitiesStarted();
		for (; m_activitiesPrinted < activities.size(); m_activitiesPrinted++) {
			System.out.println("  Activity started: " + activities.get(m_activitiesPrinted));
		}
	}
}
