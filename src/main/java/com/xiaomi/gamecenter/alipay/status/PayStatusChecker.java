/*
 * Polls once a second for whether the host app's task has the Alipay payment window on top, and
 * queues one status report each time that window appears. init creates the single instance, whose
 * constructor starts the shared timer. The timer task runs checkTopActivity, which uses
 * payActivityShown so a report fires only on the transition into the window. Reports run one at a
 * time on a single-thread executor through StatusReportTask, which reads the context, app id and
 * helper methods here. Apps whose package is in knownPackages are never reported.
 */
package com.xiaomi.gamecenter.alipay.status;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cynovia.common.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PayStatusChecker {
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    private static final String FLYBIRD_ACTIVITY = "com.alipay.android.app.flybird.ui.window.FlyBirdWindowActivity";
    
    private static final String REPORT_URL = "https://data.game.xiaomi.com/1px.gif";
    static final String KEY_REPORT_URL = "com.xiaomi.gamecenter.alipay.status.PayStatusChecker.reportUrl";
    
    /**
     * Static and created only by the first constructor, so a single polling thread serves the
     * process and checks the instance that created it.
     */
    private static Timer sharedTimer;
    
    private static Map<String, String> knownPackages = new HashMap<String, String>();
    static {
        knownPackages.put("com.xiaomi.gamecenter.sdk.service", "SDK");
        knownPackages.put("com.xiaomi.gamecenter", "游戏中心");
        knownPackages.put("com.wali.live", "直播");
    }
    
    private static volatile PayStatusChecker instance;
    Context context;
    String appId;
    private ActivityManager activityManager;
    /**
     * True while the payment window is taken to be on top; cleared in isPaymentActivity once this
     * app's task shows another activity.
     */
    private boolean payActivityShown = false;
    private volatile boolean suspended = false;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    
    
    public PayStatusChecker(Context context, String appId){
        this.context = context;
        this.appId = appId;
        activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if( sharedTimer == null){
            sharedTimer = new Timer();
            sharedTimer.schedule(new PollTimerTask(), 0, 1000 );
            sharedTimer.purge();
        }
    }
    
    private class PollTimerTask extends TimerTask{
        @Override
        public void run() {
            try{
                checkTopActivity();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns a value from 1 to i inclusive; i must be positive.
     */
    private int randomInRange(int i) {
        Random random = new Random();
        return random.nextInt(i) + 1;
    }
    
    public static PayStatusChecker getInstance() {
        if (instance == null) {
            throw new IllegalStateException("please HyWxWapPay.init()" + " in application before use this method"
                    );
        }
        return instance;
    }
    
    /**
     * Returns the version code as text, or "unknown" if the package lookup throws.
     */
    String getVersionCode(Context context) {
        String name = "unknown";
        String packageName = null;
        try {
            packageName = context.getApplicationInfo().packageName;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                name = String.valueOf(packageInfo.versionCode);
            }
        } catch (Exception e) {
        }
        return name;
    }
    
    /**
     * Only the first call has an effect; later calls keep the original context and app id.
     */
    public static void init(Context context, String appId) {
        if (instance == null) {
            instance = new PayStatusChecker(context, appId);
        }
    }
    
    /**
     * Adds p1, a random slice of the hash of "deviceId_appkey", and p2, that slice's start and
     * length as "start.length". For a 40-character hash with random1 = 5 and random2 = 12, p1 is
     * characters 5 to 16 and p2 is "5.12". Nothing is added when the map is null or either id is
     * empty.
     */
    final void addSplitParams(HashMap<String, String> result, String deviceId, String appkey) {
        if ((result == null) || (TextUtils.isEmpty(deviceId)) || (TextUtils.isEmpty(appkey))) {
            return;
        }
        String hash = HashUtils.hash((deviceId + "_" + appkey).getBytes());
        int random1 = randomInRange(20);
        int random2 = randomInRange(hash.length() - random1);
        String p1 = hash.substring(random1, random1 + random2);
        String p2 = random1 + "." + random2;
        result.put("p1", p1);
        result.put("p2", p2);
    }
    
    /**
     * Apart from the check, this clears payActivityShown when the top activity is anything else,
     * so the next appearance counts as new.
     */
    private boolean isPaymentActivity(ComponentName taskTopActivity) {
        boolean result = false;
        String packagename = taskTopActivity.getPackageName();
        String classname = taskTopActivity.getClassName();
        if (TextUtils.equals(packagename, ALIPAY_PACKAGE)
                && TextUtils.equals(classname, FLYBIRD_ACTIVITY)) {
            result = true;
        } else if (payActivityShown) {
            payActivityShown = false;
        }
        return result;
    }
    
    final String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    
    /**
     * getRunningTasks(1) gives only the front task. isPaymentActivity runs only when this app's
     * package is the task's base, so the flag resets only while this app's task is in front.
     */
    private void checkTopActivity() {
        List<ActivityManager.RunningTaskInfo> appTask = activityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo topTask = appTask.get(0);
        if(!knownPackages.containsKey(context.getPackageName())){
            ComponentName baseActivity = topTask.baseActivity;
            if(TextUtils.equals(context.getPackageName(), baseActivity.getPackageName())
                    && isPaymentActivity(topTask.topActivity)){
                if(!payActivityShown){
                    payActivityShown = true;
                    // While suspended the transition is still recorded, so that appearance is
                    // never reported, even after resuming.
                    if(!suspended){
                        reportIfNeeded();
                    }
                }
            }
        }
    }
    
    private void reportIfNeeded(){
        String packageName = context.getPackageName();
        if(!TextUtils.isEmpty(packageName) && !knownPackages.containsKey(packageName)){
            executor.execute(new StatusReportTask(this, packageName));
        }
    }

    /**
     * REPORT_URL unless the meta-data KEY_REPORT_URL names another.
     */
    String getReportUrl() {
        String url = Log.getStringFromMetadata(context, KEY_REPORT_URL);
        return url != null ? url : REPORT_URL;
    }

    /**
     * Volatile because the timer thread reads the value that callers write here; polling continues
     * while suspended.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }
}
