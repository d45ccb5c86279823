/*
 * Stand-in for the game's Gaia server, which can't be had here. It listens on 127.0.0.1 at a free
 * port and answers WebQuery as the server does: GET with the query fields r, u, a, i, f, or POST
 * as multipart/form-data, on the paths ending in janus, hesperia, ricah, agon, hephaestus, hestia
 * and ichnaea. Each answer comes from its own state or the request's fields, encoded as
 * WebQuery.doRequest expects (the protocol's encoding). It also answers, with 200, a plain-HTTP
 * request that reaches it as a proxy, so that the connectivity check passes here.
 */
package com.pelnera.gaia.server;

import com.pelnera.gaia.internals.Utils;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GaiaServer extends LoopbackServer {

	/** A player's account: one a device, linked to Facebook on request. */
	public static class Account {
		public final int id;
		public final String deviceId;
		public String facebookId = "";
		public String name;
		public String cloudRecord = null;
		public final Set<String> loginDays = new LinkedHashSet<String>();
		public final Set<String> friends = new LinkedHashSet<String>();
		public final List<String> gifts = new ArrayList<String>();

		Account(int p_id, String p_deviceId) {
			id = p_id;
			deviceId = p_deviceId;
			name = "player" + p_id;
		}
	}

	/** The newest update pack the server offers. */
	public static final int LATEST_VERSION = 2;

	private final Map<String, Account> m_devices = new HashMap<String, Account>();
	private final Map<String, Account> m_sessions = new HashMap<String, Account>();
	private final Map<String, Map<Integer, Integer>> m_leaderboards = new HashMap<String, Map<Integer, Integer>>();
	/** Item id to carrier item id, a map for each provider id. */
	public final Map<String, Map<String, String>> m_items = new HashMap<String, Map<String, String>>();
	/** The app's keys that janus hands out with the gaia key. */
	public final List<String> m_appKeys = new ArrayList<String>(Arrays.asList("ads-key", "iap-key"));
	public final Map<String, String> m_vouchers = new HashMap<String, String>();
	public final Map<String, String> m_giftCatalog = new LinkedHashMap<String, String>();
	/** Each purchase confirmation whose signature held, as its receipt's JSON. */
	public final List<JSONObject> m_purchases = new ArrayList<JSONObject>();
	/** The tracking data posted to ichnaea, as the device id and the encrypted events. */
	public final List<String[]> m_tracking = new ArrayList<String[]>();
	private int m_nextId = 1;
	private int m_failNext = 0;
	private String m_lengthNext = null;
	/** For tests: update packs are sent cut short, as over a dropped connection. */
	public volatile boolean m_isPackCut = false;

	public GaiaServer() throws IOException {
		for (String provider : new String[] { "0", "1", "2", "3", "4" }) {
			Map<String, String> items = new LinkedHashMap<String, String>();
			items.put("coins100", "p" + provider + ".coins100");
			items.put("coins500", "p" + provider + ".coins500");
			m_items.put(provider, items);
		}
		m_vouchers.put("WELCOME", "coins100");
		m_giftCatalog.put("1", "life");
		m_giftCatalog.put("2", "coins50");
	}

	/** The base URL that Gaia.LIVE_URL takes. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/gaia/";
	}

	/** For tests: the next Gaia request is answered with this HTTP status, or, for 200, with a wrong length. */
	public synchronized void failNext(int p_status) {
		m_failNext = p_status;
	}

	/** For tests: the next Gaia answer gives this in its length's place. */
	public synchronized void lengthNext(String p_length) {
		m_lengthNext = p_length;
	}

	public synchronized Account accountOfSession(String p_sessionKey) {
		return m_sessions.get(p_sessionKey);
	}

	@Override
	protected void serve(Socket p_client) {
		try (Socket client = p_client) {
			InputStream in = new BufferedInputStream(client.getInputStream());
			String[] requestLine = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			OutputStream out = client.getOutputStream();
			if (requestLine[1].startsWith("http://")) {
				// A proxy request, such as the connectivity check.
				respond(out, 200, "", "OK".getBytes(StandardCharsets.UTF_8));
				return;
			}
			URI uri = new URI(requestLine[1]);
			String path = uri.getPath();
			String service = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> fields = "POST".equals(requestLine[0])
					? parseMultipart(body, headers.get("content-type"))
					: parseQuery(uri.getRawQuery());
			int failure;
			String length;
			synchronized (this) {
				failure = m_failNext;
				m_failNext = 0;
				length = m_lengthNext;
				m_lengthNext = null;
			}
			if (failure != 0 && failure != 200) {
				respond(out, failure, "", new byte[0]);
			} else if ("hesperia".equals(service) && "2".equals(fields.get("r"))) {
				// The pack streams as one chunk, with no length told beforehand.
				String version = fields.get("f");
				byte[] pack = updatePack(version);
				int sent = m_isPackCut ? pack.length / 3 : pack.length;
				out.write(("HTTP/1.1 200 Status\r\nTransfer-Encoding: chunked\r\nContent-Disposition: attachment; filename=update_" + version
						+ ".zip\r\nConnection: close\r\n\r\n" + Integer.toHexString(sent) + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(pack, 0, sent);
				out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
			} else {
				String payload = answer(service, fields);
				respond(out, 200, "", encode(payload, failure == 200, length).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	private static String readLine(InputStream p_in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = p_in.read(); c != -1 && c != '\n'; c = p_in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private static void respond(OutputStream p_out, int p_status, String p_headers, byte[] p_body) throws IOException {
		String head = "HTTP/1.1 " + p_status + " Status\r\nContent-Length: " + p_body.length + "\r\n" + p_headers + "Connection: close\r\n\r\n";
		p_out.write(head.getBytes(StandardCharsets.UTF_8));
		p_out.write(p_body);
		p_out.flush();
	}

	private static Map<String, String> parseQuery(String p_query) {
		Map<String, String> fields = new HashMap<String, String>();
		if (p_query != null) {
			for (String pair : p_query.split("&")) {
				String[] keyValue = pair.split("=", 2);
				fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return fields;
	}

	/** WebQuery's multipart body: each part after a boundary line, with no closing marker. */
	private static Map<String, String> parseMultipart(byte[] p_body, String p_contentType) {
		Map<String, String> fields = new HashMap<String, String>();
		String boundary = "--" + p_contentType.substring(p_contentType.indexOf("boundary=") + 9) + "\r\n";
		for (String part : new String(p_body, StandardCharsets.UTF_8).split(java.util.regex.Pattern.quote(boundary))) {
			int nameStart = part.indexOf("name=\"");
			int valueStart = part.indexOf("\r\n\r\n");
			if (nameStart >= 0 && valueStart >= 0 && part.endsWith("\r\n")) {
				String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
				fields.put(name, part.substring(valueStart + 4, part.length() - 2));
			}
		}
		return fields;
	}

	/** "N|payload" (or the length given), zero-padded to whole AES blocks, encrypted under WebQuery's key, then Base64 twice. */
	static String encode(String p_payload, boolean p_wrongLength, String p_length) throws Exception {
		int length = p_payload.getBytes(StandardCharsets.UTF_8).length + (p_wrongLength ? 1 : 0);
		byte[] plain = ((p_length != null ? p_length : String.valueOf(length)) + "|" + p_payload).getBytes(StandardCharsets.UTF_8);
		byte[] padded = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Utils.md5("GAIA_KEY_PLACEHOLDER").getBytes(), "AES"));
		return Base64.encodeBase64String(Base64.encodeBase64(cipher.doFinal(padded)));
	}

	private static byte[] updatePack(String p_version) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("tracks/"));
			out.closeEntry();
			out.putNextEntry(new ZipEntry("assets.xml"));
			out.write(("<assets from=\"" + p_version + "\" version=\"" + LATEST_VERSION + "\"><asset name=\"track" + LATEST_VERSION + "\"/></assets>\n")
					.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		return zip.toByteArray();
	}

	private synchronized String answer(String p_service, Map<String, String> p_fields) throws Exception {
		int request = Integer.parseInt(p_fields.getOrDefault("r", "-1"));
		String f = p_fields.getOrDefault("f", "");
		// A cloud save's data, its last field, may hold "|" of its own.
		String[] args = f.split("\\|", "hesperia".equals(p_service) && request == 1 ? 5 : -1);
		if ("janus".equals(p_service) && request == 0) {
			return signIn(args[0]);
		}
		if ("janus".equals(p_service) && request == 7) {
			return String.valueOf(System.currentTimeMillis() / 1000);
		}
		if ("ichnaea".equals(p_service)) {
			m_tracking.add(new String[] { p_fields.get("u"), f });
			return "0";
		}
		Account account = m_sessions.get(p_fields.get("i"));
		if ("ricah".equals(p_service) && request == 4) {
			return answerTransactionCheck(f);
		}
		if (account == null) {
			return "-1";
		}
		switch (p_service) {
			case "janus":
				return answerJanus(account, request, args);
			case "hesperia":
				return answerHesperia(account, request, args);
			case "agon":
				return answerAgon(account, request, args);
			case "hephaestus":
				return answerHephaestus(account, request, args);
			case "hestia":
				return answerHestia(account, request, args);
			case "ricah":
				return answerRicah(request, f);
			default:
				return "-101";
		}
	}

	/** Signs the device's player in, with an account made at its first sign-in, and answers a new session key. */
	public synchronized String signIn(String p_deviceId) {
		Account account = m_devices.get(p_deviceId);
		if (account == null) {
			account = new Account(m_nextId++, p_deviceId);
			m_devices.put(p_deviceId, account);
		}
		account.loginDays.add(java.time.LocalDate.now().toString());
		return newSession(account);
	}

	private String newSession(Account p_account) {
		String session = Utils.md5(p_account.deviceId + "|" + m_sessions.size() + "|" + System.nanoTime());
		m_sessions.put(session, p_account);
		return session;
	}

	private Account accountNamed(String p_name) {
		for (Account account : m_devices.values()) {
			if (account.name.equals(p_name)) {
				return account;
			}
		}
		return null;
	}

	private String answerJanus(Account p_account, int p_request, String[] p_args) {
		switch (p_request) {
			case 1:
				p_account.facebookId = p_args[0];
				p_account.name = p_args.length > 2 ? p_args[2] : p_account.name;
				return newSession(p_account);
			case 2:
				return String.valueOf(p_account.loginDays.size());
			case 3:
				return String.valueOf(p_account.id);
			case 4:
				return String.valueOf(100 * Integer.parseInt(p_args[0]));
			case 5:
				return p_account.facebookId.isEmpty() ? "0" : "1";
			case 6:
				String gaiaKey = Utils.md5("gaia|" + p_account.id).substring(0, 16);
				String flurryKey = "FLURRY" + Utils.md5("flurry|" + p_args[0]).substring(0, 10).toUpperCase();
				// The third field counts the fields.
				List<String> fields = new ArrayList<String>(Arrays.asList(gaiaKey, flurryKey, String.valueOf(3 + m_appKeys.size())));
				fields.addAll(m_appKeys);
				return String.join("|", fields);
			default:
				return "-101";
		}
	}

	private String answerHesperia(Account p_account, int p_request, String[] p_args) {
		switch (p_request) {
			case 0:
				if (p_account.cloudRecord == null) {
					p_account.cloudRecord = record(p_account.facebookId, System.currentTimeMillis(), "a");
				}
				return p_account.cloudRecord;
			case 1:
				// p_args: mode, user, timestamp, signature, data
				if (p_args.length != 5) {
					return "-1";
				}
				long sent = Long.parseLong(p_args[2]);
				long stored = p_account.cloudRecord == null ? 0 : Long.parseLong(p_account.cloudRecord.split("\\|")[1]);
				if ("a".equals(p_args[0]) && stored > sent) {
					return "-3";
				}
				long timestamp = Math.max(System.currentTimeMillis(), stored + 1);
				p_account.cloudRecord = record(p_args[1], timestamp, p_args[4]);
				return String.valueOf(timestamp);
			case 3:
				return Integer.parseInt(p_args[0]) < LATEST_VERSION ? String.valueOf(LATEST_VERSION) : "0";
			case 4:
				return Integer.parseInt(p_args[0]) < LATEST_VERSION ? "1" : "0";
			case 5:
				return "Version " + LATEST_VERSION + " is out for carrier " + p_args[1] + " (you have " + p_args[0] + ")";
			default:
				return "-101";
		}
	}

	private static String record(String p_user, long p_timestamp, String p_data) {
		return p_user + "|" + p_timestamp + "|" + Utils.md5(p_user + "|" + p_timestamp + "|" + p_data) + "|" + p_data;
	}

	private String answerAgon(Account p_account, int p_request, String[] p_args) {
		Map<Integer, Integer> board = m_leaderboards.get(p_args[0]);
		if (p_request == 0) {
			if (board == null) {
				board = new HashMap<Integer, Integer>();
				m_leaderboards.put(p_args[0], board);
			}
			int score = Integer.parseInt(p_args[1]);
			Integer old = board.get(p_account.id);
			board.put(p_account.id, ("1".equals(p_args[2]) && old != null) ? Math.max(old, score) : score);
			return "0";
		}
		if (p_request != 1 && p_request != 2) {
			return "-101";
		}
		// Global lists every score; social only those of players linked to Facebook.
		TreeMap<Integer, List<String>> byScore = new TreeMap<Integer, List<String>>();
		if (board != null) {
			for (Account account : m_devices.values()) {
				Integer score = board.get(account.id);
				if (score != null && (p_request == 1 || !account.facebookId.isEmpty())) {
					byScore.computeIfAbsent(-score, k -> new ArrayList<String>()).add(account.name + ":" + score);
				}
			}
		}
		List<String> rows = new ArrayList<String>();
		for (List<String> same : byScore.values()) {
			rows.addAll(same);
		}
		return String.join(";", rows.subList(0, Math.min(rows.size(), Integer.parseInt(p_args[1]))));
	}

	private String answerHephaestus(Account p_account, int p_request, String[] p_args) {
		// Friends are the player's friends who play; invitables the players who aren't friends yet.
		List<String> names = new ArrayList<String>();
		for (Account account : m_devices.values()) {
			if (account != p_account && (p_request == 0) == p_account.friends.contains(account.name)) {
				names.add(account.name);
			}
		}
		int limit = Integer.parseInt(p_request == 0 ? p_args[1] : p_args[0]);
		return String.join(";", names.subList(0, Math.min(names.size(), limit)));
	}

	private String answerHestia(Account p_account, int p_request, String[] p_args) {
		switch (p_request) {
			case 0:
				return String.join(";", p_account.friends);
			case 1:
				return accountNamed(p_args[0]) != null && p_account.friends.add(p_args[0]) ? "0" : "-1";
			case 2:
				return p_account.friends.remove(p_args[0]) ? "0" : "-1";
			case 3:
				Account found = accountNamed(p_args[0]);
				return found == null ? "-1" : String.valueOf(found.id);
			case 4:
				List<String> catalog = new ArrayList<String>();
				for (Map.Entry<String, String> gift : m_giftCatalog.entrySet()) {
					catalog.add(gift.getKey() + ":" + gift.getValue());
				}
				return String.join(";", catalog);
			case 5:
				Account receiver = accountNamed(p_args[1]);
				if (receiver == null || !m_giftCatalog.containsKey(p_args[0])) {
					return "-1";
				}
				receiver.gifts.add(p_args[0] + ":" + p_account.name);
				return "0";
			case 6:
				return String.join(";", p_account.gifts);
			default:
				return "-101";
		}
	}

	private String answerRicah(int p_request, String p_f) throws Exception {
		switch (p_request) {
			case 0:
				Map<String, String> items = m_items.get(p_f);
				return items == null ? "-1" : String.join(";", items.keySet());
			case 1:
				// The signature is the md5 of the receipt as it stands in the request.
				int signatureAt = p_f.lastIndexOf(",\"signature\":");
				JSONObject confirmation = new JSONObject(p_f);
				if (signatureAt < 0 || !Utils.md5(p_f.substring(1, signatureAt)).equals(confirmation.getString("signature"))) {
					return "-2";
				}
				m_purchases.add(confirmation.getJSONObject("receipt"));
				return "0";
			case 2:
				JSONObject request = new JSONObject(p_f);
				Map<String, String> carrierItems = m_items.get(request.getString("provider_id"));
				String carrierItem = carrierItems == null ? null : carrierItems.get(request.getString("item_id"));
				return carrierItem == null ? "-1" : carrierItem;
			case 3:
				String prize = m_vouchers.remove(p_f);
				return prize == null ? "-1" : prize;
			default:
				return "-101";
		}
	}

	/** Soteria's check: "0" once the transaction named has been confirmed. */
	private String answerTransactionCheck(String p_transactionId) throws Exception {
		for (JSONObject receipt : m_purchases) {
			if (receipt.getString("transaction_id").equals(p_transactionId)) {
				return "0";
			}
		}
		return "-1";
	}
}
