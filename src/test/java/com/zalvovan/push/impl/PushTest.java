/*
 * Robolectric tests of push. Local notifications are scheduled through AlarmManager and shown by
 * LocalPushService; remote registration, consent and sending run against a GameServer and a
 * PushServer started in the same process. setUp clears the shared session singleton, points the
 * dev zone's push URLs at the PushServer, creates a session, and waits until PushImpl has a
 * registration id and no initialize listener. Asynchronous Push calls report through the listener
 * fields, which append to answers; answer(n) waits for the n-th entry. awaitPosts counts
 * game-server logs with I_LogId 1 and I_LogDetailId 1 as device posts, and tearDown stops both
 * servers.
 */
package com.zalvovan.push.impl;

import static com.zalvovan.CoreTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.cynovia.unityplugins.UnityPluginZalvovanS;
import com.zalvovan.Configuration;
import com.zalvovan.Push;
import com.zalvovan.Push.AllowPushNotification;
import com.zalvovan.Push.UsePush;
import com.zalvovan.Push.WorldAllowPushNotification;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.mherosgb.SRNativeActivity;
import com.zalvovan.push.LocalPushService;
import com.zalvovan.server.GameServer;
import com.zalvovan.server.PushServer;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Short aliases so the consent calls below read as ON, OFF and NONE.
     */
    private static final AllowPushNotification ON = AllowPushNotification.ON, OFF = AllowPushNotification.OFF,
            NONE = AllowPushNotification.NONE;
    private GameServer game;
    private PushServer push;
    private Context context;
    /**
     * PushImpl is a singleton shared by all tests, so setUp and tearDown reset the registration id
     * and ignore hours it keeps.
     */
    private final PushImpl impl = PushImpl.getInstance();
    /** Answers the listeners received, in order. */
    private final List<Object[]> answers = new java.util.ArrayList<Object[]>();

    @Before
    public void setUp() throws Exception {
        // Clears the session and removes its game token and world, so each test starts signed out
        // with no world. requestsWithoutTokenOrRegistration depends on this.
        resetSession();
        set(SessionImpl.getInstance(), "gameToken", null);
        set(SessionImpl.getInstance(), "world", null);
        game = startServer();
        push = new PushServer();
        // Both push URLs are stored under zone "dev", and the next line selects that zone.
        game.putUrl("dev", "pushUrl", push.pushUrl());
        game.putUrl("dev", "columbusPushUrl", push.columbusPushUrl());
        Configuration.setZone("dev");
        // The registration id of an earlier test is still in the singleton.
        impl.setRegistrationId(null);
        context = RuntimeEnvironment.getApplication();
        Session.createSession(Robolectric.buildActivity(Activity.class).setup().get());
        // Creating the session starts registration. The tests rely on both the id and the end of
        // the follow-up update, so they wait for both.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Registered, and the update that follows (refused before sign-in) is over.
                return impl.getRegistrationId() != null && impl.getInitializeListener() == null;
            }
        });
    }

    @After
    public void tearDown() {
        // Sets the ignore hours back to 0, 0, because ignoreHoursHoldBackLocalNotifications
        // changes them on the shared singleton.
        impl.setIgnoreTime(0, 0);
        push.stop();
        game.stop();
    }

    /**
     * The count is 1-based. For example, answer(2) waits until two entries exist and returns
     * answers.get(1).
     */
    private Object[] answer(int count) throws Exception {
        final int n = count;
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.size() >= n;
            }
        });
        return answers.get(n - 1);
    }

    private void signIn() throws Exception {
        // A one-element array lets the anonymous listener hand its result back to this method.
        final Result[] signed = new Result[1];
        Session.getInstance().signIn(new Session.SignInListener() {
            @Override
            public void onSignIn(Result result) {
                signed[0] = result;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signed[0] != null;
            }
        });
        // Every later step assumes a signed-in session, so a failed sign-in stops the test here.
        assertTrue(signed[0].isSuccess());
    }

    /** Waits for the n-th successful device post (each is logged to the game server). */
    private void awaitPosts(final int n) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                int posts = 0;
                // Locks the server object while reading its logs list.
                synchronized (game) {
                    for (JSONObject log : game.logs) {
                        // Only logs with both id 1 and detail 1 count as a device post.
                        posts += log.getInt("I_LogId") == 1 && log.getInt("I_LogDetailId") == 1 ? 1 : 0;
                    }
                }
                return posts >= n;
            }
        });
    }

    /** A signed-in device, registered on the push server; its player. */
    private String register() throws Exception {
        signIn();
        awaitPosts(1);
        // Looks up the entry with no world for this registration id; its userKey is the player's
        // key.
        return push.device(impl.getRegistrationId(), null).getString("userKey");
    }

    private static void assertResult(Object result, int code, int detail) {
        assertEquals(code, ((Result) result).getCode());
        // The trailing comma after the number keeps a detail of 4 from matching a string that
        // holds 404.
        assertTrue(result.toString(), result.toString().contains("DetailCode=" + detail + ","));
    }

    /**
     * Set and send listeners store one-element arrays. onGet stores four elements, so
     * Arrays.copyOfRange(got, 1, 4) yields the three settings.
     */
    private final Push.SetAllowPushNotificationListener onSet = new Push.SetAllowPushNotificationListener() {
        @Override
        public void onSet(Result result) {
            answers.add(new Object[]{result});
        }
    };
    private final Push.GetAllowPushNotificationListener onGet = new Push.GetAllowPushNotificationListener() {
        @Override
        public void onGet(Result result, AllowPushNotification notice, AllowPushNotification game,
                          AllowPushNotification nightNotice) {
            answers.add(new Object[]{result, notice, game, nightNotice});
        }
    };
    private final Push.SetWorldsAllowPushNotificationListener onSetWorlds = new Push.SetWorldsAllowPushNotificationListener() {
        @Override
        public void onSet(Result result) {
            answers.add(new Object[]{result});
        }
    };
    private final Push.GetWorldsAllowPushNotificationListener onGetWorlds = new Push.GetWorldsAllowPushNotificationListener() {
        @Override
        public void onGet(Result result, List<WorldAllowPushNotification> worlds) {
            answers.add(new Object[]{result, worlds});
        }
    };
    private final Push.SendPushNotificationListener onSend = new Push.SendPushNotificationListener() {
        @Override
        public void onSend(Result result) {
            answers.add(new Object[]{result});
        }
    };

    // J1 (from the Unity bridge): the alarm starts LocalPushService, which posts the notification; a tap carries the deeplink.
    @Test
    public void localNotificationIsScheduledAndShown() {
        long before = System.currentTimeMillis();
        // The delay of 60 must produce a trigger at least 60000 ms after the start, so the delay
        // is counted in seconds. The id is expected to be 1.
        int id = UnityPluginZalvovanS.setLocalNotification(60, "Your energy is full", 7, true, "event/7");

        assertEquals(1, id);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000);
        // The alarm's request code must equal the returned id.
        assertEquals(id, shadowOf(alarm.operation).getRequestCode());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalPushService.class.getName(), fired.getComponent().getClassName());

        // Runs the service directly with the alarm's saved intent, which stands in for the alarm
        // going off.
        Robolectric.buildService(LocalPushService.class, fired).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The third argument (7) is the id the notification is posted under.
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("Your energy is full", shadowOf(shown).getContentText());
        assertEquals("mherosgb", shadowOf(shown).getContentTitle());
        assertEquals(1, shown.number);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.CATEGORY_LAUNCHER, tap.getCategories().iterator().next());
        assertEquals("event/7", tap.getStringExtra("deeplink"));

        // The tap opens the game's launcher activity, which hands the deeplink to Unity.
        ActivityInfo opened = context.getPackageManager().resolveActivity(tap, 0).activityInfo;
        assertEquals(SRNativeActivity.class.getName(), opened.name);
        // Clears earlier messages, so the check below sees only the message from this tap.
        UnityPlayer.messages.clear();
        Robolectric.buildActivity(SRNativeActivity.class).setup().newIntent(tap);
        assertTrue(UnityPlayer.messages.contains("Plugin Callback Object|OnPushClicked|event/7"));
    }

    // J2, J4: a category switched off schedules nothing and no longer shows its pending alarms;
    // cancel removes the alarm; the use list reads back one entry per category.
    @Test
    public void categorySwitchedOffAndCancel() {
        // Two alarms, for categories 3 and 4.
        int first = Push.setLocalNotification(30, "a", 3, "", null);
        int second = Push.setLocalNotification(30, "b", 4, "", null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());

        Push.cancelLocalNotification(second);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(first, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
        Intent pending = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();

        final List<Object> got = new java.util.ArrayList<Object>();
        Push.SetUsePushNotificationListener set = new Push.SetUsePushNotificationListener() {
            @Override
            public void onSet(Result result) {
                got.add(result);
            }
        };
        // Category 3 is switched on and then off. got.get(1) is read right after, so this listener
        // must be called before setUsePushNotification returns.
        Push.setUsePushNotification(true, 3, set);
        Push.setUsePushNotification(false, 3, set);
        assertTrue(((Result) got.get(1)).isSuccess());
        // With category 3 off, scheduling returns -1. Category 5 then gets second + 1, so the
        // refused call did not use up an id.
        assertEquals(-1, Push.setLocalNotification(30, "c", 3, "", null));
        assertEquals(second + 1, Push.setLocalNotification(30, "d", 5, "", null));

        // The alarm for category 3 was pending before the switch-off. Firing it now must show
        // nothing.
        Robolectric.buildService(LocalPushService.class, pending).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());

        Push.getUsePushNotificationList(new Push.GetUsePushNotificationListListener() {
            @Override
            public void onGet(Result result, List<UsePush> list) {
                got.add(list);
            }
        });
        // Category 3 was set twice but appears once in the list, with isUse false from the last
        // call.
        List<?> list = (List<?>) got.get(2);
        assertEquals(1, list.size());
        assertEquals(3, ((UsePush) list.get(0)).getNotificationID());
        assertFalse(((UsePush) list.get(0)).isUse());
    }

    // A local notification due inside the ignore hours (here wrapping past midnight at 22 and 23)
    // is not shown; one outside them is.
    @Test
    public void ignoreHoursHoldBackLocalNotifications() {
        // The first window runs from the current hour to hour + 2, so it contains now. At hour 22
        // it is 22 to 0, wrapping through % 24.
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        Push.setLocalNotification(30, "a", 3, "", null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Intent due = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        impl.setIgnoreTime(hour, (hour + 2) % 24);
        Robolectric.buildService(LocalPushService.class, due).create().startCommand(0, 1);
        assertEquals(0, shadowOf(manager).size());

        // The second window runs from hour + 2 to hour + 4, so now is outside it. At hour 22 it is
        // 0 to 2, and the same intent is now shown.
        impl.setIgnoreTime((hour + 2) % 24, (hour + 4) % 24);
        Robolectric.buildService(LocalPushService.class, due).create().startCommand(0, 1);
        assertEquals(1, shadowOf(manager).size());
    }

    // Local ids rise by one; the reserved request code 20140626 is never handed out; a negative
    // delay schedules nothing.
    @Test
    public void localIdRules() {
        // The saved id is 20140625. The next id would be 20140626, which is skipped, so 20140627
        // is expected.
        new PushDataManager(context).saveCurrentLocalNotificationID(20140625);
        assertEquals(20140627, Push.setLocalNotification(10, "a", 1, "", null));
        // The negative delay returns -1 and schedules nothing, so only one alarm exists.
        assertEquals(-1, Push.setLocalNotification(-10, "b", 1, "", null));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    // J5: session creation registers with GCM; sign-in posts the device (U) for the player and,
    // once the session has a world, for that world; onUpdatedSession(2) deletes it (D).
    @Test
    public void deviceIsRegisteredOnSignInAndDeletedOnUpdate2() throws Exception {
        String player = register();
        String regId = impl.getRegistrationId();
        JSONObject device = push.device(regId, null);
        assertEquals("U", device.getString("operateType"));
        // The flag value for a device with no world. It is compared later against
        // generateAllowCode results.
        assertEquals(1000111, device.getInt("pushAllowFlag"));
        assertEquals(GAME_CODE, device.getString("serviceCode"));

        // Gives the player a world on the game server, keyed by device key, so the next sign-in
        // sets the session's world to w1 and posts a second device entry.
        game.players.get(SessionImpl.getInstance().getDeviceKey()).put("world", "w1");
        signIn();
        awaitPosts(2);
        assertEquals(player, push.device(regId, "w1").getString("userKey"));
        // For the registered world w1 with NONE settings the code is 1000110. After w1 is deleted,
        // the assertion at the end expects 1000111.
        assertEquals(1000110, impl.generateAllowCode("w1", NONE, NONE, NONE));

        // After onInitializedSession a delete goes without a world: it removes the world-less
        // entry and leaves w1 and its flag.
        impl.onInitializedSession();
        // setIsForceUpdate(true) is in effect only for this one onUpdatedSession(2) call and is
        // switched back at once.
        impl.setIsForceUpdate(true);
        impl.onUpdatedSession(2);
        impl.setIsForceUpdate(false);
        // The third post is the delete, which removes only the entry with no world.
        awaitPosts(3);
        assertNull(push.device(regId, null));
        assertEquals(1000110, impl.generateAllowCode("w1", NONE, NONE, NONE));

        // Signing in again restores the world w1 to the session, so this delete targets the w1
        // entry.
        signIn();
        impl.onUpdatedSession(2);
        awaitPosts(4);
        assertNull(push.device(regId, "w1"));
        // The deleted world counts as unregistered again.
        assertEquals(1000111, impl.generateAllowCode("w1", NONE, NONE, NONE));
    }

    // J6, J7: consent set on the server is read back; NONE leaves a channel as it was.
    @Test
    public void allowPushSetAndGet() throws Exception {
        register();
        // Asks for OFF, NONE, ON. The read-back is OFF, ON, ON, so the NONE channel kept its
        // earlier ON.
        Push.setAllowPushNotification(OFF, NONE, ON, onSet);
        assertTrue(((Result) answer(1)[0]).isSuccess());
        Push.getAllowPushNotification(onGet);
        Object[] got = answer(2);
        assertTrue(((Result) got[0]).isSuccess());
        assertArrayEquals(new Object[]{OFF, ON, ON}, Arrays.copyOfRange(got, 1, 4));
        // The code reflects the settings just saved.
        assertEquals(1000011, impl.generateAllowCode(NONE, NONE, NONE));

        // Sending NONE for all three channels is answered with code 65538 and detail -110101, as
        // the third answer.
        Push.setAllowPushNotification(NONE, NONE, NONE, onSet);
        assertResult(answer(3)[0], 65538, -110101);
    }

    // J8, J9: world consent set through the columbus server is read back per world.
    @Test
    public void worldsAllowPushSetAndGet() throws Exception {
        register();
        // One world entry, w3, set to ON, OFF, ON. The read-back must return the same three values
        // for w3.
        Push.setWorldsAllowPushNotification(Collections.singletonList(
                new WorldAllowPushNotification("w3", ON, OFF, ON)), onSetWorlds);
        assertTrue(((Result) answer(1)[0]).isSuccess());
        Push.getWorldsAllowPushNotification(onGetWorlds);
        Object[] got = answer(2);
        assertTrue(((Result) got[0]).isSuccess());
        WorldAllowPushNotification w3 = (WorldAllowPushNotification) ((List<?>) got[1]).get(0);
        assertEquals("w3", w3.getWorldID());
        assertArrayEquals(new Object[]{ON, OFF, ON}, new Object[]{w3.getNotice(), w3.getGame(), w3.getNightNotice()});
    }

    // J10: a push from the player reaches the recipient's inbox on the server; the server's error
    // for a recipient without a device comes back as the detail code.
    @Test
    public void sendPushReachesRecipients() throws Exception {
        String player = register();
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("gift", "gem");
        // The extras appear in the payload next to "alert", as the "gift" key below shows.
        Push.sendPushNotification("hello", Collections.singletonList(player), extras, onSend);
        assertTrue(((Result) answer(1)[0]).isSuccess());
        JSONObject payload = push.inbox(player).get(0);
        assertEquals("hello", payload.getString("alert"));
        assertEquals("gem", payload.getString("gift"));

        // No device exists for this recipient. The server's 404 comes back as the detail code.
        Push.sendPushNotification("hello", Collections.singletonList("P99999999"), null, onSend);
        assertResult(answer(2)[0], 65538, 404);
    }

    // Missing game token (not signed in), registration id, or an unregistered device: the
    // requests answer with the codes PushImpl sets, without a server round trip where it checks.
    @Test
    public void requestsWithoutTokenOrRegistration() throws Exception {
        // This test never signs in, so no game token exists.
        Push.sendPushNotification("hello", Collections.singletonList("P1"), null, onSend);
        assertResult(answer(1)[0], 196609, -109001);
        Push.setAllowPushNotification(ON, ON, ON, onSet);
        assertResult(answer(2)[0], 196609, -110103);
        // This request reaches the server and gets 404. The world list is then null.
        Push.getWorldsAllowPushNotification(onGetWorlds);
        Object[] got = answer(3);
        assertResult(got[0], 65538, 404);
        assertNull(got[1]);

        // With no registration id, setting worlds fails with -112100. Getting consent fails with
        // -111100 and reports all three channels as OFF.
        impl.setRegistrationId(null);
        Push.setWorldsAllowPushNotification(Collections.singletonList(
                new WorldAllowPushNotification("w1", ON, ON, ON)), onSetWorlds);
        assertResult(answer(4)[0], 65538, -112100);
        Push.getAllowPushNotification(onGet);
        got = answer(5);
        assertResult(got[0], 196610, -111100);
        assertArrayEquals(new Object[]{OFF, OFF, OFF}, Arrays.copyOfRange(got, 1, 4));
    }
}
