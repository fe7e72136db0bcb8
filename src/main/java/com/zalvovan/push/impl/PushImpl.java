/*
 * Manages push notifications for the app as a single shared object: it registers the device for a
 * cloud-messaging token, keeps the device, player and allow-flag data in step with push servers,
 * sends player-to-player pushes, and schedules local notifications through AlarmManager. Session
 * callbacks from the plugin interface drive it: onCreatedSession runs initialize, init and
 * gcmRegister, then sends an update once a token exists. Most server calls need pushUrl and
 * registrationId from that setup and fail fast with an error Result when either is empty. Allow
 * settings are stored as integers of 1000000 plus a three-digit notice/game/night-notice code,
 * encoded by generateAllowCode and decoded by createWorldAllowPushNotification.
 */
package com.zalvovan.push.impl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.zalvovan.Log;
import com.zalvovan.Push.AllowPushNotification;
import com.zalvovan.Push.GetAllowPushNotificationListener;
import com.zalvovan.Push.GetUsePushNotificationListListener;
import com.zalvovan.Push.GetWorldsAllowPushNotificationListener;
import com.zalvovan.Push.SendPushNotificationListener;
import com.zalvovan.Push.SetAllowPushNotificationListener;
import com.zalvovan.Push.SetUsePushNotificationListener;
import com.zalvovan.Push.SetWorldsAllowPushNotificationListener;
import com.zalvovan.Push.UsePush;
import com.zalvovan.Push.WorldAllowPushNotification;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.push.LocalPushService;
import com.zalvovan.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push 내부 구현 클래스
 */
public class PushImpl implements IRequest {
    /**
     * Log TAG
     */
    public static final String TAG = "ZalvovanS.Push";
    /**
     * Compared directly with the stored player-wide allow flag in isCanUseNotification. Only a
     * stored value of exactly 1 turns notifications off there, whereas the flags written elsewhere
     * in this class carry the 1000000 offset.
     */
    private static final int PUSH_CONFIG_OFF = 1;
    /**
     * Operation codes passed as operateType to the device registration post. updatePushInfo
     * compares them with equalsIgnoreCase, so lower-case "u" or "d" select the same branches.
     */
    static final String NM_PUSH_OPERATE_TYPE_UPDATE = "U";
    static final String NM_PUSH_OPERATE_TYPE_DELETE = "D";

    /**
     * Filled from the google_app_id string resource only while empty, then reused on later
     * initializations. The background registration passes it to InstanceID.getToken.
     */
    private String senderId;
    /**
     * When true, updatePushInfo posts to the server even if the fingerprint and the world flag
     * check both say nothing changed.
     */
    private boolean isForceUpdate = false;
    private boolean isUsePushUi = true;
    /**
     * Both hours are written only through setIgnoreTime, which replaces values outside 0 to 24
     * with 0, and are read back through their getters.
     */
    private int ignoreStartHour = 0;
    private int ignoreEndHour = 0;
    /**
     * Loaded from storage or fetched as a new token during initialization, and set directly by
     * setRegistrationId. Nearly every server request returns an error Result while it is empty.
     */
    private String registrationId;
    /**
     * One-shot callback for the current initialization. It is cleared after a successful
     * registration, and initialize returns early while it is null, which is why onCreatedSession
     * assigns it first.
     */
    private InitializeListener initializeListener;
    /**
     * Read from the session URLs in init. isExistPushUrl treats an empty value as "not
     * initialized" for the server APIs that depend on it.
     */
    private String pushUrl;
    /**
     * World sent with the most recent device post. It is refreshed from the session on update
     * operations and after each post, and nulled by onInitializedSession. A delete operation uses
     * whatever value it currently holds.
     */
    private String worldID = null;
    /**
     * Locale string recorded by the last updatePushInfo call that passed validation. It stays null
     * until then, so onConfigurationChanged does nothing before the first update.
     */
    private String language = null;

    /**
     * The JVM loads this holder class only on the first getInstance call, so the single PushImpl
     * is created lazily and exactly once, even when several threads ask for it at the same time.
     */
    private static class PushImplHolder {
        static final PushImpl instance = new PushImpl();
    }

    //private constructor
    private PushImpl() {
    }


    /**
     * Push 객체 반환
     *
     * @return PushImpl instance return
     */
    public static PushImpl getInstance() {
        return PushImplHolder.instance;
    }

    /**
     * Push 초기화 시 사용하는 리스너를 초기화
     */
    public void setDefaultInitializeListener() {

        // Once the listener is cleared, initialize returns at its null check until a new listener
        // is assigned, as onCreatedSession does before every initialization.
        this.initializeListener = null;
    }

    /**
     * 현재 설정된 InitializeListener 반환
     *
     * @return InitializeListener, 설정되지 않았으면 null
     */
    public InitializeListener getInitializeListener() {

        return initializeListener;
    }

    /**
     * 세션이 생성되었을 때 호출
     */
    @Override
    public void onCreatedSession() {
        Log.d(TAG, "Push initialize");

        final Context context = ActivityManager.getInstance().getApplicationContext();

        // The listener must exist before initialize runs. On success it sends an update ("U") so
        // the server learns the registration as soon as a token is available. On failure it does
        // nothing more, and the later server calls report their own errors.
        this.initializeListener = new InitializeListener() {
            @Override
            public void onInitialized(final Result result) {
                if (result.isSuccess()) {
                    updatePush(context, NM_PUSH_OPERATE_TYPE_UPDATE);
                }
            }
        };
        initialize(context);
    }

    /**
     * 세션이 초기화되었을 때 호출
     */
    @Override
    public void onInitializedSession() {
        // After this reset, a later delete operation posts with a null world, and locale changes
        // are ignored until the next update records a language again.
        worldID = null;
        language = null;
    }

    /*
     * @see com.zalvovan.plugin.IRequest#onSignedSession()
     */
    @Override
    public void onSignedSession() {
        final Context context = ActivityManager.getInstance().getApplicationContext();

        // The device data is sent before the customized push URL is saved. updatePush starts
        // asynchronous work, so the save does not wait for the server.
        updatePush(context, NM_PUSH_OPERATE_TYPE_UPDATE);
        savePushCustomized();
    }

