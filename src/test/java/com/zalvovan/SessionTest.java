/*
 * Robolectric tests of the public Session, Configuration, Log and CookieHelper calls against a
 * local GameServer, which CoreTestSupport starts and registers in the app metadata. Before each
 * test the static session and bridge state are cleared, push URLs are added to the "dev" zone and
 * to a "live" zone, and a plain Activity is built as the session's context. createSession sets the
 * zone and runs the main looper until the zone's gameLogUrl has arrived. Sign-in answers go to a
 * listener that stores them in signedIn, and the answered condition polls that slot.
 */
package com.zalvovan;

import static com.zalvovan.CoreTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.server.GameServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private GameServer server;
    private Activity activity;
    /**
     * One-element slot written by the listener; tests reset it to null before each new sign-in so
     * that await waits for the fresh answer.
     */
    private final Result[] signedIn = new Result[1];
    private final Session.SignInListener listener = new Session.SignInListener() {
        @Override
        public void onSignIn(Result result) {
            signedIn[0] = result;
        }
    };
    private final Callable<Boolean> answered = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return signedIn[0] != null;
        }
    };

    @Before
    public void setUp() throws Exception {
        resetSession();
        server = startServer();
        server.putUrl("dev", "pushUrl", server.getUrl() + "/push");
        server.putUrl("dev", "customizedPush", server.getUrl() + "/custom");
        // The live zone gets a push URL unlike dev's, so reading pushUrl shows which zone's table
        // was loaded.
        server.putUrl("live", "pushUrl", "http://127.0.0.1:1/live-push");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void createSession(String zone) throws Exception {
        Configuration.setZone(zone);
        Session.createSession(activity);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // gameLogUrl comes with the zone's URL table (startServer adds it to dev), so its
                // presence means the table has loaded.
                return SessionImpl.getInstance().getUrl("gameLogUrl") != null;
            }
        });
    }

    @Test
    public void createSessionLoadsTheZonesUrlTable() throws Exception {
        // After the reset in setUp, no session exists until createSession.
        assertNull(Session.getInstance());
        createSession("dev");
        assertNotNull(Session.getInstance());
        assertEquals(server.getUrl() + "/push", SessionImpl.getInstance().getUrl("pushUrl"));
        // the plug-ins got onCreatedSession: the common web view logs its new version
        assertEquals("CommonWebView", awaitLog(server, 6).getJSONObject("I_LogDes").getString("kitName"));
    }

    @Test
    public void signInKeepsWhatTheServerIssued() throws Exception {
        Configuration.setLanguage(Configuration.Language.KOREAN);
        createSession("dev");
        Session.getInstance().signIn(listener);
        await(answered);
        assertTrue(signedIn[0].isSuccess());
        // The server keys its players by the device key the session sent, so this finds the record
        // the sign-in created.
        JSONObject player = server.players.get(SessionImpl.getInstance().getDeviceKey());
        assertEquals(player.getString("playerID"), Session.getInstance().getPlayerID());
        assertEquals(player.getString("gameToken"), Session.getInstance().getGameToken());
        assertEquals("KR", Session.getInstance().getCountryCode());
        // The language set before sign-in is sent along and stored on the player as "KOREAN".
        assertEquals("KOREAN", player.getString("language"));
        // the plug-ins got onSignedSession: push keeps the session's customizedPush URL
        assertEquals(server.getUrl() + "/custom", activity.getSharedPreferences("NM_PUSH_CUSTOM", 0).getString("customizedPush", null));

        signedIn[0] = null;
        // Changing the server's country before the second sign-in shows three things:
        // getCountryCode follows the latest answer, the joined country stays the first one, and
        // the player id is kept.
        server.country = "JP";
        Session.getInstance().signIn(listener);
        await(answered);
        assertEquals(player.getString("playerID"), Session.getInstance().getPlayerID());
        assertEquals("JP", Session.getInstance().getCountryCode());
        assertEquals("KR", SessionImpl.getInstance().getJoinedCountryCode());
    }

    @Test
    public void signInFailures() throws Exception {
        // Signing in through SessionImpl before any session exists answers 0x10001 at once, so no
        // await is needed.
        SessionImpl.getInstance().signIn(listener);
        assertEquals(0x10001, signedIn[0].getCode());

        createSession("dev");
        // Switching the metadata to a game code the server was not started with makes the next
        // sign-in answer 0x10002.
        setMeta("com.zalvovan.gameCode", "another");
        signedIn[0] = null;
        Session.getInstance().signIn(listener);
        await(answered);
        assertEquals(0x10002, signedIn[0].getCode());

        // A server on a free port that answers every path with the 6-byte body "<html>", so
        // sign-in gets a reply that is not JSON; the expected code is 0x30005.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, 6);
                exchange.getResponseBody().write("<html>".getBytes());
                exchange.close();
            }
        });
        html.start();
        setMeta(SessionImpl.KEY_SERVER_URL, "http://127.0.0.1:" + html.getAddress().getPort());
        signedIn[0] = null;
        Session.getInstance().signIn(listener);
        await(answered);
        html.stop(0);
        assertEquals(0x30005, signedIn[0].getCode());

        // With the game server stopped, the request cannot connect; the expected code is 0x10002,
        // with no player id kept.
        server.stop();
        setMeta(SessionImpl.KEY_SERVER_URL, server.getUrl());
        signedIn[0] = null;
        Session.getInstance().signIn(listener);
        await(answered);
        assertEquals(0x10002, signedIn[0].getCode());
        assertNull(Session.getInstance().getPlayerID());
    }

    @Test
    public void setUseLogSwitchesTheSdkLog() {
        Configuration.setUseLog(true);
        Log.d("CoreLog", "on");
        Configuration.setUseLog(false);
        Log.d("CoreLog", "off");
        // Only the message logged while setUseLog(true) is in effect is recorded under CoreLog.
        assertEquals(1, ShadowLog.getLogsForTag("CoreLog").size());
        assertEquals("on", ShadowLog.getLogsForTag("CoreLog").get(0).msg);
    }

    @Test
    public void sendGameLogReachesTheLogServer() throws Exception {
        createSession("dev");
        Map<String, Object> detail = new HashMap<String, Object>();
        detail.put("stage", 3);
        // A nested map is expected to arrive as a nested JSON object inside I_LogDes.
        detail.put("hero", Collections.singletonMap("name", "ann"));
        Log.sendGameLog(100, 2, "pc-1", detail);
        JSONObject log = awaitLog(server, 100);
        assertEquals(2, log.getInt("I_LogDetailId"));
        assertEquals("pc-1", log.getString("I_PCSeq"));
        assertEquals(GAME_CODE, log.getString("I_GameCode"));
        assertEquals("ann", log.getJSONObject("I_LogDes").getJSONObject("hero").getString("name"));
        assertEquals(3, log.getJSONObject("I_LogDes").getInt("stage"));
    }

    @Test
    public void cookiesAreSetForTheDomainAndTheSessionsHosts() throws Exception {
        // A plain domain gets its cookie directly; afterwards setZalvovanCookies must put the
        // session's common cookies, including NMGameCode, on the session host 127.0.0.1.
        CookieHelper.setCookies(activity, "game-portal.example", Collections.singletonMap("NMDeviceKey", "dk1"));
        assertTrue(CookieManager.getInstance().getCookie("game-portal.example").contains("NMDeviceKey=dk1"));
        createSession("dev");
        CookieHelper.setZalvovanCookies(activity, SessionImpl.getInstance().getCommonCookies());
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1/").contains("NMGameCode=" + GAME_CODE));
    }
}
