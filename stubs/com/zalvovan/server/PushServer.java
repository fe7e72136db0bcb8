// Stand-in for the publisher's push servers (the game push server at pushUrl and the per-world
// "columbus" push server at columbusPushUrl). It binds 127.0.0.1 on a free port, keeps the devices
// posted to /v3/devices (one per service, device key and world) with their allow flags, and answers
// the allow, device, world-allow and in-game message requests from that state.
package com.zalvovan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushServer {
	private static final int NOT_FOUND = 404, NO_TOKEN = 401;
	private static final String[] ALLOW_KEYS = {"allowNoticePush", "allowGamePush", "allowNightNoticePush"};

	private final HttpServer server;
	/** pushInformation of each registered device, by "serviceCode|deviceKey|world". */
	private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
	/** World allow flags set through columbus, by "serviceCode|registrationId", then world. */
	private final Map<String, Map<String, Integer>> worldFlags = new HashMap<String, Map<String, Integer>>();
	/** Payloads of in-game messages delivered, by recipient user key. */
	private final Map<String, List<JSONObject>> inbox = new HashMap<String, List<JSONObject>>();

	public PushServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				Http.answer(exchange, 500, "application/json", String.valueOf(e));
			}
		});
		server.start();
	}

	public String pushUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/push";
	}

	public String columbusPushUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/columbus";
	}

	public void stop() {
		server.stop(0);
	}

	/** The stored pushInformation of the device with this registration id in this world (null: none), or null. */
	public synchronized JSONObject device(String registrationId, String world) {
		for (JSONObject d : devices.values()) {
			if (registrationId.equals(d.optString("pushRegistrationID")) && (world == null ? d.isNull("world") : world.equals(d.optString("world")))) {
				return d;
			}
		}
		return null;
	}

	/** Payloads delivered to a user so far. */
	public synchronized List<JSONObject> inbox(String userKey) {
		List<JSONObject> list = inbox.get(userKey);
		return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	private synchronized void handle(HttpExchange ex) throws IOException, JSONException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = Http.query(ex);
		String body = Http.body(ex);
		String gameToken = ex.getRequestHeaders().getFirst("gameToken");
		JSONObject out = new JSONObject();

		if (path.equals("/push/v1/push/allow")) {
			JSONObject in = method.equals("GET") ? new JSONObject(q) : new JSONObject(body);
			List<JSONObject> found = find(in.optString("serviceCode"), in.optString("registrationId"), in.optString("userKey"));
			if (found.isEmpty()) {
				out.put("success", false).put("errorCode", NOT_FOUND);
			} else if (method.equals("GET")) {
				int digits = found.get(0).getInt("pushAllowFlag") - 1000000;
				JSONObject data = new JSONObject();
				for (int i = 0; i < 3; i++) {
					data.put(ALLOW_KEYS[i], (digits / (i == 0 ? 100 : i == 1 ? 10 : 1)) % 10 != 0);
				}
				out.put("success", true).put("resultData", data);
			} else if (isEmpty(gameToken)) {
				out.put("success", false).put("errorCode", NO_TOKEN);
			} else {
				for (JSONObject device : found) {
					int digits = device.getInt("pushAllowFlag") - 1000000;
					int[] d = {digits / 100 % 10, digits / 10 % 10, digits % 10};
					for (int i = 0; i < 3; i++) {
						if (in.has(ALLOW_KEYS[i])) d[i] = in.getBoolean(ALLOW_KEYS[i]) ? 1 : 0;
					}
					device.put("pushAllowFlag", 1000000 + d[0] * 100 + d[1] * 10 + d[2]);
				}
				out.put("success", true);
			}
		} else if (path.equals("/push/v3/devices")) {
			JSONObject info = method.equals("GET") ? new JSONObject(q) : new JSONObject(body).getJSONObject("pushInformation");
			String prefix = info.optString("serviceCode") + "|" + info.optString("deviceKey") + "|";
			if (method.equals("GET")) {
				out.put("errorCode", NOT_FOUND);
				for (Map.Entry<String, JSONObject> e : devices.entrySet()) {
					if (e.getKey().startsWith(prefix)) {
						out.put("errorCode", 0).put("device", e.getValue());
						break;
					}
				}
			} else if (method.equals("DELETE")) {
				int before = devices.size();
				devices.keySet().removeIf(k -> k.startsWith(prefix));
				out.put("errorCode", before == devices.size() ? NOT_FOUND : 0);
			} else if (isEmpty(gameToken)) {
				out.put("errorCode", NO_TOKEN);
			} else {
				String key = prefix + ex.getRequestHeaders().getFirst("NMWorld");
				if ("D".equalsIgnoreCase(info.optString("operateType"))) {
					out.put("errorCode", devices.remove(key) == null ? NOT_FOUND : 0);
				} else {
					info.put("world", ex.getRequestHeaders().getFirst("NMWorld"));
					devices.put(key, info);
					out.put("errorCode", 0);
				}
			}
		} else if (path.equals("/push/v2/messages/ingame") && method.equals("POST")) {
			JSONObject in = new JSONObject(body);
			JSONArray targets = in.getJSONArray("targetUserList");
			int delivered = 0;
			for (int i = 0; i < targets.length() && !isEmpty(gameToken); i++) {
				if (!find(in.getString("serviceCode"), null, targets.getString(i)).isEmpty()) {
					List<JSONObject> list = inbox.get(targets.getString(i));
					if (list == null) inbox.put(targets.getString(i), list = new ArrayList<JSONObject>());
					list.add(in.getJSONObject("payload"));
					delivered++;
				}
			}
			if (isEmpty(gameToken)) {
				out.put("errorCode", NO_TOKEN).put("errorMessage", "gameToken is missing");
			} else if (delivered == 0) {
				out.put("errorCode", NOT_FOUND).put("errorMessage", "no registered device for the targets");
			} else {
				out.put("errorCode", 0);
			}
		} else if (path.startsWith("/columbus/device/v1/pushAllow/world/")) {
			String serviceCode = path.substring(path.lastIndexOf('/') + 1);
			String registrationId = q.get("registrationId");
			List<JSONObject> found = find(serviceCode, registrationId, null);
			Map<String, Integer> flags = worldFlags.get(serviceCode + "|" + registrationId);
			if (found.isEmpty()) {
				out.put("success", false).put("errorCode", NOT_FOUND).put("resultData", "unknown registrationId");
			} else if (method.equals("GET")) {
				JSONObject data = new JSONObject();
				for (JSONObject device : found) {
					if (!device.isNull("world")) data.put(device.getString("world"), 0);
				}
				if (flags != null) {
					for (Map.Entry<String, Integer> e : flags.entrySet()) data.put(e.getKey(), e.getValue());
				}
				out.put("success", true).put("resultData", data);
			} else {
				if (flags == null) worldFlags.put(serviceCode + "|" + registrationId, flags = new HashMap<String, Integer>());
				JSONObject in = new JSONObject(body);
				for (Iterator<String> it = in.keys(); it.hasNext(); ) {
					String world = it.next();
					flags.put(world, in.getInt(world));
				}
				out.put("success", true);
			}
		} else {
			Http.answer(ex, 404, "application/json", "{}");
			return;
		}
		Http.answer(ex, 200, "application/json", out.toString());
	}

	/** Devices of a service matching a registration ID and/or a user key (null matches any). */
	private List<JSONObject> find(String serviceCode, String registrationId, String userKey) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject d : devices.values()) {
			if (d.optString("serviceCode").equals(serviceCode)
					&& (registrationId == null || registrationId.equals(d.optString("pushRegistrationID")))
					&& (userKey == null || userKey.equals(d.optString("userKey")))) {
				found.add(d);
			}
		}
		return found;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
