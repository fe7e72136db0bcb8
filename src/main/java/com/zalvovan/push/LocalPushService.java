/*
 * Shows one local notification each time an alarm starts the service. onStartCommand reads the id,
 * checks PushImpl's global and per-id settings and the quiet hours again, and only then calls
 * notify. notify builds the notification from the intent's message, badge and sound extras. Each
 * start is stopped by its own startId, and START_NOT_STICKY means the system does not restart the
 * service on its own after it is killed.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.util.Utils;

import java.util.Calendar;

/**
 * PushImpl.setLocalNotification의 알람이 시작하는 서비스. intent extras로 notification을 띄운다.
 */
public class LocalPushService extends Service {
    private static final String CHANNEL_ID = "local_push";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without this extra uses id 0, which then also serves as the notification id
        // and the PendingIntent request code.
        int notificationId = intent.getIntExtra("notificationId", 0);

        // The settings may have changed since the alarm was set, so they are checked again here.
        if (PushImpl.isCanUseNotification(this) && PushImpl.isCanUseLocalNotification(this, notificationId)
                && !isIgnoreTime()) {
            notify(intent, notificationId);
        } else {
            Log.d(PushImpl.TAG, "local notification off. notificationId=" + notificationId);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Whether the current hour lies in PushImpl.setIgnoreTime's [start, end), past midnight when start > end. */
    private static boolean isIgnoreTime() {
        int start = PushImpl.getInstance().getIgnoreStartHour();
        int end = PushImpl.getInstance().getIgnoreEndHour();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Worked cases: start 9 and end 18 block 9:00 to 17:59; start 22 and end 7 block hours
        // 22–23 and 0–6; equal hours block nothing.
        return start < end ? start <= hour && hour < end : end < start && (start <= hour || hour < end);
    }

    private void notify(Intent intent, int notificationId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence title = getPackageManager().getApplicationLabel(getApplicationInfo());

        // A tap opens the launcher activity with every extra of the alarm, deeplink included.
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(getPackageName()).putExtras(intent);
        // The notification id is the request code, so each id has its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the same id fires again.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Notification channels are needed from API 26, and the app label also serves as the
            // channel name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(contentIntent)
                .setNumber(intent.getBooleanExtra("badge", false) ? 1 : 0)
                .setAutoCancel(true);

        // soundFileName names res/raw/<soundFileName> (custom.wav -> custom); empty uses the
        // default sound.
        String soundFileName = intent.getStringExtra("soundFileName");
        // A result of 0 is handled like an empty name, which falls back to the default sound,
        // vibration and lights.
        int soundId = TextUtils.isEmpty(soundFileName) ? 0 : Utils.getResourceId(this, "raw", soundFileName);
        if (soundId == 0) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        } else {
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + soundId));
        }

        // Posting with an id that is already shown replaces that notification rather than adding a
        // second one.
        manager.notify(notificationId, builder.build());
    }
}
