// Stand-in for two of the publisher's billing servers (not rebuilt here), on 127.0.0.1 and a free
// port: the NMS log server (POST /log: keeps every JSON log it receives) and the anti-fraud refund
// front (GET /refund/main?gameCd=&userAccount=&...: a page listing that player's open refund cases,
// each with a button calling the IAP bridge's requestPay(itemId, fraudTid), a button calling
// closeApp() and, only when no case is open, one calling closeView(); the page's
// responsePay(code, fraudTid) reports to GET /refund/result, which closes the case on "SDK.PS", and
// then reloads the page).
package com.zalvovan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServer {
	private final HttpServer server;
	/** Every log received, in order. */
	public final List<JSONObject> logs = new ArrayList<JSONObject>();
	/** "gameCd|userAccount" -> open cases, fraudTid -> itemId. */
	private final Map<String, Map<String, String>> cases = new HashMap<String, Map<String, String>>();

	public BillingServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/log", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					JSONObject log = new JSONObject(Http.body(exchange));
					synchronized (logs) {
						logs.add(log);
						logs.notifyAll();
					}
					Http.answer(exchange, 200, "text/plain", "OK");
				} catch (JSONException e) {
					Http.answer(exchange, 400, "text/plain", e.getMessage());
				}
			}
		});
		server.createContext("/refund/main", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> q = Http.query(exchange);
				StringBuilder page = new StringBuilder("<html><head><script>\n"
						+ "function responsePay(code, fraudTid) { var report = new Image(); "
						+ "report.onload = report.onerror = function() { location.reload(); }; "
						+ "report.src = 'result?code=' + code + '&fraudTid=' + fraudTid; }\n"
						+ "function showMessage(message) { alert(message); }\n"
						+ "</script></head><body><ul>\n");
				boolean paid;
				synchronized (cases) {
					Map<String, String> open = open(q.get("gameCd"), q.get("userAccount"));
					paid = open.isEmpty();
					for (Map.Entry<String, String> c : open.entrySet()) {
						page.append("<li id=\"").append(c.getKey()).append("\">").append(c.getValue())
								.append(" <button onclick=\"IAP.requestPay('").append(c.getValue()).append("', '")
								.append(c.getKey()).append("')\">Pay</button></li>\n");
					}
				}
				// Close counts as a passed check, so it is offered only once every case is paid.
				page.append(paid ? "</ul><button onclick=\"IAP.closeView()\">Close</button>" : "</ul>")
						.append("<button onclick=\"IAP.closeApp()\">Quit</button></body></html>");
				Http.answer(exchange, 200, "text/html; charset=utf-8", page.toString());
			}
		});
		server.createContext("/refund/result", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> q = Http.query(exchange);
				boolean closed = false;
				synchronized (cases) {
					for (Map<String, String> open : cases.values()) {
						if ("SDK.PS".equals(q.get("code")) && open.remove(q.get("fraudTid")) != null)
							closed = true;
					}
				}
				Http.answer(exchange, closed ? 200 : 404, "text/plain", closed ? "closed" : "no such case");
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Opens a refund case: the player must pay for itemId again. */
	public void addCase(String gameCode, String userAccount, String fraudTid, String itemId) {
		synchronized (cases) {
			open(gameCode, userAccount).put(fraudTid, itemId);
		}
	}

	private Map<String, String> open(String gameCode, String userAccount) {
		String key = gameCode + "|" + userAccount;
		if (!cases.containsKey(key))
			cases.put(key, new LinkedHashMap<String, String>());
		return cases.get(key);
	}

	/** Waits up to timeoutMs for a log with the given detail id and returns it, or null. */
	public JSONObject waitForLog(int detailId, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (logs) {
			while (true) {
				for (JSONObject log : logs) {
					if (log.optInt("I_LogDetailId") == detailId)
						return log;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				logs.wait(left);
			}
		}
	}

	public void stop() {
		server.stop(0);
	}
}
