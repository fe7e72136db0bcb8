/*
 * Public push API. Every static call takes the application context from ActivityManager and hands
 * it, with its own arguments, to the PushImpl singleton. PushImpl answers through the listener
 * interfaces declared here. The consent calls also read the player id from SessionImpl, and
 * setAllowPushNotification reads the game token too. These values are read at the moment of the
 * call, so before a sign-in they are null. The nested value classes are immutable: per-world
 * consent values, and a use flag per local-notification id.
 */
package com.zalvovan;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushImpl;

import java.util.List;
import java.util.Map;

/**
 * Push 공개 API. 모든 호출은 애플리케이션 컨텍스트와 함께 PushImpl로 넘어간다.
 */
public class Push {

    /**
     * 푸시 수신 동의 값. NONE은 변경하지 않음을 뜻한다.
     */
    public enum AllowPushNotification {
        NONE, ON, OFF
    }

    /**
     * 월드별 푸시 수신 동의 값
     */
    public static class WorldAllowPushNotification {
        /**
         * The world that the three consent values below belong to.
         */
        private final String worldID;
        /**
         * Consent for notice, game and night-notice pushes. Any of them may be NONE.
         */
        private final AllowPushNotification notice;
        private final AllowPushNotification game;
        private final AllowPushNotification nightNotice;

        public WorldAllowPushNotification(String worldID, AllowPushNotification notice,
                                          AllowPushNotification game, AllowPushNotification nightNotice) {
            this.worldID = worldID;
            this.notice = notice;
            this.game = game;
            this.nightNotice = nightNotice;
        }

        public String getWorldID() {
            return worldID;
        }

        public AllowPushNotification getNotice() {
            return notice;
        }

        public AllowPushNotification getGame() {
            return game;
        }

        public AllowPushNotification getNightNotice() {
            return nightNotice;
        }
    }

    /**
     * local notification ID별 사용 여부
     */
    public static class UsePush {
        /**
         * The local-notification category whose use flag this entry reports or sets.
         */
        private final int notificationID;
        private final boolean isUse;

        public UsePush(int notificationID, boolean isUse) {
            this.notificationID = notificationID;
            this.isUse = isUse;
        }

        public int getNotificationID() {
            return notificationID;
        }

        public boolean isUse() {
            return isUse;
        }
    }

    /**
     * Carries the request's result together with the three consent values stored for the player.
     */
    public interface GetAllowPushNotificationListener {
        void onGet(Result result, AllowPushNotification notice, AllowPushNotification game,
                   AllowPushNotification nightNotice);
    }

    /**
     * Carries only the result of the consent update.
     */
    public interface SetAllowPushNotificationListener {
        void onSet(Result result);
    }

    /**
     * Carries the result and one entry per world.
     */
    public interface GetWorldsAllowPushNotificationListener {
        void onGet(Result result, List<WorldAllowPushNotification> worldAllowPushNotifications);
    }

    public interface SetWorldsAllowPushNotificationListener {
        void onSet(Result result);
    }

    public interface SendPushNotificationListener {
        void onSend(Result result);
    }

    public interface SetUsePushNotificationListener {
        void onSet(Result result);
    }

    /**
     * Carries the result and one use flag per notification category.
     */
    public interface GetUsePushNotificationListListener {
        void onGet(Result result, List<UsePush> usePushList);
    }

    /**
     * Read on every call. It stays null until Session.createSession has set the activity, so
     * earlier calls pass a null context to PushImpl.
     */
    private static Context context() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    /**
     * Local notification 등록. 반환값은 cancelLocalNotification에 넘길 ID, 실패 시 -1
     */
    public static int setLocalNotification(int sec, String message, int notificationId,
                                           String soundFileName, Map<String, Object> extras) {
        // All arguments go to PushImpl unchanged, and its return value comes back as is.
        return PushImpl.getInstance().setLocalNotification(context(), sec, message, notificationId,
                soundFileName, extras);
    }

    public static boolean cancelLocalNotification(int id) {
        // id is the value returned by setLocalNotification. The boolean comes straight from
        // PushImpl.
        return PushImpl.getInstance().cancelLocalNotification(context(), id);
    }

    /**
     * notificationID 분류의 local notification 사용 여부 설정
     */
    public static void setUsePushNotification(boolean isUse, int notificationID,
                                              SetUsePushNotificationListener listener) {
        // The public name omits "Local", but this calls PushImpl's setUseLocalPushNotification.
        PushImpl.getInstance().setUseLocalPushNotification(context(), isUse, notificationID, listener);
    }

    public static void getUsePushNotificationList(GetUsePushNotificationListListener listener) {
        PushImpl.getInstance().getUseLocalPushNotificationList(context(), listener);
    }

    public static void getAllowPushNotification(GetAllowPushNotificationListener listener) {
        // The player id comes from the session at call time.
        PushImpl.getInstance().requestAllowPush(context(), SessionImpl.getInstance().getPlayerID(), listener);
    }

    public static void setAllowPushNotification(AllowPushNotification notice, AllowPushNotification game,
                                                AllowPushNotification nightNotice,
                                                SetAllowPushNotificationListener listener) {
        // Both the player id and the game token come from the session at call time, and both are
        // null before a successful sign-in.
        SessionImpl session = SessionImpl.getInstance();
        PushImpl.getInstance().requestUpdateAllowPush(context(), session.getPlayerID(), notice, game,
                nightNotice, session.getGameToken(), listener);
    }

    public static void getWorldsAllowPushNotification(GetWorldsAllowPushNotificationListener listener) {
        // Unlike the single-player consent calls, no player id is passed here.
        PushImpl.getInstance().requestWorldsAllowPush(context(), listener);
    }

    public static void setWorldsAllowPushNotification(List<WorldAllowPushNotification> worldAllowPushNotifications,
                                                      SetWorldsAllowPushNotificationListener listener) {
        PushImpl.getInstance().requestUpdateWorldsAllowPush(context(), worldAllowPushNotifications, listener);
    }

    /**
     * toPlayerIDList의 플레이어들에게 푸시를 보낸다.
     */
    public static void sendPushNotification(String message, List<String> toPlayerIDList,
                                            Map<String, Object> extras, SendPushNotificationListener listener) {
        // The recipient list and extras are passed on exactly as given.
        PushImpl.getInstance().sendPush(context(), message, toPlayerIDList, extras, listener);
    }
}
