/*
 * Public facade over the SessionImpl singleton. createSession hands over the game's activity.
 * getInstance returns the single shared Session only once that has run. The instance methods pass
 * sign-in, the session's values, and the activity's lifecycle and result callbacks on to
 * SessionImpl. Plug-ins receive those callbacks only if the game forwards them here.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Intent;

import com.zalvovan.core.SessionImpl;

/**
 * The game's session with the publisher: created once for the zone set in Configuration, then
 * signed in.
 */
public class Session {

    public interface SignInListener {
        void onSignIn(Result result);
    }

    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String type);
    }

    public enum ChannelConnectOptionType {
        /**
         * Each option has a fixed int value: CANCEL is 0, KEEP_PLAYER is 1 and USE_CHANNEL_PLAYER
         * is 2.
         */
        CANCEL(0), KEEP_PLAYER(1), USE_CHANNEL_PLAYER(2);

        private final int value;

        ChannelConnectOptionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** A choice offered when a channel account belongs to another player. */
    public static class ChannelConnectOption {
        private final ChannelConnectOptionType type;
        private final String channelID;

        public ChannelConnectOption(ChannelConnectOptionType type, String channelID) {
            this.type = type;
            this.channelID = channelID;
        }

        public ChannelConnectOptionType getType() {
            return type;
        }

        public String getChannelID() {
            return channelID;
        }
    }

    /**
     * Created eagerly. getInstance only controls when it is handed out.
     */
    private static final Session instance = new Session();

    /**
     * Bound to the SessionImpl singleton, so instance calls act on the same state as the static
     * createSession.
     */
    private final SessionImpl impl = SessionImpl.getInstance();

    public static void createSession(Activity activity) {
        SessionImpl.getInstance().createSession(activity);
    }

    /** null until createSession. */
    public static Session getInstance() {
        // Checks SessionImpl's created flag, which is set before the URL table request is
        // answered. A non-null result therefore does not mean the table has loaded.
        return SessionImpl.getInstance().isCreated() ? instance : null;
    }

    public void signIn(SignInListener listener) {
        // Before createSession, SessionImpl answers at once with a failure result, code 0x10001.
        impl.signIn(listener);
    }

    public void setChannelSignInListener(ChannelSignInListener listener) {
        impl.setChannelSignInListener(listener);
    }

    public String getGameToken() {
        // null until a successful signIn has stored a token.
        return impl.getGameToken();
    }

    public String getCountryCode() {
        return impl.getCountryCode();
    }

    public String getPlayerID() {
        return impl.getPlayerID();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        impl.onActivityResult(requestCode, resultCode, data);
    }

    public void onResume() {
        // Also hands a deep link from the activity's current intent to the plug-ins, if that
        // intent has not been handed on before.
        impl.onResume();
    }

    public void onPause() {
        impl.onPause();
    }

    public void onStop() {
        impl.onStop();
    }

    public void onDestroy() {
        impl.onDestroy();
    }
}