    /*
     * @see com.zalvovan.plugin.IRequest#onUpdatedSession(int)
     */
    @Override
    public void onUpdatedSession(int code) {
        // Any code other than 2 is treated as an update, including codes this switch does not
        // name.
        switch (code) {
            // 2인 경우 푸시 정보 삭제
            case 2:
                updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_DELETE);
                break;

            default:
                final Context context = ActivityManager.getInstance().getApplicationContext();
                updatePush(context, NM_PUSH_OPERATE_TYPE_UPDATE);
                break;
        }
    }

    /**
     * No push work is tied to these activity lifecycle or permission callbacks; they exist only to
     * satisfy the plugin interface.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

        // Resends device data only when an update has already recorded a locale and the default
        // locale now differs. The new locale changes the Locale field of the fingerprint in
        // updatePushInfo, so that post is not skipped as unchanged.
        if (language != null && !language.equals(Locale.getDefault().toString())) {
            final Context context = ActivityManager.getInstance().getApplicationContext();
            updatePush(context, NM_PUSH_OPERATE_TYPE_UPDATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {

    }

    /**
     * Push Customized 설정을 저장한다.
     */
    private void savePushCustomized() {
        // Copies the session's customizedPush URL into the private NM_PUSH_CUSTOM preferences.
        // commit writes synchronously, so the value is on disk when the method returns.
        Context context = ActivityManager.getInstance()
                .getApplicationContext();
        String custom = SessionImpl.getInstance().getUrl("customizedPush");
        SharedPreferences sharedPref = context
                .getSharedPreferences("NM_PUSH_CUSTOM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("customizedPush", custom);
        editor.commit();
    }

    /**
     * 실제 초기화를 진행한다.
     */
    private void init(Context context) {

        // Reached only from initialize after its listener null check, so initializeListener is
        // non-null here. Each failure reports through the listener and stops. The steps run in a
        // fixed order: package info, sender ID, push URL, Play services check, and finally
        // registration.
        ApplicationInfo appInfo = null;

        try {
            appInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(
                    context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (appInfo == null) {
            String msg = "applicationInfo is null";
            Log.e(TAG, msg);
            final Result result = new Result(65537, msg);
            initializeListener.onInitialized(result);
        } else {
            // The resource is looked up only while senderId is empty, so a sender ID found once is
            // kept for later initializations.
            if (TextUtils.isEmpty(senderId)) {
                int resourceId = Utils.getResourceId(context, "string", "google_app_id");

                senderId = context.getString(resourceId);
                if (TextUtils.isEmpty(senderId)) {
                    // The log spells out the string resource the app must declare for the sender
                    // ID lookup to succeed.
                    StringBuffer sb = new StringBuffer();
                    sb.append("senderId is null\n");
                    sb.append("please check your strings.xml\n");
                    sb.append("<string ");
                    sb.append("name=\"google_app_id\">");
                    Log.e(TAG, sb.toString());

                    String msg = "Initialize failure - senderId is null";
                    Log.e(TAG, msg);
                    final Result result = new Result(65537, msg);
                    initializeListener.onInitialized(result);
                    return;
                }
            }

            // push url 설정
            pushUrl = SessionImpl.getInstance().getUrl("pushUrl");
            // An empty push URL stops init before the Play services check and registration. Later
            // server calls then fail at isExistPushUrl with "Not initialized".
            if (TextUtils.isEmpty(pushUrl)) {
                String msg = "push_url is null";
                Log.e(TAG, msg);
                final Result result = new Result(65537, msg);
                initializeListener.onInitialized(result);

            } else {
                if (!checkPlayServices(context)) {
                    String msg = "Initialize failure - google play service is wrong";
                    Log.e(TAG, msg);
                    final Result result = new Result(196611,
                            msg);
                    initializeListener.onInitialized(result);
                } else {
                    gcmRegister(context);
                }
            }
        }
    }

    /**
     * check google play service
     */
    private boolean checkPlayServices(Context context) {
        // Returns true only when the context is non-null, the class
        // com.google.android.gms.plus.Plus can be found, and GoogleApiAvailability reports
        // SUCCESS. Each failing step logs a warning and leaves the result false.
        boolean isAvailable = false;

        if (context == null) {
            Log.w(TAG, "context is null");
        } else {
            boolean gmsLibraryExists = Utils.containsClass("com.google.android.gms.plus.Plus");
            if (false == gmsLibraryExists) {
                Log.w(TAG, "google play service not included");
            } else {
                GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
                int resultCode = gaa.isGooglePlayServicesAvailable(context);
                if (resultCode != ConnectionResult.SUCCESS) {
                    Log.w(TAG, gaa.getErrorString(resultCode));
                } else {
                    isAvailable = true;
                }
            }
        }
        return isAvailable;
    }

    /**
     * gcm register
     */
    private void gcmRegister(Context context) {
        // A stored registration ID skips network registration: the listener hears success right
        // away on the calling thread and is then cleared. Only an empty stored ID leads to the
        // background token request.
        PushDataManager dataManager = new PushDataManager(context);
        registrationId = dataManager.loadRegistrationId();

        if (TextUtils.isEmpty(registrationId)) {
            gcmRegisterInBackground(context);
        } else {
            if (initializeListener != null) {
                final Result result = new Result(0, "Success");
                initializeListener.onInitialized(result);
            }

            setDefaultInitializeListener();
        }

    }

    /**
     * gcm register
     */
    private void gcmRegisterInBackground(final Context context) {
        Log.i(TAG, "gcm register in background");

        // The AsyncTask is created and executed inside a runnable posted to the main looper, so
        // initialize can be called from any thread. The listener callbacks below then run on the
        // AsyncTask worker thread, not on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        if (senderId == null) {
                            String str = "SenderId is null";
                            Log.e(TAG, str);
                            if (initializeListener != null) {
                                final Result result = new Result(65537,
                                        str);
                                initializeListener.onInitialized(result);
                            }
                        } else {
                            try {
                                InstanceID instanceID = InstanceID.getInstance(context);
                                // InstanceID.getToken blocks on the network, which is why it runs
                                // in doInBackground. The token becomes registrationId and is
                                // persisted before the listener hears of success, and the listener
                                // is cleared afterwards.
                                registrationId = instanceID.getToken(senderId, "GCM", null);

                                Log.i(TAG, "registrationId: " + registrationId);

                                PushDataManager dataManager = new PushDataManager(context);
                                dataManager.saveRegistrationId(registrationId);

                                if (initializeListener != null) {
                                    final Result result = new Result(0, "Success");
                                    initializeListener.onInitialized(result);
                                }
                                setDefaultInitializeListener();
                            } catch (IOException e) {
                                e.printStackTrace();

                                String str = "exception occured";
                                Log.e(TAG, str);

                                if (initializeListener != null) {
                                    final Result result = new Result(65537,
                                            str);
                                    initializeListener.onInitialized(result);
                                }
                            }
                        }

                        // Results travel only through the listener. The task defines no
                        // onPostExecute, so the null return value is ignored.
                        return null;
                    }

                }.execute(null, null, null);
            }
        });
    }

    /**
     * 중요 permission check
     *
     * @param context
     * @return 중요 Permission이 포함되었으면 true, 누락되었으면 false
     */
    private boolean checkPermission(Context context) {
        // Each missing permission appends its manifest element to one message, which is logged
        // once at the end. Network state, internet, wake lock and C2DM receive are required. A
        // missing SYSTEM_ALERT_WINDOW is added to the message but leaves ret true, so on its own
        // it is neither logged nor a failure.
        boolean ret = true;
        StringBuffer message = new StringBuffer();

        message.append("You are not setting uses-permission\n");
        message.append("please check your AndroidManifest.xml\n");

        boolean perm = Utils.checkPermission(context,
                "android.permission.ACCESS_NETWORK_STATE");
        if (!perm) {
            message.append("<uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />\n");
            ret = false;
        }
        perm = Utils.checkPermission(context, "android.permission.INTERNET");
        if (!perm) {
            message.append("<uses-permission android:name=\"android.permission.INTERNET\" />\n");
            ret = false;
        }
        perm = Utils.checkPermission(context, "android.permission.WAKE_LOCK");
        if (!perm) {
            message.append("<uses-permission android:name=\"android.permission.WAKE_LOCK\" />\n");
            ret = false;
        }
        perm = Utils.checkPermission(context,
                "android.permission.SYSTEM_ALERT_WINDOW");
        if (!perm) {
            message.append("<uses-permission android:name=\"android.permission.SYSTEM_ALERT_WINDOW\" />\n");
        }

        perm = Utils.checkPermission(context,
                "com.google.android.c2dm.permission.RECEIVE");
        if (!perm) {
            message.append("<uses-permission android:name=\"com.google.android.c2dm.permission.RECEIVE\" />\n");
            ret = false;
        }

        if (false == ret) {
            Log.e(TAG, message.toString());
        }

        return ret;
    }

    /**
     * Initialize
     * 푸쉬 각 필수 항목을 체크한 후 문제가 없으면 AsyncTask로 초기화 수행.
     * 즉 실제 초기화 작업은 이 함수가 호출된 직후가 아닐 수 있다.
     *
     * @param context 어플리케이션 컨텍스트
     */
    public void initialize(Context context) {

        // The checks run in order (context, listener, permissions) and the first failure returns.
        // A null context still reports to a listener if one is set, while a null listener is only
        // logged because there is no one to notify.
        if (context == null) {
            String msg = "Context is null";
            Log.e(TAG, msg);
            if (initializeListener != null) {
                final Result result = new Result(196610, msg);
                initializeListener.onInitialized(result);
            }
            return;
        }

        if (initializeListener == null) {
            String msg = "initializeListener is null";
            Log.e(TAG, msg);
            return;
        }

        boolean result = checkPermission(context);
        if (false == result) {
            String msg = "Permission is required";
            Log.e(TAG, msg);
            if (initializeListener != null) {
                final Result returnResult = new Result(196612, msg);
                initializeListener.onInitialized(returnResult);
            }
            return;
        }

        init(context);

    }

    /**
     * 푸쉬 수신을 위한 정보 서버에 업데이트
     *
     * @param context Context
     */
    private void updatePush(final Context context, final String operateType) {
        // Fire-and-forget: nothing is returned and the final server result is only logged. When
        // usePush is off, no migration or post happens at all.
        boolean usePush = com.zalvovan.Configuration.getUsePush();

        if (false == usePush) {
            Log.v(TAG, "try to updatePush. but usePush is false");
            return;
        }

        // AndroidID 잘못되었을 경우 대비
        String deviceKey = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(deviceKey)) {
            Log.w(TAG, "updatePush. AndroidID is null");
            deviceKey = SessionImpl.getInstance().getDeviceKey();
        }
        final String updatePushDeviceKey = deviceKey;

        // The player ID and game token are captured now, before the possibly asynchronous
        // migration, so the post uses the session values from this moment.
        final String playerId = SessionImpl.getInstance().getPlayerID();
        final String gameToken = SessionImpl.getInstance().getGameToken();

        migratePush(new MigratePushListener() {

            @Override
            public void onMigrated() {
                PushDataManager dataManager = new PushDataManager(context);
                // The allow flag is loaded inside the migration callback, so a flag just migrated
                // from the server is the one sent with the device data.
                final int allowFlag = dataManager.loadPushAllowFlag(playerId);

                updatePushInfo(context, playerId, allowFlag, updatePushDeviceKey,
                        gameToken, operateType, new UpdatePushListener() {

                            @Override
                            public void onUpdated(Result result) {
                                Log.v(TAG, "updatePushInfo " + result);
                            }
                        });
            }
        });
    }

    /**
     * 푸쉬가 업데이트될 때 호출
     */
    private void responseOnUpdate(final UpdatePushListener updatePushListener, final Result result) {

        // A null listener means the result is dropped. With a current activity, the callback is
        // posted to the UI thread and runs later. Without one, it runs synchronously on the
        // current thread, which may be a network callback thread.
        if (null == updatePushListener)
            return;

        Activity activity = ActivityManager.getInstance().getActivity();
        if (null == activity) {
            Log.e(TAG, "activity is null");
            updatePushListener.onUpdated(result);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePushListener.onUpdated(result);
            }
        });
    }

    /**
     * 사용자의 푸시 수신 동의 여부를 game push server에 요청한다.
     *
     * @param userKey     유저아이디
     * @param notice      공지 푸시 수신 여부, NONE일 경우 변경 안함
     * @param game        게임 푸시 수신 여부, NONE일 경우 변경 안함
     * @param nightNotice 야간 공지 푸시 수신 여부, NONE일 경우 변경 안함
     * @param gameToken   게임 토큰
     * @param listener    결과 수신 리스너
     */
    public void requestUpdateAllowPush(final Context context, final String userKey,
                                       final AllowPushNotification notice,
                                       final AllowPushNotification game,
                                       final AllowPushNotification nightNotice,
                                       final String gameToken,
                                       final SetAllowPushNotificationListener listener) {

        // The validations run in a fixed order, and the first failure is reported with its pair of
        // result codes. listener is called without a null check on every path, so callers must
        // pass one. Nothing is stored locally until the server confirms success.
        boolean usePush = com.zalvovan.Configuration.getUsePush();

        if (false == usePush) {
            String msg = "usePush is false. If you use this API, set usePush true first";
            Log.e(TAG, msg);

            final Result result = new Result(196611, -110102, msg);
            listener.onSet(result);
            return;
        }

        boolean isExistPushUrl = isExistPushUrl();
        if (false == isExistPushUrl) {
            String msg = "Not initialized";
            Log.e(TAG, msg);

            final Result result = new Result(65537, -110002, msg);
            listener.onSet(result);
            return;
        }

        if (null == context) {
            String msg = "Context is null";
            Log.e(TAG, msg);

            final Result result = new Result(196610, -110003, msg);
            listener.onSet(result);

            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            String msg = "pushUrl is null";
            Log.w(TAG, msg);

            final Result result = new Result(196609, -110002, msg);
            listener.onSet(result);
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            String msg = "userKey is null";
            Log.w(TAG, msg);

            final Result result = new Result(196609, -110103, msg);
            listener.onSet(result);
            return;
        }

        if (TextUtils.isEmpty(gameToken)) {
            String msg = "gameToken is null";
            Log.w(TAG, msg);

            final Result result = new Result(196609, -110001, msg);
            listener.onSet(result);

            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            String msg = "registrationId is null";
            Log.e(TAG, msg);

            final Result result = new Result(65538, -110100, msg);
            listener.onSet(result);

            return;
        }

        // Three NONE values would change nothing, so the request is refused before any network
        // call.
        if ((AllowPushNotification.NONE == notice) && (AllowPushNotification.NONE == game)
                && (AllowPushNotification.NONE == nightNotice)) {
            String msg = "Notice push, game push, night notice push is none";
            Log.e(TAG, msg);

            final Result result = new Result(65538, -110101, msg);
            listener.onSet(result);

            return;
        }

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String content) {

                if (result.isSuccess()) {
                    try {
                        JSONObject jobject = new JSONObject(content);
                        boolean success = jobject.optBoolean("success");

                        if (true == success) {
                            // 결과가 성공인 경우 pending flag에 저장
                            int pendingFlag = generateAllowCode(notice, game, nightNotice);

                            PushDataManager sharedPreferencesStorage = new PushDataManager(
                                    context.getApplicationContext());
                            sharedPreferencesStorage.savePushAllowFlag(userKey, pendingFlag);

                            listener.onSet(result);

                        } else {
                            // A failed reply without an errorCode field is reported with code -1.
                            int errorCode = jobject.optInt("errorCode", -1);

                            Result failureResult = new Result(65538, errorCode,
                                    "Push update error code : " + errorCode);
                            listener.onSet(failureResult);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result filureResult = new Result(196613, -110004,
                                e.getMessage());
                        listener.onSet(filureResult);
                    }
                } else {
                    Result failureResult = new Result(65538, -110000,
                            "Push update error " + result);
                    listener.onSet(failureResult);
                }
            }
        };

        // Only the enum values go to the server; the local flag is written solely in the callback
        // above, after the server confirms success.
        PushNetwork.postAllowPush(pushUrl, registrationId, notice, game, nightNotice, userKey, gameToken,
                Utils.getAppVersion(context), httpAsyncTaskListener);
    }

    /**
     * allow 코드를 생성한다.
     *
     * @param notice      공지 푸시 수신 여부
     * @param game        게임 푸시 수신 여부
     * @param nightNotice 야간 공지 푸시 수신 여부
     * @return 생성된 allow code
     */
    public int generateAllowCode(AllowPushNotification notice, AllowPushNotification game,
                                 AllowPushNotification nightNotice) {

        // Passes a null worldID, which the four-argument form treats as a request for the
        // player-wide stored flag rather than a per-world one.
        return generateAllowCode(null, notice, game, nightNotice);
    }

    /**
     * 특정 월드에 대한 allow 코드를 생성한다.
     *
     * @param worldID     월드ID
     * @param notice      공지 푸시 수신 여부
     * @param game        게임 푸시 수신 여부
     * @param nightNotice 야간 공지 푸시 수신 여부
     * @return 생성된 allow code
     */
    public int generateAllowCode(final String worldID, AllowPushNotification notice, AllowPushNotification game,
                                 AllowPushNotification nightNotice) {
        /**
         * allowFlag 맨 앞자리는 지워주고 계산 한 후, 다시 붙여야한다.
         */
        int FLAGCLEAR = 1000000;
        // 111 is the base when no flag is stored, so in that case NONE acts as ON for all three
        // settings. Example: no stored flag and NONE/NONE/NONE gives 1000111.
        int current = 111;
        SessionImpl sessionImpl = SessionImpl.getInstance();
        Context context = ActivityManager.getInstance().getApplicationContext();

        PushDataManager dataManager = new PushDataManager(context);

        // A stored flag such as 1000110 minus 1000000 leaves 110, whose hundreds, tens and ones
        // digits are the notice, game and night-notice settings. An empty worldID reads the
        // player-wide flag; otherwise the flag for that player and world is read.
        if (TextUtils.isEmpty(worldID)) {
            if (true == dataManager.isContainPushAllowFlag(sessionImpl.getPlayerID())) {
                current = dataManager.loadPushAllowFlag(sessionImpl.getPlayerID()) - FLAGCLEAR;
            }
        } else {
            if (true == dataManager.isContainPushAllowFlag(sessionImpl.getPlayerID(), worldID)) {
                current = dataManager.loadPushAllowFlag(sessionImpl.getPlayerID(), worldID) - FLAGCLEAR;
            }
        }

        // Built digit by digit: NONE copies the existing digit, ON writes 1, and OFF adds nothing,
        // leaving 0. Example: stored 1000110 with NONE/OFF/ON gives 100 + 0 + 1 = 101.
        int flag = 0;

        // notice
        if (AllowPushNotification.NONE == notice) {
            flag = (current / 10 / 10) * 100;
        } else if (AllowPushNotification.ON == notice) {
            flag = 100;
        }

        // game_push
        if (AllowPushNotification.NONE == game) {
            flag = flag + ((current / 10) % 10) * 10;
        } else if (AllowPushNotification.ON == game) {
            flag = flag + 10;
        }

        // night_notice
        if (AllowPushNotification.NONE == nightNotice) {
            flag = flag + (current % 10);
        } else if (AllowPushNotification.ON == nightNotice) {
            flag = flag + 1;
        }

        // The offset is added back, so when the stored digits are 0 or 1 the result always lies
        // between 1000000 and 1000111.
        flag = flag + FLAGCLEAR;

        return flag;
    }

    /**
     * 푸시 설정 여부를 요청한다.
     *
     * @param context    Context
     * @param userKey    유저아이디
     * @param listener   결과 수신 리스너
     */
    public void requestAllowPush(final Context context, final String userKey, final GetAllowPushNotificationListener listener) {

        // Checks usePush, push URL, context, registration ID and userKey in that order. Every
        // failure reports OFF for all three settings alongside the error Result, so callers get
        // concrete values even on error.
        boolean usePush = com.zalvovan.Configuration.getUsePush();

        if (false == usePush) {
            String msg = "usePush is false. If you use this API, set usePush true first";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196611, -111102, msg);
                AllowPushNotification isUse = AllowPushNotification.OFF;
                listener.onGet(result, isUse, isUse, isUse);
            }
            return;
        }

        boolean isExistPushUrl = isExistPushUrl();
        if (false == isExistPushUrl) {
            String msg = "Not initialized";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(65537, -111002, msg);
                AllowPushNotification isUse = AllowPushNotification.OFF;
                listener.onGet(result, isUse, isUse, isUse);
            }
            return;
        }

        if (null == context) {
            String msg = "Context is null";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196610, -111003, msg);
                AllowPushNotification isUse = AllowPushNotification.OFF;
                listener.onGet(result, isUse, isUse, isUse);
            }
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            String msg = "push url is null";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196610, -111002, msg);
                AllowPushNotification isUse = AllowPushNotification.OFF;
                listener.onGet(result, isUse, isUse, isUse);
            }
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            String msg = "registrationId is null";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196610, -111100, msg);
                AllowPushNotification isUse = AllowPushNotification.OFF;
                listener.onGet(result, isUse, isUse, isUse);
            }
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            String msg = "userKey is null";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196610, -111103, msg);
                AllowPushNotification isUse = AllowPushNotification.OFF;
                listener.onGet(result, isUse, isUse, isUse);
            }
            return;
        }

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String content) {

                if (result.isSuccess()) {
                    try {
                        JSONObject jobject = new JSONObject(content);
                        boolean success = jobject.optBoolean("success", false);

                        if (true == success) {
                            JSONObject resultData = jobject.getJSONObject("resultData");

                            // A missing boolean key in resultData reads as false and becomes OFF.
                            // A missing resultData object throws JSONException and lands in the
                            // parse-error branch.
                            AllowPushNotification notice = resultData.optBoolean("allowNoticePush", false)
                                    ? AllowPushNotification.ON : AllowPushNotification.OFF;
                            AllowPushNotification game = resultData.optBoolean("allowGamePush", false)
                                    ? AllowPushNotification.ON : AllowPushNotification.OFF;
                            AllowPushNotification nightNotice = resultData.optBoolean("allowNightNoticePush", false)
                                    ? AllowPushNotification.ON : AllowPushNotification.OFF;

                            listener.onGet(result, notice, game, nightNotice);
                        } else {
                            // optInt without a default returns 0 when the server omits errorCode,
                            // so the failure Result then carries 0.
                            int errorCode = jobject.optInt("errorCode");
                            final Result failureResult = new Result(65538, errorCode,
                                    "get allow push server error. errorCode : " + errorCode);

                            AllowPushNotification isUse = AllowPushNotification.OFF;
                            listener.onGet(failureResult, isUse, isUse, isUse);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        final Result failureResult = new Result(196613, -111004, e.getMessage());
                        AllowPushNotification isUse = AllowPushNotification.OFF;
                        listener.onGet(failureResult, isUse, isUse, isUse);
                    }
                } else {
                    AllowPushNotification isUse = AllowPushNotification.OFF;
                    listener.onGet(result, isUse, isUse, isUse);
                }
            }
        };

        // Only ON and OFF ever come back from this method, which migratePush relies on when it
        // turns the reply into a stored flag.
        PushNetwork.getAllowPush(pushUrl, registrationId, userKey, httpAsyncTaskListener);
    }

    /**
     * 워즈 푸시 설정 여부를 요청한다.
     *
     * @param context  Context
     * @param listener 결과 수신 리스너
     */
    public void requestWorldsAllowPush(final Context context, final GetWorldsAllowPushNotificationListener listener) {

        // Uses the session's columbusPushUrl rather than pushUrl, so it does not depend on init
        // having set pushUrl, but it still needs a registration ID. The checks run in order:
        // usePush, URL, registration ID, context.
        String columbusPushUrl = SessionImpl.getInstance().getUrl("columbusPushUrl");

        boolean usePush = com.zalvovan.Configuration.getUsePush();

        if (false == usePush) {
            String msg = "usePush is false. If you use this API, set usePush true first";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196611, -113101, msg);
                listener.onGet(result, null);
            }
            return;
        }

        if (TextUtils.isEmpty(columbusPushUrl)) {
            String msg = "Not initialized";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(65537, -113002, msg);
                listener.onGet(result, null);
            }
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            String msg = "registrationId is null";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196610, -113100, msg);
                listener.onGet(result, null);
            }
            return;
        }

        if (null == context) {
            String msg = "Context is null";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196610, -113003, msg);
                listener.onGet(result, null);
            }
            return;
        }

        final PushDataManager sharedPreferencesStorage = new PushDataManager(
                context.getApplicationContext());

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String content) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jobject = new JSONObject(content);
                        boolean success = jobject.optBoolean("success");

                        if (true == success) {
                            JSONObject resultData = jobject.getJSONObject("resultData");

                            // resultData is read as a map from world ID to numeric allow flag.
                            Map<String, Object> map = Utils.toMap(resultData);
                            List<WorldAllowPushNotification> list = new ArrayList<WorldAllowPushNotification>();

                            for (String worldID : map.keySet()) {
                                // Each world starts from the player-wide stored flag, and a
                                // non-null, nonzero server value replaces it. A world reported as
                                // 0 therefore inherits the player's global setting. The chosen
                                // code is both returned in decoded form and saved per world.
                                int code = sharedPreferencesStorage.loadPushAllowFlag(SessionImpl.getInstance().getPlayerID());

                                if (null != map.get(worldID) && 0 != ((Integer) map.get(worldID))) {
                                    code = (Integer) map.get(worldID);
                                }

                                WorldAllowPushNotification obj = createWorldAllowPushNotification(worldID, code);

                                list.add(obj);

                                sharedPreferencesStorage.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), worldID, code);
                            }

                            listener.onGet(result, list);
                        } else {
                            // On a server-side failure, the resultData text becomes the failure
                            // message and the list passed to the listener is null.
                            String msg = jobject.optString("resultData");
                            int errorCode = jobject.optInt("errorCode");
                            final Result requestFailureResult = new Result(65538, errorCode, msg);

                            listener.onGet(requestFailureResult, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        final Result failureResult = new Result(196613, -113004, e.getMessage());
                        listener.onGet(failureResult, null);
                    }
                } else {
                    final Result failureResult = new Result(65538, -113000,
                            "Push request error " + result);
                    listener.onGet(failureResult, null);
                }
            }
        };

        PushNetwork.getWorldAllowPush(columbusPushUrl, registrationId, httpAsyncTaskListener);
    }

    /**
     * 해당 월드에 대한 푸시 설정여부를 생성해서 return 한다.
     *
     * @param worldID
     * @param code
     * @return Push.WorldAllowPushNotification : 월드에 대한 푸시 설정여부.
     */
    private WorldAllowPushNotification createWorldAllowPushNotification(String worldID, int code) {
        // Example: code 1000101 leaves 101, giving notice ON (1), game OFF (0) and night notice ON
        // (1). Any nonzero digit counts as ON, so a stored 1000210 would still decode notice as
        // ON.
        int FLAGCLEAR = 1000000;
        int pushCode = code - FLAGCLEAR;
        AllowPushNotification noticePush = ((pushCode / 10 / 10) == 0) ? AllowPushNotification.OFF : AllowPushNotification.ON;
        AllowPushNotification gamePush = ((pushCode / 10 % 10) == 0) ? AllowPushNotification.OFF : AllowPushNotification.ON;
        AllowPushNotification nightNoticePush = ((pushCode % 10) == 0) ? AllowPushNotification.OFF : AllowPushNotification.ON;

        WorldAllowPushNotification worldPush = new WorldAllowPushNotification(worldID, noticePush, gamePush,
                nightNoticePush);

        return worldPush;
    }

    /**
     * 워즈 푸쉬 설정여부를 변경한다.
     *
     * @param worldAllowPushNotifications 푸시 설정 여부를 변경할 월드 목록.
     * @param listener                    결과 수신 리스너
     */
    public void requestUpdateWorldsAllowPush(Context context,
                                             List<WorldAllowPushNotification> worldAllowPushNotifications,
                                             final SetWorldsAllowPushNotificationListener listener) {

        // Validation order: usePush, columbusPushUrl, context, registration ID, then a non-empty
        // list. Only the URL failure checks listener for null; the other paths call it directly.
        String columbusPushUrl = SessionImpl.getInstance().getUrl("columbusPushUrl");

        boolean usePush = com.zalvovan.Configuration.getUsePush();

        if (false == usePush) {
            String msg = "usePush is false. If you use this API, set usePush true first";
            Log.e(TAG, msg);

            final Result result = new Result(196611, -112102, msg);
            listener.onSet(result);
            return;
        }

        if (TextUtils.isEmpty(columbusPushUrl)) {
            String msg = "Not initialized";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(65537, -112002, msg);
                listener.onSet(result);
            }
            return;
        }

        if (null == context) {
            String msg = "Context is null";
            Log.e(TAG, msg);

            final Result result = new Result(196610, -112003, msg);
            listener.onSet(result);
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            String msg = "registrationId is null";
            Log.e(TAG, msg);

            final Result result = new Result(65538, -112100, msg);
            listener.onSet(result);
            return;
        }

        if (null == worldAllowPushNotifications || 0 == worldAllowPushNotifications.size()) {
            String msg = "worldAllowPushNotifications is null or empty";
            Log.e(TAG, msg);

            final Result result = new Result(196610, -112101, msg);
            listener.onSet(result);
            return;
        }

        final Map<String, Object> allowMap = new HashMap<String, Object>();
        // Entries without a world ID are skipped. Each flag is computed by generateAllowCode
        // against that world's stored flag, so NONE keeps the world's current digit. If two
        // entries share a world ID, the later one overwrites the earlier in the map.
        for (WorldAllowPushNotification worldObj : worldAllowPushNotifications) {
            String worldID = worldObj.getWorldID();

            if (TextUtils.isEmpty(worldID)) {
                Log.e(TAG, "worldID is null or empty. skip...");
                continue;
            }

            AllowPushNotification noticePush = worldObj.getNotice();
            AllowPushNotification gamePush = worldObj.getGame();
            AllowPushNotification nightNoticePush = worldObj.getNightNotice();

            int allowFlag = generateAllowCode(worldID, noticePush, gamePush, nightNoticePush);

            allowMap.put(worldID, allowFlag);
        }

        final PushDataManager sharedPreferencesStorage = new PushDataManager(
                context.getApplicationContext());

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String content) {
                if (result.isSuccess()) {

                    try {
                        JSONObject jobject = new JSONObject(content);
                        boolean success = jobject.optBoolean("success", false);

                        if (true == success) {
                            // The whole map is saved locally in one call, and only after the
                            // server confirms success, so a failed request leaves the stored world
                            // flags unchanged.
                            sharedPreferencesStorage.savePushAllowFlag(SessionImpl.getInstance()
                                    .getPlayerID(), allowMap);
                            listener.onSet(result);
                        } else {
                            String msg = jobject.optString("resultData");
                            int errorCode = jobject.optInt("errorCode");
                            final Result requestFailureResult = new Result(65538, errorCode, msg);
                            listener.onSet(requestFailureResult);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        final Result filureResult = new Result(196613, -112004, e.getMessage());
                        listener.onSet(filureResult);
                    }

                } else {
                    final Result failureResult = new Result(65538, -112000,
                            "Push update error " + result);
                    listener.onSet(failureResult);
                }
            }
        };

        PushNetwork.postWorldsAllowPush(columbusPushUrl, registrationId, allowMap, httpAsyncTaskListener);
    }

    /**
     * 푸시 서비스를 위한 사용자 푸시 정보(플레이어ID, 디바이스ID 등) 저장
     *
     * @param userKey           유저아이디
     * @param pushAllowFlag     푸시 허용 여부 코드
     * @param deviceKey         디바이스 키
     * @param gameToken         게임토큰
     * @param updatePushListener 결과 수신 리스너
     */
    public void updatePushInfo(Context context, final String userKey, final int pushAllowFlag, String deviceKey,
                               String gameToken, final UpdatePushListener updatePushListener) {
        // Convenience overload that always sends the update operation ("U").
        updatePushInfo(context, userKey, pushAllowFlag, deviceKey, gameToken, NM_PUSH_OPERATE_TYPE_UPDATE, updatePushListener);

    }

    /**
     * 푸시 서비스를 위한 사용자 푸시 정보(플레이어ID, 디바이스ID 등) 저장
     *
     * @param userKey           유저아이디
     * @param pushAllowFlag     푸시 허용 여부 코드
     * @param deviceKey         디바이스 키
     * @param gameToken         게임토큰
     * @param operateType       업데이트방식(U: 업데이트, D: 삭제)
     * @param updatePushListener 결과 수신 리스너
     */
    public void updatePushInfo(Context context, final String userKey, final int pushAllowFlag, String deviceKey,
                               String gameToken, final String operateType, final UpdatePushListener updatePushListener) {

        // Validation order: usePush, push URL, context, game token, userKey, device key,
        // registration ID, operateType. Every outcome goes through responseOnUpdate, so callbacks
        // arrive on the UI thread whenever an activity exists.
        boolean usePush = com.zalvovan.Configuration.getUsePush();

        if (false == usePush) {
            String msg = "usePush is false. If you use this API, set usePush true first";
            Log.e(TAG, msg);

            final Result result = new Result(196611, msg);
            responseOnUpdate(updatePushListener, result);
            return;
        }

        boolean isExistPushUrl = isExistPushUrl();
        if (false == isExistPushUrl) {
            String msg = "Not initialized";
            Log.e(TAG, msg);

            final Result result = new Result(65537, msg);
            responseOnUpdate(updatePushListener, result);
            return;
        }

        if (null == context) {
            String msg = "Context is null";
            Log.e(TAG, msg);

            final Result result = new Result(196610, msg);
            responseOnUpdate(updatePushListener, result);
            return;
        }

        if (TextUtils.isEmpty(gameToken)) {
            String msg = "gameToken is null";
            Log.e(TAG, msg);

            final Result result = new Result(196609, msg);
            responseOnUpdate(updatePushListener, result);
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            String msg = "userKey is null";
            Log.e(TAG, msg);

            final Result result = new Result(65538, msg);
            responseOnUpdate(updatePushListener, result);
            return;
        }

        if (TextUtils.isEmpty(deviceKey)) {
            String msg = "deviceKey is null";
            Log.e(TAG, msg);

            final Result result = new Result(65538, msg);
            responseOnUpdate(updatePushListener, result);
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            String msg = "registrationId is null";
            Log.e(TAG, msg);

            final Result result = new Result(65538, msg);
            responseOnUpdate(updatePushListener, result);
            return;
        }

        if (TextUtils.isEmpty(operateType)) {
            String msg = "operateType is null";
            Log.e(TAG, msg);

            final Result result = new Result(65538, msg);
            responseOnUpdate(updatePushListener, result);
            return;
        }

        // The locale is recorded after validation and before the post decision, so a call that
        // skips the post still updates the value onConfigurationChanged compares against.
        language = Locale.getDefault().toString();

        // 유저 정보가 변경되었는지 구분하기 위해 유저 정보를 String으로 만듦
        SessionImpl sessionImpl = SessionImpl.getInstance();
        // The fingerprint joins nine fields. If any field differs from the saved string, the post
        // goes ahead. Example: only the locale changes from en_US to ko_KR, so the strings differ
        // and the data is resent.
        StringBuilder sb = new StringBuilder();

        sb.append("SDKVersion=").append(com.zalvovan.Configuration.getSDKVersion());
        sb.append(",PlayerID=").append(userKey);
        sb.append(",RegistrationID=").append(registrationId);
        sb.append(",AppVersion=").append(Utils.getAppVersion(context));
        sb.append(",Locale=").append(language);
        sb.append(",CountryCode=").append(sessionImpl.getCountryCode());
        sb.append(",JoinedCountryCode=").append(sessionImpl.getJoinedCountryCode());
        sb.append(",Region=").append(sessionImpl.getRegion());
        sb.append(",TimeZone=").append(Utils.getTimeZoneOnLog());

        final String pushInfo = sb.toString();

        final PushDataManager sharedPreferencesStorage = new PushDataManager(
                context.getApplicationContext());

        String savedPushInfo = sharedPreferencesStorage.loadPushInfo();

        // diff 플래그 처리
        boolean isEqualsPush = false;

        // An empty saved fingerprint never counts as equal, so the first run on a device always
        // posts.
        if (!TextUtils.isEmpty(savedPushInfo) && pushInfo.equals(savedPushInfo))
            isEqualsPush = true;

        boolean isEqualsWorld = true;

        // For an update, the world is refreshed from the session. For a delete, the field keeps
        // the world from the last post, or null after onInitializedSession.
        if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE))
            worldID = sessionImpl.getWorld();

        if (null != worldID) {
            if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
                // For an update, "equal" means a flag is already stored for this user and world;
                // without one, a post is forced so the server learns of the world. For a delete, a
                // stored flag means the server still holds an entry. A null world keeps this check
                // true.
                isEqualsWorld = sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID);
            } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
                if (true == sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldID))
                    isEqualsWorld = false; // 삭제 시 보유한 allow 값이 있으면 서버에서 삭제가 필요함.
            }
        }

        if (isForceUpdate || (false == isEqualsPush) || (false == isEqualsWorld)) {
            // The callback marks the world this request is sent for; the field is reset below.
            final String postWorldID = worldID;
            HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {

                @Override
                public void onReceive(Result result, String content) {
                    if (result.isSuccess()) {
                        try {
                            JSONObject jobject = new JSONObject(content);
                            // Success requires errorCode 0. A reply without the field reads as -1
                            // and takes the failure branch.
                            int code = jobject.optInt("errorCode", -1);

                            if (code == 0) {
                                // The registration ID and fingerprint are saved only on confirmed
                                // success, so after a failed post the next update sees a
                                // difference and tries again.
                                sharedPreferencesStorage.saveRegistrationId(registrationId);
                                sharedPreferencesStorage.savePushInfo(pushInfo);

                                if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
                                    // For an update, the world flag 1000110 (notice ON, game ON,
                                    // night notice OFF under the digit layout) is seeded only when
                                    // none is stored, so a choice the user already made for that
                                    // world is not overwritten.
                                    if (false == sharedPreferencesStorage.isContainPushAllowFlag(userKey, postWorldID)) {
                                        //저장된 allow flag가 없는 경우 allow flag를 110으로 설정 해줌.
                                        sharedPreferencesStorage.savePushAllowFlag(userKey, postWorldID, 1000110);
                                    }
                                } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
                                    if (true == sharedPreferencesStorage.isContainPushAllowFlag(userKey, postWorldID)) {
                                        // For a delete, the world's stored flag is set to -1
                                        // rather than removed.
                                        sharedPreferencesStorage.savePushAllowFlag(userKey, postWorldID, -1);
                                    }
                                }

                                responseOnUpdate(updatePushListener, result);
                                // The push log event is recorded only after a confirmed success,
                                // right after the listener has been called or queued.
                                ZalvovanLog.updatePush();
                            } else {
                                Result failureResult = new Result(65538,
                                        "Push update error code : " + code);
                                responseOnUpdate(updatePushListener, failureResult);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Result filureResult = new Result(196613, e.getMessage());
                            responseOnUpdate(updatePushListener, filureResult);
                        }
                    } else {
                        Result failureResult = new Result(65538, "Push update error "
                                + result);

                        responseOnUpdate(updatePushListener, failureResult);
                    }
                }
            };

            PushNetwork.postDevicesV3(pushUrl, registrationId, deviceKey, pushAllowFlag, userKey, gameToken,
                    Utils.getAppVersion(context), operateType, worldID, httpAsyncTaskListener);

            // The post above already received worldID as an argument, so resetting the field to
            // the session world here does not change that request or its callback.
            worldID = sessionImpl.getWorld();
        } else {
            // Nothing changed and no force was set, so success is reported without contacting the
            // server.
            Log.v(TAG, pushInfo + "\nall data is equals. not updated");

            final Result result = new Result(0, "Success");
            responseOnUpdate(updatePushListener, result);
        }
    }

    /**
     * server에 등록된 push 정보 획득
     *
     * @param context Context
     * @param getRegistedDataListener
     */
    public void getPushInfo(Context context, final GetRegistedDataListener getRegistedDataListener) {
        // Validation order: usePush, push URL, context, then a device key. The failures are
        // null-safe for the listener.
        boolean usePush = com.zalvovan.Configuration.getUsePush();

        if (false == usePush) {
            String msg = "usePush is false. If you use this API, set usePush true first";
            Log.e(TAG, msg);

            if (null != getRegistedDataListener) {
                final Result result = new Result(196611, msg);

                getRegistedDataListener.onReceived(result, null);
            }
            return;
        }

        boolean isExistPushUrl = isExistPushUrl();
        if (false == isExistPushUrl) {
            String msg = "Not initialized";
            Log.e(TAG, msg);

            if (null != getRegistedDataListener) {
                final Result result = new Result(65537, msg);

                getRegistedDataListener.onReceived(result, null);
            }
            return;
        }

        if (null == context) {
            String msg = "Context is null";
            Log.e(TAG, msg);

            if (null != getRegistedDataListener) {
                final Result result = new Result(196610, msg);

                getRegistedDataListener.onReceived(result, null);
            }
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            String msg = "pushUrl is null";
            Log.e(TAG, msg);

            if (null != getRegistedDataListener) {
                final Result result = new Result(196610, msg);

                getRegistedDataListener.onReceived(result, null);
            }
            return;
        }

        // Resolves the device key the same way updatePush does: the Android ID first, then the
        // session device key. If both are empty, an error is returned.
        String deviceKey = null;
        SessionImpl sessionImpl = SessionImpl.getInstance();
        deviceKey = Utils.getAndroidID(context);

        // AndroidID 획득 실패했을 경우 diviceKey를 사용한다.
        if (TextUtils.isEmpty(deviceKey)) {
            Log.w(TAG, "getPushInfo. AndroidID is null");
            deviceKey = sessionImpl.getDeviceKey();
        }

        if (TextUtils.isEmpty(deviceKey)) {
            String msg = "deviceKey is null";
            Log.e(TAG, msg);

            if (null != getRegistedDataListener) {
                final Result result = new Result(196610, msg);

                getRegistedDataListener.onReceived(result, null);
            }
            return;
        }

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String content) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jobject = new JSONObject(content);
                        int code = jobject.optInt("errorCode", -1);

                        if (code == 0) {
                            // The server's "device" object is handed over as is. A missing object
                            // throws JSONException and is reported as a parse failure with a null
                            // payload.
                            JSONObject pushInfo = jobject.getJSONObject("device");
                            Log.i(TAG, "pushInfo : " + pushInfo);
                            getRegistedDataListener.onReceived(result, pushInfo);
                        } else {
                            Result failureResult = new Result(65538,
                                    "get push data server error. errorCode : " + code);

                            getRegistedDataListener.onReceived(failureResult, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result failureResult = new Result(196613, e.getMessage());

                        getRegistedDataListener.onReceived(failureResult, null);
                    }
                } else {
                    // HTTP 통신 오류
                    getRegistedDataListener.onReceived(result, null);
                }
            }
        };

        PushNetwork.getDevicesV3(pushUrl, deviceKey, httpAsyncTaskListener);
    }

    /**
     * 지정한 플레이어들에게 푸시를 보낸다.
     *
     * @param context
     * @param message
     * @param toPlayerIDList
     * @param extras
     * @param listener
     */
    public void sendPush(final Context context, final String message, final List<String> toPlayerIDList,
                         final Map<String, Object> extras, final SendPushNotificationListener listener) {

        // Validation order: usePush, push URL, context, game code, push URL again, the session
        // game token, message, and a non-empty recipient list. The game token comes from the
        // session, not from the caller.
        boolean usePush = com.zalvovan.Configuration.getUsePush();

        if (false == usePush) {
            String msg = "usePush is false. If you use this API, set usePush true first";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196611, -109103, msg);
                listener.onSend(result);
            }
            return;
        }

        boolean isExistPushUrl = isExistPushUrl();
        if (false == isExistPushUrl) {
            String msg = "Not initialized";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(65537, -109002, msg);
                listener.onSend(result);
            }
            return;
        }

        if (null == context) {
            String msg = "Context is null";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196610, -109003, msg);
                listener.onSend(result);
            }
            return;
        }

        String gameCode = com.zalvovan.Configuration.getGameCode();
        if (TextUtils.isEmpty(gameCode)) {
            String msg = "gameCode is null";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196609, -109104, msg);
                listener.onSend(result);
            }
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            String msg = "pushUrl is null";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196609, -109002, msg);
                listener.onSend(result);
            }
            return;
        }

        // 게임 토큰
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String gameToken = sessionImpl.getGameToken();

        if (TextUtils.isEmpty(gameToken)) {
            String msg = "gameToken is null";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196609, -109001, msg);
                listener.onSend(result);
            }
            return;
        }

        if (TextUtils.isEmpty(message)) {
            String msg = "pushMessage is null or size 0";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196610, -109100, msg);
                listener.onSend(result);
            }
            return;
        }

        if ((null == toPlayerIDList) || (0 == toPlayerIDList.size())) {
            String msg = "toPlayerIDList is null or size 0";
            Log.e(TAG, msg);

            if (null != listener) {
                final Result result = new Result(196610, -109101, msg);
                listener.onSend(result);
            }
            return;
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        // "alert" is put first, then each extras entry, so an extras key named "alert" replaces
        // the message text. A JSONException is only printed, and whatever was added before it is
        // still sent.
        JSONObject messageJsonObject = new JSONObject();
        try {
            messageJsonObject.put("alert", message);

            if (null != extras) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    Object object = extras.get(key);
                    messageJsonObject.put(key, object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Recipients are joined with commas. Example: ["a", "b"] becomes "a,b". A null list
        // element is appended as the text "null".
        StringBuffer sb = new StringBuffer();
        for (String playerID : toPlayerIDList) {
            if (0 != sb.length())
                sb.append(",");

            sb.append(playerID);
        }

        // The sender is always the session's current player, and the message travels as a JSON
        // string.
        params.put("userKey", sessionImpl.getPlayerID());
        params.put("to", sb.toString());
        params.put("message", messageJsonObject.toString());

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String content) {

                if (result.isSuccess()) {
                    try {
                        JSONObject jobj = new JSONObject(content);
                        int errCode = jobj.optInt("errorCode", -1);
                        String errMessage = jobj.optString("errorMessage");

                        if (0 == errCode) {
                            listener.onSend(result);

                            // After success, the recipient IDs are recovered from the "to" value
                            // with spaces removed, and each one is logged separately.
                            String to = (String) params.get("to");
                            String[] userKeyList = to.replace(" ", "").split(",");

                            if (null != userKeyList) {
                                for (String userKey : userKeyList) {
                                    ZalvovanLog.sendPush(userKey);
                                }
                            }
                        } else {
                            Result returnResult = new Result(65538, errCode,
                                    "send push error. erorrCode : " + errCode + ", erorMessage : " + errMessage);
                            listener.onSend(returnResult);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result failureResult = new Result(196613, -109004, e.getMessage());

                        listener.onSend(failureResult);
                    }
                } else {
                    listener.onSend(result);
                }
            }
        };

        // The game code from Configuration and the session game token are sent alongside the
        // parameter map.
        PushNetwork.postMessagesInGame(pushUrl, gameCode, params, gameToken, httpAsyncTaskListener);
    }

    /**
     * 푸시를 강제로 업데이트 하도록 설정한다.
     * 로그인 시 다시 플레이어 정보를 저장할 수 있다.
     *
     * @param isForceUpdate true : 강제로 업데이트 설정, false : 하지 않음(기본값)
     */
    public void setIsForceUpdate(boolean isForceUpdate) {

        this.isForceUpdate = isForceUpdate;
    }

    /**
     * SDK에 포함된 푸쉬 UI를 이용할지 설정
     *
     * @param isUsePushUi true : 설정, false : 설정하지 않음
     */
    public void setIsUsePushUi(boolean isUsePushUi) {
        this.isUsePushUi = isUsePushUi;
    }

    /**
     * SDK에 포함된 푸쉬 UI를 사용하는 것이 설정되었는지 반환
     *
     * @return PushUI를 사용하기로 설정이 되었으면 true, 아니면 false
     */
    public boolean getIsUsePushUi() {

        return isUsePushUi;
    }

    /**
     * 디바이스 고유 키 반환
     *
     * @return 디바이스 고유 키
     */
    public String getRegistrationId() {

        return registrationId;
    }

    /**
     * 디바이스 고유 키 설정
     *
     * @param registrationId 디바이스 고유 키
     */
    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    /**
     * 정해진 시간동안 Notification 나오지 않도록 설정
     *
     * @param ignoreStartHour Notification 무시할 시작 시간. 0~24까지 값이 설정 가능
     * @param ignoreEndHour   Notification 무시할 종료 시간. 0~24까지 값이 설정 가능
     */
    public void setIgnoreTime(int ignoreStartHour, int ignoreEndHour) {

        // Each bound is checked independently, and 24 is accepted. Example: setIgnoreTime(22, 30)
        // stores 22 and 0.
        if (ignoreStartHour < 0 || 24 < ignoreStartHour) {
            Log.e(TAG, "Wrong value ignoreStartHour : " + ignoreStartHour + "\nset ignoreStartHour 0");
            ignoreStartHour = 0;
        }

        if (ignoreEndHour < 0 || 24 < ignoreEndHour) {
            Log.e(TAG, "Wrong value ignoreEndHour : " + ignoreEndHour + "\nset ignoreEndHour 0");
            ignoreEndHour = 0;
        }

        this.ignoreStartHour = ignoreStartHour;
        this.ignoreEndHour = ignoreEndHour;

        StringBuffer sb = new StringBuffer();
        sb.append("setIgnoreTime Called");
        sb.append("\nignoreStartHour : ").append(ignoreStartHour);
        sb.append("\nignoreEndHour : ").append(ignoreEndHour);
        Log.i(TAG, sb.toString());
    }

    /**
     * Notification ignore 시작 시간 반환
     *
     * @return 시작 시간
     */
    public int getIgnoreStartHour() {

        return ignoreStartHour;
    }

    /**
     * Notification ignore 종료 시간 반환
     *
     * @return 종료 시간
     */
    public int getIgnoreEndHour() {

        return ignoreEndHour;
    }

    private boolean isExistPushUrl() {
        // Checks only that pushUrl is non-empty, the state init leaves after a successful URL
        // lookup.
        return !TextUtils.isEmpty(pushUrl);
    }

    /**
     * local notification ID 생성
     *
     * @return 1씩 증가하는 notificationID
     */
    private int generateLocalNotificationID(Context context) {
        PushDataManager sharedPreferencesStorage = new PushDataManager(
                context);
        // Reads the last issued ID. A stored Integer.MAX_VALUE is reset to 0 so that adding 1
        // cannot overflow, and a stored 20140625 is moved to 20140626 so the reserved value is
        // skipped.
        int currentLocalNotificationID = sharedPreferencesStorage
                .loadCurrentLocalNotificationID();

        // 저장한 값이 int max값 이면 0으로 변경한다.

        if (Integer.MAX_VALUE <= currentLocalNotificationID) {
            Log.d(TAG, "Saved current Local Notification ID is max value. set default");
            currentLocalNotificationID = 0;
        }

        // 저장한 값이 예약된 요청 코드값과 같으면 다른값으로 사용한다.
        if (20140626 == currentLocalNotificationID + 1) {
            // A new ID that would be the reserved 20140626 becomes 20140627.
            currentLocalNotificationID = 20140626;

            StringBuffer sb = new StringBuffer();
            sb.append("Saved current Local Notification ID is already defined value. set another value.");
            sb.append("\ncurrent value : ").append(currentLocalNotificationID);
            sb.append("\nchanged value : ").append(currentLocalNotificationID);
            Log.d(TAG, sb.toString());
        }

        // Examples: saved 41 gives 42, saved 20140625 gives 20140627, and saved Integer.MAX_VALUE
        // gives 1. The value returned is also saved, so the next call continues from it.
        int localNotificationID = (currentLocalNotificationID + 1);

        Log.d(TAG, "Generate localNotificationID : "+localNotificationID);

        sharedPreferencesStorage.saveCurrentLocalNotificationID(localNotificationID);

        return localNotificationID;
    }

    /**
     * 각 notificationID 값으로 사용유무 값을 저장한다.
     *
     * @param isUse             사용유무
     * @param notificationID    ID
     */
    public void setUseLocalPushNotification(Context context, boolean isUse,
                                            int notificationID, final SetUsePushNotificationListener listener) {
        // Stores the flag for this notification ID and always reports success. listener is called
        // without a null check.
        PushDataManager sharedPreferencesStorage = new PushDataManager(
                context);

        sharedPreferencesStorage.saveUseLocalNotifications(isUse, notificationID);

        StringBuffer sb = new StringBuffer();
        sb.append("Saved usePushNotification use : ");
        sb.append(isUse);
        sb.append(", notificationID : ");
        sb.append(notificationID);
        Log.d(TAG, sb.toString());

        Result result = new Result(0, "Success");
        listener.onSet(result);
    }

    /**
     * 저장되어있는 ID들의 리스트를 반환해준다.
     * @param listener
     */
    public void getUseLocalPushNotificationList(Context context, GetUsePushNotificationListListener listener) {
        // The list is rebuilt from storage on every call, so it reflects all flags saved so far.
        List<UsePush> returnList = getUsePushList(context);

        Result result = new Result(0, "Success");
        listener.onGet(result, returnList);
    }

    /**
     * 저장된 리스트로 리스트를 만들어서 반환한다.
     * @return
     */
    private static List<UsePush> getUsePushList(Context context) {
        // Expects a JSON array of objects with isUse and notificationID. On a parse error, the
        // entries already read are kept and the partial list is returned. An empty stored string
        // yields an empty list.
        PushDataManager sharedPreferencesStorage = new PushDataManager(context);
        String saveUseLocalNotifications = sharedPreferencesStorage.loadUseLocalNotifications();

        List<UsePush> returnList = new ArrayList<UsePush>();

        if (!TextUtils.isEmpty(saveUseLocalNotifications)) {
            try {
                JSONArray array = new JSONArray(saveUseLocalNotifications);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    boolean isUse = object.getBoolean("isUse");
                    int notificationID = object.getInt("notificationID");

                    UsePush obj = new UsePush(notificationID, isUse);
                    returnList.add(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return returnList;
    }

    /**
     * 사용유무 리스트를 loop 돌면서 원하는 notification이 있는지 찾은 후, 사용유무 값을 return해 준다.
     *
     * @param notificationID
     *            : 조회하고 싶은 notificationID
     * @return
     */
    public static boolean isCanUseLocalNotification(Context context, int notificationID) {
        // IDs absent from the list are allowed. The answer is false only when an entry for this ID
        // has isUse false, so if duplicate entries exist, any false one wins.
        List<UsePush> list = getUsePushList(context);

        for (UsePush setting : list) {
            // use list를 loop 돌면서 원하는 notificationID 값이 있는지 찾는다.
            int savedNotificationID = setting.getNotificationID();

            if (savedNotificationID == notificationID && !setting.isUse()) {
                return false;
            }
        }

        return true;
    }

    /**
     * 푸시 설정 여부 return
     *
     * @param context
     * @return
     */
    public static boolean isCanUseNotification(Context context) {
        // Returns false only when the stored player-wide flag equals PUSH_CONFIG_OFF exactly; any
        // other stored value, including the offset flags, returns true.
        PushDataManager dataManager = new PushDataManager(context);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        int currentAllowFlag = dataManager.loadPushAllowFlag(sessionImpl.getPlayerID());

        boolean chatPush = true;

        if (PUSH_CONFIG_OFF == currentAllowFlag) {
            chatPush = false;
        }

        return chatPush;
    }

    /**
     * Local notification을 등록한다.
     *
     * @param context               Context
     * @param sec                   시간(초)
     * @param message               메시지
     * @param notificationId        notification id 값
     * @param soundFileName         setDefaults에 따라 custom sound가 필요시 이값에 값을 넣는다.[ex]File name : custom.wav -> soundFileName : custom
     * @param extras                Key, Value script
     * @return  noti id or -1
     */
    public int setLocalNotification(final Context context, final int sec,
                                    final String message, final int notificationId,
                                    final String soundFileName, final Map<String, Object> extras) {
        /**
         * shared preference에 저장되어있는 usePushNotificationList 사용유무값을 체크해서 값이 true가
         * 아닌 경우는 notification을 생성해 주지 않는다.
         */
        boolean isCanUseLocalNotification = isCanUseLocalNotification(context, notificationId);

        // notificationID 값으로 flag값이 설정되어 있고, false 값일 경우 return을 -1 return
        if (false == isCanUseLocalNotification) {
            // A disabled notification ID is rejected with -1 before any intent or alarm is
            // created.
            StringBuffer sb = new StringBuffer();
            sb.append("Can not excute setLocalNotification. cause of setting.");
            sb.append("\nnotificationId=").append(notificationId);
            sb.append(", isUse=false");
            Log.d(TAG, sb.toString());

            return -1;
        }

        Intent intent = null;

        // The net.zalvovan.local.push.custom meta-data can name a replacement service class. An
        // unknown class name falls back to LocalPushService, and cancelLocalNotification resolves
        // the class the same way so its PendingIntent matches.
        String customPushClass = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
        // An empty meta-data value uses LocalPushService directly. A class name that cannot be
        // loaded is logged and also falls back to LocalPushService.
        if (TextUtils.isEmpty(customPushClass)) {
            intent = new Intent(context, LocalPushService.class);
        } else {
            try {
                intent = new Intent(context, Class.forName(customPushClass));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "set Zalvovan LocalPushService");
                intent = new Intent(context, LocalPushService.class);
            }
        }

        // 서비스로 넘길 메시지와 값 설정
        intent.putExtra("message", message);
        // The message, notification ID and sound name are put before the extras, so an extras key
        // with the same name overwrites them.
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("soundFileName", soundFileName);

        // key, vlaue를 파싱해서 넘겨준다.
        if (null != extras) {
            // String, Integer, Long and Boolean keep their types. Any other value is stored as
            // text via String.valueOf, so a null value becomes "null".
            Set<String> keyset = extras.keySet();
            for (String key : keyset) {
                Object object = extras.get(key);

                if (object instanceof String) {
                    String value = (String) object;
                    intent.putExtra(key, value);
                } else if (object instanceof Integer) {
                    int value = (Integer) object;
                    intent.putExtra(key, value);
                } else if (object instanceof Long) {
                    long value = (Long) object;
                    intent.putExtra(key, value);
                } else if (object instanceof Boolean) {
                    boolean value = (Boolean) object;
                    intent.putExtra(key, value);
                } else {
                    intent.putExtra(key, String.valueOf(object));
                }
            }
        }

        // 고유한 localNotificationID 값을 생성한다.
        int localNotificationID = generateLocalNotificationID(context);

        // The generated ID, not notificationId, is the request code. cancelLocalNotification must
        // receive this returned ID for its PendingIntent to match, and FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing match.
        PendingIntent pendingIntent = PendingIntent.getService(context,
                localNotificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // AlarmManager 시작
        long currentTimeMillis = System.currentTimeMillis();
        // 1000L forces long arithmetic, so large second counts do not overflow int. Example: sec
        // 60 gives now + 60000 ms. A negative sec gives a trigger time before now and a -1 return.
        long triggerAtMillis = currentTimeMillis + sec * 1000L;

        // triggerAtMillis값이 초과되어서 값이 override 되는 경우 return
        if (currentTimeMillis > triggerAtMillis) {
            Log.e(TAG, "Can not excute setLocalNotification. cause of paramter[sec]. sec is too big.");
            return -1;
        }

        AlarmManager alarmManager;

        try {
            alarmManager = (AlarmManager) context
                    .getSystemService(Activity.ALARM_SERVICE);
            // RTC_WAKEUP fires at wall-clock time and wakes the device. A SecurityException here
            // returns -1 after the ID has already been generated and saved.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis,
                    pendingIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
            return -1;
        }

        StringBuffer sb = new StringBuffer();

        sb.append("alarmManager setting.");
        sb.append("\ncurrentTimeMillis : ").append(currentTimeMillis);
        sb.append("\ntriggerAtMillis : ").append(triggerAtMillis);
        sb.append("\nlocalNotificationID : ").append(localNotificationID);

        Log.d(TAG, sb.toString());

        // The returned ID is the handle a caller needs for cancelLocalNotification.
        return localNotificationID;
    }

    /**
     * Local notification cancel
     *
     * @param context
     *            Context
     * @param id
     *            cancel notification id
     * @return boolean : true : 성공, false : 실패
     */
    public boolean cancelLocalNotification(Context context, int id) {

        Intent intent = null;

        // The service class is resolved exactly as in setLocalNotification, so the intent targets
        // the same component and the PendingIntent can match the scheduled one.
        String customPushClass = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
        if (TextUtils.isEmpty(customPushClass)) {
            intent = new Intent(context, LocalPushService.class);
        } else {
            try {
                intent = new Intent(context, Class.forName(customPushClass));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "set Zalvovan LocalPushService");
                intent = new Intent(context, LocalPushService.class);
            }
        }

        // pending intent 생성
        PendingIntent pendingIntent = PendingIntent.getService(context, id, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

        Log.v(TAG, "Cancel local notification success");

        // Always returns true; it does not report whether an alarm with this ID was actually
        // scheduled.
        return true;
    }

    /**
     * 상태바에 노출되어 있는 모든 Notification을 지워준다.
     */
    public void deleteAllNotification(Context context) {
        // Clears every notification this app currently shows, whether it came from a local alarm
        // or a server push.
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private void migratePush(final MigratePushListener listener) {

        // A one-time step that copies the server's allow settings into local storage before
        // updatePush sends its flag. Every path calls onMigrated exactly once, so the update
        // always proceeds.
        final Context context = ActivityManager.getInstance().getApplicationContext();
        final PushDataManager sharedPreferencesStorage = new PushDataManager(
                context);

        boolean migrate = sharedPreferencesStorage.loadMigrate();

        if (true == migrate) {
            listener.onMigrated();
            return;
        }

        // With no registration ID there is nothing to query, so migration is marked done without a
        // server call.
        if (TextUtils.isEmpty(registrationId)) {
            sharedPreferencesStorage.saveMigrate(true);

            listener.onMigrated();
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        final String userKey = sessionImpl.getPlayerID();

        requestAllowPush(context, userKey, new GetAllowPushNotificationListener() {

            @Override
            public void onGet(Result result, AllowPushNotification notice,
                              AllowPushNotification game, AllowPushNotification nightNotice) {
                if (result.isSuccess()) {
                    // requestAllowPush reports only ON or OFF, so the flag comes out the same
                    // whatever was stored before. Example: all three true gives 1000111, saved
                    // under the session player.
                    int flag = generateAllowCode(notice, game, nightNotice);
                    sharedPreferencesStorage.savePushAllowFlag(userKey, flag);
                    sharedPreferencesStorage.saveMigrate(true);

                    listener.onMigrated();
                } else {
                    // On failure, migration is not marked done, so the next updatePush retries it;
                    // the update still goes ahead with whatever flag is stored.
                    listener.onMigrated();
                }
            }
        });
    }

    /**
     * 초기화시 callback
     */
    public interface InitializeListener {
        /**
         * 초기화 이후 호출됨
         *
         * @param result 초기화 결과
         */
        void onInitialized(Result result);
    }

    /**
     * 서버에 푸쉬 수신을 위한 값를 업데이트 시 필요한 callback
     */
    public interface UpdatePushListener {
        /**
         * Push 갱신 이후 호출됨
         *
         * @param result 갱신 결과
         */
        void onUpdated(Result result);
    }

    /**
     * 서버에 등록된 push data를 받을 때 필요한 callback
     */
    public interface GetRegistedDataListener {
        /**
         * 서버에 등록한 푸쉬정보 수신 이후 호출됨
         *
         * @param result  수신 결과
         * @param pushObj 푸시 설정 값
         */
        void onReceived(Result result, JSONObject pushObj);
    }

    /**
     * Data Migrate를 위한 callback
     */
    public interface MigratePushListener {
        /**
         * Migrate 이후 호출됨
         */
        void onMigrated();
    }
}
