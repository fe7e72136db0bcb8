package com.zalvovan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.cynovia.unityplugins.UnityPluginZalvovanS;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.server.GameServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared by the SDK and Unity-bridge tests: settings, the game server, waiting for answers. */
public class CoreTestSupport {
    public static final String GAME_CODE = "mherosgb";

    /** A game server whose "dev" zone has a log URL, set as the app's game server and game code. */
    public static GameServer startServer() throws Exception {
        GameServer server = new GameServer(GAME_CODE, "KR", "asia");
        server.putUrl("dev", "gameLogUrl", server.getUrl() + "/log");
        setMeta(ConfigurationImpl.KEY_GAME_CODE, GAME_CODE);
        setMeta(SessionImpl.KEY_SERVER_URL, server.getUrl());
        return server;
    }

    /** Waits for the first log with this id to reach the server. */
    public static JSONObject awaitLog(final GameServer server, final int logId) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server) {
                    for (JSONObject log : server.logs) {
                        if (log.optInt("I_LogId") == logId) found[0] = log;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    public static void setMeta(String key, String value) {
        Context c = RuntimeEnvironment.getApplication();
        if (c.getApplicationInfo().metaData == null) c.getApplicationInfo().metaData = new Bundle();
        c.getApplicationInfo().metaData.putString(key, value);
    }

    /** Runs the main looper until the condition holds (background HTTP answers arrive there). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.call()) throw new AssertionError("timed out");
    }

    /** Static state outlives a Robolectric test: forget the session, the player and the bridge's login. */
    public static void resetSession() throws Exception {
        set(UnityPluginZalvovanS.class, "session", null);
        set(UnityPluginZalvovanS.class, "uid", null);
        set(UnityPluginZalvovanS.class, "signInFinished", false);
        set(SessionImpl.getInstance(), "created", false);
        set(SessionImpl.getInstance(), "playerID", null);
        SessionImpl.getInstance().getUrls().clear();
        ConfigurationImpl.getInstance().setZone(null);
    }

    public static void set(Object target, String field, Object value) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    /** The body a GET of url answers, as the server sends it. */
    public static String read(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return body;
    }
}
