/*
 * Handles a tap on the SUCCESS or FAIL action of a habit reminder notification. It records today's
 * result for the habit in the Room database, redraws all list widgets and every single widget
 * bound to that habit, and dismisses the shown notification. It then rebuilds all scheduled
 * reminders through ScheduleNotificiations. The habit id comes from the "userInfo" bundle nested
 * in the "notification" extra. The shown notification's id is read from the outer bundle.
 */
package lt.zalvanor.newhabit.widget;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.room.Room;

import com.dieam.reactnativepushnotification.modules.RNPushNotificationHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Habit;
import lt.zalvanor.newhabit.widget.data.models.Single;
import lt.zalvanor.newhabit.widget.data.models.Tracking;

public class NotificationReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("notification");
        Bundle data = bundle.getBundle("userInfo");

        // Without userInfo there is no habit id, so nothing is recorded and no widget or
        // notification is touched.
        if (data == null)
            return;

        String action = intent.getAction();

        AppDatabase db = Room.databaseBuilder(context,
                AppDatabase.class, "database-name").allowMainThreadQueries().build();

        RNPushNotificationHelper helper = new RNPushNotificationHelper(context);
        // The intent's int "id" (0 when absent) is turned into a string to cancel the matching
        // scheduled entry.
        String id = String.valueOf(intent.getIntExtra("id", 0));
        helper.cancelScheduledNotification(id);

        String habitId = data.getString("habitId");
        String bundleId = bundle.getString("id");

        Date dateToday = new Date();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Same yyyy-MM-dd format that trackings are looked up by elsewhere, so this row counts as
        // today's.
        String dateTodayString = simpleDateFormat.format(dateToday);

        Tracking tracking = new Tracking();
        tracking.habit = habitId;
        tracking.sendToBundle = true;

        tracking.date = dateTodayString;

        // A missing habit still produces a tracking row, only without a value.
        Habit habit = db.habitsDao().findById(habitId);

        // For any other action, result and value keep the Tracking defaults and the row is still
        // inserted.
        if ("lt.zalvanor.newhabit.FAIL".equals(action))  {
            tracking.result = "FAIL";
            if (habit != null) {
                tracking.value = WidgetFunctions.getGoal(habit.frequency, habit.type, "FAIL");
            }
        } else if ("lt.zalvanor.newhabit.SUCCESS".equals(action)) {
            tracking.result = "SUCCESS";
            if (habit != null) {
                tracking.value = WidgetFunctions.getGoal(habit.frequency, habit.type, "SUCCESS");
            }
        }

        db.trackingsDao().insert(tracking);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        WidgetFunctions.renderListWidgets(context, appWidgetIds, appWidgetManager);

        // Single rows map widget ids to habits, so only the single widgets showing this habit are
        // redrawn.
        List<Single> singles = db.singleDao().getByHabit(habitId);
        int[] singles_ids = new int[singles.size()];
        for (int i  = 0; i < singles.size(); i++) {
            singles_ids[i] = singles.get(i).widget;
        }
        WidgetFunctions.renderSingleWidgets(context, singles_ids, appWidgetManager);

        // Closed before rescheduling, which opens its own database instance on a background
        // thread.
        db.close();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // bundleId must be a decimal integer string; otherwise Integer.parseInt throws
        // NumberFormatException.
        notificationManager.cancel(Integer.parseInt(bundleId));

        new ScheduleNotificiations(context, dateTodayString).execute();
    }
}
