/*
 * Bridges Unity script calls to the com.zalvovan Session SDK and the MiCommplatform login,
 * reporting outcomes by UnitySendMessage to the "Plugin Callback Object" game object. setZone must
 * run first: it creates the shared Session once and installs the channel sign-in listener. signIn
 * then signs into that session, clears signInFinished and starts a Mi login through
 * connectToChannel(7). The Mi login result fills the static uid and sessionId and sets
 * signInFinished, which later connectToChannel calls read so they can answer without logging in
 * again. Many calls post their SDK work to Common's handler, and lifecycle calls reach the session
 * once it exists.
 */
package com.cynovia.unityplugins;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalvovan.Configuration;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.mff.mi.MiSharedPreferencesManager;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.Coupon;
import com.zalvovan.uiview.CustomerSupport;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.v2.Promotion;
import com.zalvovan.uiview.v2.PromotionViewConfiguration;
import com.zalvovan.util.CookieHelper;
import com.cynovia.common.Common;
import com.cynovia.common.Log;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPluginZalvovanS {

    /**
     * This is the only channel code that connectToChannel and getChannelId act on; any other code
     * gets a failure callback or an empty string.
     */
    private static final int CHANNEL_CODE_XIAOMI = 7;


    static {
        // Runs on class load: registers this class with Common as an activity handler, then probes
        // for MiCommplatform by name. A missing class only logs a message.
        Log.Print("Created ZalvovanS plugin.");
        Common.addActivityHandler(UnityPluginZalvovanS.class);

        try {
            Class<?> cls = Class.forName("com.xiaomi.gamecenter.sdk.MiCommplatform");
            if (cls != null) {
                Log.Print("Created MiCommplatform plugin.");
            }
        } catch (Exception e) {
            Log.Print("Fail to Create MiCommplatform plugin. com.xiaomi.gamecenter.sdk.MiCommplatform doesn't exist.");
        }
    }

    /**
     * Created once by setZone and reused after that. It is null until then, and signIn and the
     * lifecycle forwarders check for that.
     */
    private static Session session = null;
    /**
     * Default list that the one-argument getChannelConnectOption searches.
     */
    private static List<Session.ChannelConnectOption> channelConnectOptionList_ = new ArrayList<Session.ChannelConnectOption>();
    /**
     * Filled from the Mi account on each successful login; getSessionId returns it.
     */
    private static String sessionId = null;
    /**
     * Filled from the Mi account on each successful login; getChannelId returns it for channel 7,
     * and it is null before the first success.
     */
    private static String uid = null;
    /**
     * Set true by the first successful Mi login after a reset and cleared by resetSession. It
     * decides whether login results are reported as sign-in or as channel connection, and whether
     * connectToChannel starts a new login.
     */
    private static boolean signInFinished = false;

    public static void create(){

    }

    // ====================================================
    // for lobby view
    private static UIView.UIViewListener viewListener = new UIView.UIViewListener() {
        // Every show method below and showWebView use this one listener, so rewards and open, fail
        // and close events from each view arrive at the same Unity callbacks.
        @Override
        public void onRewarded() {
            Log.Print("showUIView onRewarded");
            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnRewarded", "");
        }
        @Override
        public void onOpened() {
            Log.Print("showUIView onOpened");
            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnViewOpened", "2");
        }
        // OnViewOpened carries a status string: "2" when opened, "0" on failure and "1" on close,
        // so the Unity side tells the three apart by that single argument.
        @Override
        public void onFailed() {
            Log.Print("showUIView onFailed");
            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnViewOpened", "0");
        }
        @Override
        public void onClosed() {
            Log.Print("showUIView onClosed");
            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnViewOpened", "1");
        }
    };

    /**
     * Applies a fixed promotion view configuration: the progress bar is on, and the title bar,
     * controller bar, rotation and not-show-today option are off. signIn calls this after each
     * successful session sign-in, before the Mi login starts.
     */
    public static void InitializePromotionView() {
        boolean useTitleBar = false;
        boolean useController = false;
        boolean useProgressBar = true;
        boolean useNotShowToday = false;
        boolean useRotation = false;

        PromotionViewConfiguration configuration =
                new PromotionViewConfiguration.Builder().
                        setUseTitleBar(useTitleBar).
                        setUseControllerBar(useController).
                        setUseRotation(useRotation).
                        setUseProgressBar(useProgressBar).
                        setUseNotShowToday(useNotShowToday).
                        build();

        Promotion.setViewConfiguration(configuration);
    }



    // ====================================================
    // 네트웍 연결, 로그인

    public static void setLanguage(final String code) {
        // The mapping runs on Common's handler. Codes are matched exactly and case-sensitively, so
        // "zh_cn" gives SIMPLIFIED_CHINESE while "zh-CN" or "EN" matches no case and sets NONE. A
        // null code throws inside the switch on the handler thread.
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Configuration.Language lang = Configuration.Language.NONE;
                switch (code) {
                    case "en":
                        lang = Configuration.Language.ENGLISH;
                        break;
                    case "ar":
                        lang = Configuration.Language.ARABIC;
                        break;
                    case "zh":
                        lang = Configuration.Language.TRADITIONAL_CHINESE;
                        break;
                    case "zh_cn":
                        lang = Configuration.Language.SIMPLIFIED_CHINESE;
                        break;
                    case "fr":
                        lang = Configuration.Language.FRENCH;
                        break;
                    case "de":
                        lang = Configuration.Language.GERMAN;
                        break;
                    case "in":
                        lang = Configuration.Language.INDONESIAN;
                        break;
                    case "it":
                        lang = Configuration.Language.ITALIAN;
                        break;
                    case "ja":
                        lang = Configuration.Language.JAPANESE;
                        break;
                    case "ko":
                        lang = Configuration.Language.KOREAN;
                        break;
                    case "pt":
                        lang = Configuration.Language.PORTUGUESE;
                        break;
                    case "ru":
                        lang = Configuration.Language.RUSSIAN;
                        break;
                    case "es":
                        lang = Configuration.Language.SPANISH;
                        break;
                    case "th":
                        lang = Configuration.Language.THAI;
                        break;
                    case "tr":
                        lang = Configuration.Language.TURKISH;
                        break;
                }
                Configuration.setLanguage(lang);
            }
        });
    }

    /**
     * Creates the session only on a run that finds it null; later calls change neither the zone
     * nor SDK logging. SDK logging is on only for zone "dev". A null zone makes zone.equals throw,
     * and the catch only logs the trace, so session stays null.
     */
    public static void setZone(final String zone) {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    try {
                        Configuration.setZone(zone);
                        Configuration.setUseLog(zone.equals("dev"));
                        Session.createSession(UnityPlayer.currentActivity);
                        session = Session.getInstance();

                        // Forwards channel sign-in results as OnChannelSignIn or
                        // OnChannelSignInFailed with empty payloads; the type argument is not
                        // passed on.
                        session.setChannelSignInListener(new Session.ChannelSignInListener() {
                            @Override
                            public void onChannelSignIn(Result result, String type) {
                                if (result.isSuccess()) {
                                    UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnChannelSignIn", "");
                                } else {
                                    UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnChannelSignInFailed", "");
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.PrintStackTrace(e);
                    }
                }
            }
        });
    }

    /**
     * Needs setZone to have created the session first; otherwise OnSignInFailed is sent with
     * 0x10001 (decimal string "65537"), the same code used when session.signIn throws. A
     * successful session sign-in does not send OnSignIn here; that comes from the Mi login started
     * below.
     */
    public static void signIn() {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                final Session session = getSession();
                if (session == null) {
                    UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnSignInFailed", Integer.toString(0x10001));
                    return;
                }
                Session.SignInListener signInListener = new Session.SignInListener() {
                    @Override
                    public void onSignIn(Result result) {
                        if (result.isSuccess()) {
                            InitializePromotionView();
                            // Clearing the flag before the login makes its success count as a
                            // fresh sign-in rather than a reconnect. That success is then reported
                            // as OnSignIn with the uid, followed by OnChannelSignIn.
                            resetSession();
                            connectToChannel(CHANNEL_CODE_XIAOMI);
                        } else {
                            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnSignInFailed", Integer.toString(result.getCode()));
                        }
                    }
                };
                try {
                    session.signIn(signInListener);
                } catch (Exception e) {
                    Log.PrintStackTrace(e);
                    UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnSignInFailed", Integer.toString(0x10001));
                }
            }
        });
    }

    // ====================================================
    // 네트마블 에스

    public static void connectToChannel(int channelCode) {
        // Built up front as the payload for the two failures that need no login: a channel code
        // other than 7, and a finished sign-in with no uid.
        JSONObject failedObj = new JSONObject();
        try { failedObj.put("result", 0x10001); } catch (JSONException e) {}

        if (channelCode == CHANNEL_CODE_XIAOMI) {
            // Once signInFinished is true, the cached uid answers at once and no new login starts.
            // Before that, each call starts a Mi login on the handler.
            if (signInFinished) {
                if(uid != null) {
                    UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnConnectToChannel", "");
                } else {
                    UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnConnectToChannelFailed", failedObj.toString());
                }
            } else {
                Common.getHandler().post(new Runnable() {
                    public void run() {
                        Log.Print("[UnityPluginZalvovanSXiaomi.connectToChannel()] miLogin()");

                        // The login uses the current Unity activity. Its callback is the only
                        // place where uid and sessionId are assigned and where signInFinished
                        // becomes true.
                        MiCommplatform.getInstance().miLogin(UnityPlayer.currentActivity, new OnLoginProcessListener() {
                            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                                Log.Print("[OnLoginProcessListener.finishLoginProcess()] code : " + code + ", accountInfo : " + accountInfo);
                                // Code 0 means success; any other code is converted: -12 to
                                // 0x20001, -102 to 0x30001, -18006 to 0x30006, and anything else
                                // to 0x10001. For example, code -102 before sign-in has finished
                                // sends OnSignInFailed with "196609"; after it has finished, the
                                // same code sends OnConnectToChannelFailed with {"result":196609}.
                                switch (code) {
                                    default:
                                        // 미가 하위에 쓰인 오류값을 넷마블로 변환
                                        int errorCode = 0x10001;
                                        switch(code) {
                                            case -12:
                                                errorCode = 0x20001;
                                                break;
                                            case -102:
                                                errorCode = 0x30001;
                                                break;
                                            case -18006:
                                                errorCode = 0x30006;
                                                break;
                                        }

                                        final JSONObject result = new JSONObject();
                                        try { result.put("result", errorCode); } catch (JSONException e) {};

                                        // The flag picks the message: a failure during the sign-in
                                        // begun by signIn is reported as a sign-in failure, and a
                                        // failure after it as a connection failure.
                                        if(!signInFinished) {
                                            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnSignInFailed", String.valueOf(errorCode));
                                        } else {
                                            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnConnectToChannelFailed", result.toString());
                                        }
                                        break;
                                    case 0:
                                        // Cached here for getChannelId and getSessionId; each
                                        // successful login overwrites both values.
                                        uid = accountInfo.getUid();

                                        sessionId = accountInfo.getSessionId();

                                        // The first success after a reset marks sign-in finished,
                                        // then sends OnSignIn with the uid followed by
                                        // OnChannelSignIn. A success while the flag is already set
                                        // sends only OnConnectToChannel.
                                        if(!signInFinished) {
                                            signInFinished = true;
                                            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnSignIn", uid);
                                            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnChannelSignIn", "");
                                        } else {
                                            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnConnectToChannel", "");
                                        }
                                        break;
                                }
                            }
                        });
                    }
                });
            }
        } else {
            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnConnectToChannelFailed", failedObj.toString());
        }
    }

    /**
     * Only clears signInFinished. uid and sessionId keep their old values until the next
     * successful login replaces them, so getChannelId still returns the earlier uid in the
     * meantime.
     */
    public static void resetSession() {
        Log.Print("[UnityPluginZalvovanSXiaomi.resetSession()]");
        signInFinished = false;
    }

    /**
     * Sends OnDisconnectFromChannelFailed with an empty payload for any channel code.
     */
    public static void disconnectFromChannel(int channelCode) {
        if (channelCode == CHANNEL_CODE_XIAOMI) {
            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnDisconnectFromChannelFailed", "");
        } else {
            UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnDisconnectFromChannelFailed", "");
        }
    }

    /**
     * Searches the class's own option list, channelConnectOptionList_.
     */
    private static Session.ChannelConnectOption getChannelConnectOption(int typeCode) {
        return getChannelConnectOption(typeCode, channelConnectOptionList_);
    }

    /**
     * Returns true when an option with this type code exists. A miss logs both the error from the
     * lookup and this warning.
     */
    private static boolean checkChannelConnectOption(int typeCode){
        Session.ChannelConnectOption option = getChannelConnectOption(typeCode);
        if (option == null) {
            Log.PrintWarning("checkChannelConnectOption : typeCode(" + typeCode + ") is missing.");
            return false;
        }

        return true;
    }

    /**
     * Logs the result line, then each option's channel id and type, one line per option. A null
     * list logs only the result line.
     */
    private static void printChannelConnectOption(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
        Log.Print("ChannelConnectOptions : " + result);
        if (channelConnectOptionList == null) {
            return;
        }

        for (int i = 0; i < channelConnectOptionList.size(); i++) {
            Session.ChannelConnectOption option = channelConnectOptionList.get(i);
            Log.Print(" > " + option.getChannelID() + ", " + option.getType());
        }
    }

    /**
     * Linear search that returns the first option whose type value equals typeCode, so with
     * duplicates the earliest entry wins. A null list or no match returns null and logs an error.
     */
    private static Session.ChannelConnectOption getChannelConnectOption(int typeCode, List<Session.ChannelConnectOption> channelConnectOptionList) {
        Session.ChannelConnectOption ret = null;
        if (channelConnectOptionList == null) {
            // if list is null, just return null
        } else {
            for (int i = 0; i < channelConnectOptionList.size(); i++) {
                Session.ChannelConnectOption option = channelConnectOptionList.get(i);
                if (typeCode == option.getType().getValue()) {
                    ret = option;
                    break;
                }
            }
        }

        // not matched typeCode
        if (ret == null) {
            Log.PrintError("getChannelConnectOption returns null : " + typeCode);
        }

        return ret;
    }

    /**
     * Answers any type code with OnSelectChannelConnectOptionFailed and an empty payload.
     */
    public static void selectChannelConnectOption(int typeCode) {
        UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnSelectChannelConnectOptionFailed", "");
    }

    public static void requestChannelProfile(int channelCode) {
    }

    private static void requestQQProfile() {
    }

    private static void requestWeChatProfile() {
    }

    private static void requestFacebookProfile() {
    }

    public static void inviteFacebookFriends(String title, String message) {
    }

    public static void inviteQQFriends(String title, String summary, String targeturl, String imageurl) {
    }

    public static void inviteWeChatFriends(String title, String description, byte[] image, int dataLen) {
    }

    public static void sendMessageToQQ(String fopenid, String title, String summary, String targeturl, String imageurl) {
    }

    /**
     * Returns the cached uid for channel 7, which is null until a Mi login succeeds; any other
     * code returns an empty string.
     */
    public static String getChannelId(int channelCode) {
        String result = "";
        if (channelCode == CHANNEL_CODE_XIAOMI) {
            if (channelCode == CHANNEL_CODE_XIAOMI) {
                result = uid;
            }
        }
        return result;
    }

    /**
     * Reads the token from the session field that setZone fills.
     */
    public static String getGameToken() {
        return session.getGameToken();
    }

    public static String getPayToken() {
        return "";
    }

    public static String getPf() {
        return "";
    }

    public static String getPfKey() {
        return "";
    }

    public static void getAllowPushNotification() {
    }
    /**
     * Answers OnGetUsePushNotification with "0" without reading the stored push preference.
     */
    public static void getUsePushNotification() {

        UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnGetUsePushNotification", "0");
    }


    /**
     * Stores the new flag, then registers or unregisters Mi push only when the flag differs from
     * the stored value, so repeating the same setting makes no push client call. The callback
     * echoes the requested value as "1" or "0" in either case.
     */
    public static void setUsePushNotification(final boolean use) {
        Log.Print("[UnityPluginZalvovanSXiaomi.setUsePushNotification()]");
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                MiSharedPreferencesManager spm = MiSharedPreferencesManager.getInstance
                        (UnityPlayer.currentActivity);

                boolean beforePush = spm.getPushUsable();

                spm.setPushUsable(use);

                if (beforePush != use) {
                    if(use) {
                        MiPushClient.registerPush(UnityPlayer.currentActivity, "YOUR_MI_APP_ID",
                                "YOUR_MI_APP_KEY");
                    } else {
                        MiPushClient.unregisterPush(UnityPlayer.currentActivity);
                    }
                }

                UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnGetUsePushNotification", use?"1":"0");
            }
        });

    }

    public static void setAllowPushNotification(boolean notice, boolean game, boolean nightNotice) {
    }

    /**
     * Reads the push registration id kept in the Mi shared preferences for the current activity.
     */
    public static String GetPushRegistrationId() {
        return MiSharedPreferencesManager.getInstance(UnityPlayer.currentActivity).getPushRegid();
    }

    public static void registerDeviceCookie() {
        // Builds a single cookie, NMDeviceKey, holding the Android ID, and sets it under both the
        // bare host and its leading-dot domain form.
        Map<String, String> cookies = new HashMap<String, String>();
        String androidID = Common.getAndroidID();
        
		cookies.put("NMDeviceKey", androidID); // NMDeviceKey로 이름이 정의 되어있음.
		// 네트마블S
		CookieHelper.setCookies(UnityPlayer.currentActivity, "game-portal.example", cookies);
		CookieHelper.setCookies(UnityPlayer.currentActivity, ".game-portal.example", cookies);
    }

    // ====================================================
    // virtual ad
    public static void enableVirtualAD(boolean on) {
    }
    public static void dismissVirtualAD() {
    }

    // ====================================================
    // activity lifecycle handling
    public static void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Lifecycle and activity-result calls are forwarded only after setZone has created the
        // session; before that they do nothing.
        if (session != null) {
            session.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onStart() {
    }

    public static void onResume() {
        if (session != null) {
            session.onResume();
        }
    }

    public static void onPause() {
        if (session != null) {
            session.onPause();
        }
    }

    public static void onStop() {
        if (session != null) {
            session.onStop();
        }
    }

    public static void onDestroy() {
        if (session != null) {
            session.onDestroy();
        }
    }

    public static void onNewIntent(android.content.Intent intent) {
    }

    public static void onRestart() {
    }

    /**
     * Each fixed-view show method posts UIView.show to the handler with the shared viewListener;
     * only the view identifier differs between them.
     */
    public static void showCouponView() {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UIView.show(Coupon.COUPON, viewListener);
            }
        });
    }

    public static void showCSView() {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UIView.show(CustomerSupport.HOME, viewListener);
            }
        });
    }

    public static void showGuideView() {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UIView.show(CustomerSupport.GUIDE, viewListener);
            }
        });
    }

    public static void showReviewView() {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UIView.show(GameReview.GAME_REVIEW, viewListener);
            }
        });
    }

    public static void showTermsOfServiceView() {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UIView.show(TermsOfService.TERMS_OF_SERVICE, viewListener);
            }
        });
    }

    public static void showTermsOfServiceLocationView() {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UIView.show(TermsOfService.LOCATION_INFO, viewListener);
            }
        });
    }

    /**
     * showNoticeView, showPromotionView and showUIView all pass the caller's id straight to
     * UIView.show; only showUIView logs the id first.
     */
    public static void showNoticeView(final int lobbyViewId) {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UIView.show(lobbyViewId, viewListener);
            }
        });
    }
    public static void showPromotionView(final int lobbyViewId) {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UIView.show(lobbyViewId, viewListener);
            }
        });
    }

    public static void showUIView(final int lobbyViewId) {
        Log.Print("showUIView: " + lobbyViewId);
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UIView.show(lobbyViewId, viewListener);
            }
        });
    }

    /**
     * Opens the given URL in the SDK's common web view, reporting through the same listener as the
     * lobby views.
     */
    public static void showWebView(final String url) {
        Log.Print("showWebView: " + url);
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                CommonWebView.show(url, viewListener);
            }
        });
    }

    /**
     * Runs on the caller's thread, while cancelLocalNotification posts to the handler. The
     * extension map always carries badge and carries deeplink only when it is non-empty; a null
     * deeplink throws on isEmpty. Returns the identifier from Push, which cancelLocalNotification
     * later takes.
     */
    public static int setLocalNotification(int timeSec, String str, int notificationID,
                                           boolean badge, String deeplink) {
        Map<String, Object> extension = new HashMap<String, Object>();
        extension.put("badge", badge);
        if (!deeplink.isEmpty()) {
            extension.put("deeplink", deeplink);
        }
        int identifier = Push.setLocalNotification(timeSec, str, notificationID, "", extension);
        return identifier;
    }

    public static void cancelLocalNotification(final int identifier) {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Push.cancelLocalNotification(identifier);
            }
        });
    }

    /**
     * Uses the system NotificationManager to clear all notifications this app currently shows, not
     * just those from setLocalNotification. A null manager is skipped.
     */
    public static void cancelAllLocalNotifications() {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
            }
        });
    }


    /**
     * Asks Session.getInstance directly instead of the cached field; any exception yields an empty
     * string.
     */
    public static String getCountryCode() {
        String ret = "";
        try {
            Session session = Session.getInstance();
            ret = session.getCountryCode();
        }
        catch (Exception ex){

        }
        return ret;
    }

    /**
     * Recursively turns nested JSONObjects into HashMaps and stores other values, including
     * arrays, as get returns them. For example, {"a":1,"b":{"c":"x"}} becomes {a=1, b={c=x}}. A
     * key whose get throws is skipped after its stack trace is printed.
     */
    public static HashMap<String, Object> deserializeJson(JSONObject jobj) {
        Iterator<String> keys = jobj.keys();
        HashMap<String, Object> ret = new HashMap<String, Object>();
        while( keys.hasNext() ) {
            String key = keys.next();
            try {
                Object obj = jobj.get(key);
                if( obj instanceof JSONObject ) {
                    ret.put(key, deserializeJson((JSONObject)obj));
                }
                else {
                    ret.put(key, obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Parses detailJson on the handler thread. Malformed JSON prints the stack trace, and no game
     * log is sent.
     */
    public static void sendLog(final int logId, final int logDetailId, final String pcSeq, final String detailJson) {
        Common.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    com.zalvovan.Log.sendGameLog(logId, logDetailId, pcSeq, deserializeJson(new JSONObject(detailJson)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * True when the package name contains "tencent" or the Mi package prefix anywhere in it. The
     * check is case-sensitive, so "Tencent" does not match.
     */
    public static boolean isBuildCN() {
        String packageName = UnityPlayer.currentActivity.getPackageName();
        if (packageName.contains("tencent") || packageName.contains("com.zalvovan.mff.mi")) {
            return true;
        }
        return false;
    }

    /**
     * Null until setZone has created the session.
     */
    public static Session getSession() {
        return session;
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Returns "" when there is no session; otherwise returns whatever the session reports as the
     * player id.
     */
    public static String getPlayerId() {
        String ret = "";
        Session session = getSession();
        if (session != null) {
            ret = session.getPlayerID();
        }

        return ret;
    }

    public static String getRegisterChannelId() {
        return "";
    }

    public static void loginWithLocalInfo() {
    }
}
