// Stand-in for the publisher's game server (not rebuilt here): on 127.0.0.1, a free port, it serves
// each zone's URL table (GET /urls?zone=), signs devices in (POST /signin: a player id and a game
// token per device key, kept; country, joined country and region from its own state) and keeps the
// game logs posted to POST /log.
package com.zalvovan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private final HttpServer server;
    private final String gameCode;
    /** Country and region the server places this client in; a test may move it. */
    public String country;
    public String region;
    private final Map<String, Map<String, String>> urlTables = new HashMap<String, Map<String, String>>();
    /** deviceKey -> player {playerID, gameToken, joinedCountryCode, language} */
    public final Map<String, JSONObject> players = new HashMap<String, JSONObject>();
    public final List<JSONObject> logs = new ArrayList<JSONObject>();

    public GameServer(String gameCode, String country, String region) throws IOException {
        this.gameCode = gameCode;
        this.country = country;
        this.region = region;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/urls", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> table;
                synchronized (GameServer.this) {
                    table = urlTables.get(query(exchange).get("zone"));
                }
                if (table == null) {
                    answer(exchange, 404, "{\"errorCode\":404,\"errorMessage\":\"unknown zone\"}");
                } else {
                    answer(exchange, 200, "{\"errorCode\":0,\"urls\":" + new JSONObject(table) + "}");
                }
            }
        });
        server.createContext("/signin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange, 200, signIn(new JSONObject(body(exchange))).toString());
                } catch (JSONException e) {
                    answer(exchange, 400, "{\"errorCode\":400,\"errorMessage\":\"bad request\"}");
                }
            }
        });
        server.createContext("/log", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    JSONObject log = new JSONObject(body(exchange));
                    synchronized (GameServer.this) {
                        logs.add(log);
                    }
                    answer(exchange, 200, "{\"errorCode\":0}");
                } catch (JSONException e) {
                    answer(exchange, 400, "{\"errorCode\":400,\"errorMessage\":\"bad log\"}");
                }
            }
        });
        server.start();
    }

    private synchronized JSONObject signIn(JSONObject request) throws JSONException {
        if (!gameCode.equals(request.optString("gameCode"))) {
            return new JSONObject().put("errorCode", 3).put("errorMessage", "unknown game " + request.optString("gameCode"));
        }
        String deviceKey = request.getString("deviceKey");
        JSONObject player = players.get(deviceKey);
        if (player == null) {
            player = new JSONObject().put("playerID", String.format("P%08d", players.size() + 1))
                    .put("gameToken", UUID.randomUUID().toString()).put("joinedCountryCode", country);
            players.put(deviceKey, player);
        }
        player.put("language", request.optString("language"));
        return new JSONObject(player.toString()).put("errorCode", 0).put("countryCode", country).put("region", region);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds key -> value to the zone's URL table. */
    public synchronized void putUrl(String zone, String key, String value) {
        Map<String, String> table = urlTables.get(zone);
        if (table == null) {
            table = new HashMap<String, String>();
            urlTables.put(zone, table);
        }
        table.put(key, value);
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
