/*
 * Schedules and cancels the single alarm that triggers the next background fingerprint refresh.
 * setContext must run first, since both operations need the context and the AlarmManager it looks
 * up; setExpTime supplies the delay used by the next schedule.
 */
package com.brivavia.android.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brivavia.android.tool.BSLog;

public class FingerprintUpdateManager {
    private AlarmManager alarmManager;
    private Context context;
    /**
     * Delay in milliseconds added to the current time; 0 means no alarm is set.
     */
    private long expTime;

    private static class SingletonHolder {
        public static final FingerprintUpdateManager instance = new FingerprintUpdateManager();
    }

    public static FingerprintUpdateManager getInstance() {
        return SingletonHolder.instance;
    }

    public void setExpTime(long expTime) {
        this.expTime = expTime;
    }

    public void setContext(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void sendNextUpdateBroadcast() {
        if (context != null && alarmManager != null) {
            // Example: expTime 3600000 schedules the broadcast one hour after this call.
            if (expTime == 0) {
                BSLog.w("Interval Time too close");
                return;
            }

            BSLog.d("Start Sending Next Update Broadcast");

            Intent intent = new Intent(context, FingerprintUpdateReceiver.class);
            intent.putExtra("TAG", "BSFIT");
            // Same receiver class and request code 0 as in cancel, so both yield a matching
            // PendingIntent; setting again replaces any earlier alarm for it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + expTime, pendingIntent);
        } else {
            BSLog.e("Start Sending Next Update Broadcast failed");
        }
    }

    public void cancelNextUpdateBroadcast() {
        if (context != null && alarmManager != null) {
            BSLog.d("Cancel Sending Next Update Broadcast");

            Intent intent = new Intent(context, FingerprintUpdateReceiver.class);
            intent.putExtra("TAG", "BSFIT");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            alarmManager.cancel(pendingIntent);
        } else {
            BSLog.e("Start Sending Next Update Broadcast failed");
        }
    }
}
