/*
 * Drives the single-habit widgets. A normal update redraws the given widgets. A HABIT_ROW_CLICKED
 * broadcast, carrying "habit" and "widgetId" extras, cycles today's result for that habit from
 * none or NEUTRAL to SUCCESS, then FAIL, then NEUTRAL, and saves it. It then redraws the tapped
 * widget, every single widget bound to the habit and all list widgets, and reschedules
 * notifications. Any other broadcast reschedules the next update, redraws all single widgets and
 * reschedules notifications.
 */
package lt.zalvanor.newhabit.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.room.Room;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Habit;
import lt.zalvanor.newhabit.widget.data.models.Single;
import lt.zalvanor.newhabit.widget.data.models.Tracking;

public class SingleWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetFunctions.renderSingleWidgets(context, appWidgetIds, appWidgetManager);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes standard widget broadcasts to onUpdate, so an update broadcast
        // also falls through to the else branch below.
        super.onReceive(context, intent);
        if ("lt.zalvanor.newhabit.HABIT_ROW_CLICKED".equals(intent.getAction())) {
            Date dateToday = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String dateTodayString = simpleDateFormat.format(dateToday);

            AppDatabase db = Room.databaseBuilder(context,
                    AppDatabase.class, "database-name").allowMainThreadQueries().build();

            String habitId = intent.getExtras().getString("habit");
            int widgetId = intent.getExtras().getInt("widgetId");

            // No row is created here; a tap only changes a tracking that already exists for today.
            Tracking tracking = db.trackingsDao().findByHabitAndDate(habitId, dateTodayString);

            Habit habit = db.habitsDao().findById(habitId);

            // Tracking and habit must exist and the habit must not be paused
            if (habit != null && !habit.paused && tracking != null){
                // A null result is treated like NEUTRAL and becomes SUCCESS.
                if (tracking.result != null && !tracking.result.equals("NEUTRAL")) {
                    // Cycle to the next result
                    if (tracking.result.equals("SUCCESS")) {
                        tracking.result = "FAIL";
                        tracking.sendToBundle = true;
                        tracking.value = WidgetFunctions.getGoal(habit.frequency, habit.type, "FAIL");
                    } else if (tracking.result.equals("FAIL")) {
                        tracking.result = "NEUTRAL";
                        // Returning to NEUTRAL clears the value, so no goal amount stays attached
                        // to an untracked day.
                        tracking.value = null;
                        tracking.sendToBundle = true;
                    }
                } else { // Make result success
                    tracking.result = "SUCCESS";
                    tracking.sendToBundle = true;
                    tracking.value = WidgetFunctions.getGoal(habit.frequency, habit.type, "SUCCESS");
                }

                // Writes the changed row back under the same habit and date.
                db.trackingsDao().insert(tracking);
            }

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The tapped widget is redrawn even when nothing changed, such as for a paused habit.
            WidgetFunctions.renderSingleWidgets(context, new int[] {widgetId}, appWidgetManager);

            List<Single> singles = db.singleDao().getByHabit(habitId);
            int[] singles_ids = new int[singles.size()];
            for (int i  = 0; i < singles.size(); i++) {
                singles_ids[i] = singles.get(i).widget;
            }
            // Closed before rendering; the render helpers receive only the context and widget ids.
            db.close();
            WidgetFunctions.renderSingleWidgets(context, singles_ids, appWidgetManager);

            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // List widgets show every habit, so they are redrawn too after a result changes.
            WidgetFunctions.renderListWidgets(context, appWidgetIds, appWidgetManager);

            // Rescheduling uses the new result, so a day just marked done gets its reminder moved
            // to the next period.
            new ScheduleNotificiations(context, dateTodayString).execute();

        } else {
            // Any other broadcast: reschedule the next update
            WidgetFunctions.scheduleNextUpdate(context, true, true);

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Update widgets
            ComponentName thisWidget = new ComponentName(context, SingleWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            WidgetFunctions.renderSingleWidgets(context, appWidgetIds, appWidgetManager);

            // Update notifications
            Date dateToday = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String dateTodayString = simpleDateFormat.format(dateToday);

            new ScheduleNotificiations(context, dateTodayString).execute();
        }

    }
}
