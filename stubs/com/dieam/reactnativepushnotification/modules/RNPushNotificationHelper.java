// Stand-in for the scheduling part of the push-notification library, in the build made for this
// app (a Context constructor, "actionsTexts"), which no registry serves. Written for this project:
// it sets and cancels the exact alarms; showing the notification when one fires, its buttons and
// the repeats are the library's and are not stood in here.
package com.dieam.reactnativepushnotification.modules;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class RNPushNotificationHelper {
    private static final String SCHEDULED = "RNPushNotificationHelper.scheduled";

    private final Context context;
    // The ids of the alarms set and not yet cancelled, kept across helpers and restarts.
    private final SharedPreferences scheduled;

    public RNPushNotificationHelper(Context context) {
        this.context = context;
        this.scheduled = context.getSharedPreferences(SCHEDULED, Context.MODE_PRIVATE);
    }

    /** An exact alarm at the bundle's "fireDate" (ms), keyed by its numeric "id" and carrying it. */
    public void sendNotificationScheduled(Bundle bundle) {
        String id = bundle.getString("id");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id),
                intent().putExtra("notification", bundle), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, (long) bundle.getDouble("fireDate"), pendingIntent);
        scheduled.edit().putBoolean(id, true).commit();
    }

    public void cancelScheduledNotification(String id) {
        if (scheduled.contains(id)) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), intent(),
                    PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
                pendingIntent.cancel();
            }
            scheduled.edit().remove(id).commit();
        }
    }

    public void cancelAllScheduledNotifications() {
        for (String id : scheduled.getAll().keySet()) {
            cancelScheduledNotification(id);
        }
    }

    // Equal for every id; the request code tells the alarms apart.
    private Intent intent() {
        return new Intent(context.getPackageName() + ".SCHEDULED_NOTIFICATION").setPackage(context.getPackageName());
    }
}
