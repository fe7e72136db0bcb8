// Stand-in for the publisher's game server (not rebuilt here): on 127.0.0.1, a free port, it serves
// each zone's URL table (GET /urls?zone=), signs devices in (POST /signin: a player id and a game
// token per device key, kept; country, joined country and region from its own state) and keeps the
// game logs posted to POST /log.
package com.zalvovan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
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
                    table = urlTables.get(Http.query(exchange).get("zone"));
                }
                if (table == null) {
                    Http.answer(exchange, 404, "application/json", "{\"errorCode\":404,\"errorMessage\":\"unknown zone\"}");
                } else {
                    Http.answer(exchange, 200, "application/json", "{\"errorCode\":0,\"urls\":" + new JSONObject(table) + "}");
                }
            }
        });
        server.createContext("/signin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    Http.answer(exchange, 200, "application/json", signIn(new JSONObject(Http.body(exchange))).toString());
                } catch (JSONException e) {
                    Http.answer(exchange, 400, "application/json", "{\"errorCode\":400,\"errorMessage\":\"bad request\"}");
                }
            }
        });
        server.createContext("/log", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    JSONObject log = new JSONObject(Http.body(exchange));
                    synchronized (GameServer.this) {
                        logs.add(log);
                    }
                    Http.answer(exchange, 200, "application/json", "{\"errorCode\":0}");
                } catch (JSONException e) {
                    Http.answer(exchange, 400, "application/json", "{\"errorCode\":400,\"errorMessage\":\"bad log\"}");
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
}
