/*
 * Rebuilds every scheduled reminder from scratch on a background thread. It cancels all scheduled
 * notifications and reads the stored texts and sound name from the actions table. It then
 * schedules one weekly general reminder, plus one repeating notification for each reminder time of
 * each habit. EVERY_DAY and DAYS_PER habits repeat daily. SPECIFIC habits with MONTH repeat
 * monthly on each listed day of the month, and other SPECIFIC habits repeat weekly on each listed
 * weekday. A first fire time is pushed one period ahead when it has already passed or that day
 * already has a non-NEUTRAL tracking.
 */
package lt.zalvanor.newhabit.widget;

import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.room.Room;

import com.dieam.reactnativepushnotification.modules.RNPushNotificationHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Actions;
import lt.zalvanor.newhabit.widget.data.models.Habit;
import lt.zalvanor.newhabit.widget.data.models.Tracking;

public class ScheduleNotificiations extends AsyncTask<Void, Void, Void> {

    Context context;
    /**
     * Expected as yyyy-MM-dd so it matches Tracking.date when today's trackings are loaded.
     */
    String todaysDate;

    public ScheduleNotificiations(Context c, String todaysDate) {
        context = c;
        this.todaysDate = todaysDate;
    }

    @Override
    protected Void doInBackground(Void... voids) {

         RNPushNotificationHelper helper = new RNPushNotificationHelper(context);
         // Cancelling first makes each run replace the previous set instead of adding to it. The
         // new entries are only posted afterwards by schedule.
         helper.cancelAllScheduledNotifications();

         AppDatabase db = Room.databaseBuilder(context,
            AppDatabase.class, "database-name").allowMainThreadQueries().build();

        // Notification texts stored by the app
        Actions title_b = db.actionsDao().get("REMINDER_TITLE");
         // A missing key leaves the title, message and sound as empty strings, while the button
         // texts fall back to "Done" and "Not today".
         String title_message = "";
         if (title_b != null)
             title_message = title_b.value;

        Actions reminder_b = db.actionsDao().get("REMINDER_MESSAGE");
        String reminder_message = "";
        if (reminder_b != null)
            reminder_message = reminder_b.value;

        Actions notification_b = db.actionsDao().get("NOTIFICATION_MESSAGE");
        String notification_message = "";
        if (notification_b != null)
            notification_message = notification_b.value;

        Actions sound_name_b = db.actionsDao().get("SOUND_NAME");
        String sound_name = "";
        if (sound_name_b != null)
            sound_name = sound_name_b.value;

        Actions fail_button_text_b = db.actionsDao().get("FAIL_BUTTON_TEXT");
        String fail_button_text = "Not today";
        if (fail_button_text_b != null)
            fail_button_text = fail_button_text_b.value;

        Actions success_button_text_b = db.actionsDao().get("SUCCESS_BUTTON_TEXT");
        String success_button_text = "Done";
        if (success_button_text_b != null)
            success_button_text = success_button_text_b.value;

        // Success text first, fail text second, matching the order of the "actions" array; with
        // the defaults this gives ["Done", "Not today"].
        String actions_texts = "[\"" + success_button_text + "\", \"" + fail_button_text + "\"]";


        // General reminder, repeated weekly starting in one day
         WritableMap notification = Arguments.createMap();
         // A fixed id keeps schedule from assigning a random one to this reminder.
         notification.putString("id", "123");
         notification.putString("title", title_message);
         notification.putString("message", reminder_message);
         notification.putString("soundName", sound_name);
         notification.putString("repeatType", "week");
         // INTERVAL_DAY is 86,400,000 ms, so the first weekly reminder fires 24 hours from now.
         notification.putDouble("fireDate", System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

         schedule(helper, notification);

         // Loaded once and used only by the daily branch; the SPECIFIC branches query each target
         // date separately.
         List<Tracking> todaysTrackings = db.trackingsDao().getAllByDate(todaysDate);
         List<Habit> habits = db.habitsDao().getAll();

        Calendar calendar = Calendar.getInstance();
        // With Monday as the first day, the DAY_OF_WEEK set below lands on the Monday of the
        // current week. For example, on a Sunday it moves back six days rather than forward one.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);

        Date dateToday = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        for (Habit habit: habits) {
            if (habit.reminderTime != null) {
                // Reminder times are semicolon-separated HH:mm entries; "08:00;20:30" schedules
                // two notifications per period.
                String[] reminderTimes = habit.reminderTime.split(";");
                boolean trackingExists = false;

                // Counts as tracked only when one of today's rows for this habit has a result
                // other than null or NEUTRAL.
                for (Tracking tracking: todaysTrackings) {
                    if (tracking.habit.equals(habit.uid) && tracking.result != null && !tracking.result.equals("NEUTRAL")) {
                        trackingExists = true;
                        break;
                    }
                }

                String dateTodayString;
                String[] timeSplit;
                // Matched with contains and checked before SPECIFIC, so a frequency string holding
                // both tokens takes this branch.
                if (habit.frequency.contains("EVERY_DAY") || habit.frequency.contains("DAYS_PER")) {
                    for (String reminderTime: reminderTimes) {
                        timeSplit = reminderTime.split(":");
                        calendar.setTime(dateToday);
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSplit[0]));
                        calendar.set(Calendar.MINUTE, Integer.parseInt(timeSplit[1]));
                        calendar.set(Calendar.SECOND, 0);

                        // For example, a reminder at 08:00 checked at 09:15 fires first tomorrow
                        // at 08:00. The same happens at 07:00 if today is already tracked.
                        if (trackingExists || dateToday.after(calendar.getTime()))
                            calendar.add(Calendar.DATE, 1);

                        WritableMap notification_object = Arguments.createMap();

                        WritableMap userInfo = Arguments.createMap();
                        userInfo.putString("habitId", habit.uid);

                        notification_object.putString("title", habit.title);
                        notification_object.putString("message", notification_message);
                        notification_object.putString("repeatType", "day");
                        notification_object.putString("soundName", sound_name);
                        notification_object.putString("actions", "[\"SUCCESS\", \"FAIL\"]");
                        notification_object.putString("actionsTexts", actions_texts);
                        notification_object.putMap("userInfo", userInfo);
                        notification_object.putDouble("fireDate", calendar.getTimeInMillis());

                        schedule(helper, notification_object);
                    }

                } else if (habit.frequency.contains("SPECIFIC")) {
                    // Frequency tokens are space-separated; the first two are skipped and each
                    // later token is a day number parsed with Integer.parseInt.
                    String[] days = habit.frequency.split(" ");

                    for (int i = 2; i < days.length; i++) {
                        // Monthly variant

                        if (habit.frequency.contains("MONTH")) {
                            for (String reminderTime: reminderTimes) {
                                timeSplit = reminderTime.split(":");
                                calendar.setTime(dateToday);
                                // Calendar is lenient by default, so day 31 in a 30-day month
                                // rolls over to the 1st of the next month.
                                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(days[i]));

                                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSplit[0]));
                                calendar.set(Calendar.MINUTE, Integer.parseInt(timeSplit[1]));
                                calendar.set(Calendar.SECOND, 0);

                                dateTodayString = simpleDateFormat.format(calendar.getTime());
                                // Looks up that exact date, which can differ from today.
                                Tracking tracking = db.trackingsDao().findByHabitAndDate(habit.uid, dateTodayString);
                                // Only this day's own tracking moves it on; other days keep theirs.
                                boolean dayTracked = tracking != null && tracking.result != null && !tracking.result.equals("NEUTRAL");

                                // For example, day 5 checked on the 10th moves the first fire to
                                // the 5th of next month.
                                if (dayTracked || dateToday.after(calendar.getTime()))
                                    calendar.add(Calendar.MONTH, 1);

                                WritableMap notification_object = Arguments.createMap();
                                WritableMap userInfo = Arguments.createMap();
                                userInfo.putString("habitId", habit.uid);

                                notification_object.putString("title", habit.title);
                                notification_object.putString("message", notification_message);
                                notification_object.putString("repeatType", "month");
                                notification_object.putString("soundName", sound_name);
                                notification_object.putString("actions", "[\"SUCCESS\", \"FAIL\"]");
                                notification_object.putString("actionsTexts", actions_texts);
                                notification_object.putMap("userInfo", userInfo);
                                notification_object.putDouble("fireDate", calendar.getTimeInMillis());

                                schedule(helper, notification_object);
                            }

                        } else {
                            for (String reminderTime: reminderTimes) {
                                timeSplit = reminderTime.split(":");
                                calendar.setTime(dateToday);
                                // Day numbers count from Monday: 1 stays on Monday and 3 adds two
                                // days, giving Wednesday of this week.
                                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                                calendar.add(Calendar.DATE, Integer.parseInt(days[i]) - 1);

                                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSplit[0]));
                                calendar.set(Calendar.MINUTE, Integer.parseInt(timeSplit[1]));
                                calendar.set(Calendar.SECOND, 0);

                                dateTodayString = simpleDateFormat.format(calendar.getTime());
                                Tracking tracking = db.trackingsDao().findByHabitAndDate(habit.uid, dateTodayString);
                                boolean dayTracked = tracking != null && tracking.result != null && !tracking.result.equals("NEUTRAL");

                                if (dayTracked || dateToday.after(calendar.getTime()))
                                    calendar.add(Calendar.WEEK_OF_YEAR, 1);

                                WritableMap notification_object = Arguments.createMap();

                                WritableMap userInfo = Arguments.createMap();
                                userInfo.putString("habitId", habit.uid);

                                notification_object.putString("title", habit.title);
                                notification_object.putString("message", notification_message);
                                notification_object.putString("repeatType", "week");
                                notification_object.putString("soundName", sound_name);
                                notification_object.putString("actions", "[\"SUCCESS\", \"FAIL\"]");
                                notification_object.putString("actionsTexts", actions_texts);
                                notification_object.putMap("userInfo", userInfo);
                                notification_object.putDouble("fireDate", calendar.getTimeInMillis());

                                schedule(helper, notification_object);
                            }
                        }
                    }
                }
            }
        }

        // Safe to close here because the posted schedule calls use only the built maps.
        db.close();
        return null;
    }

    /**
     * Converts the map and sends it on the main looper, so sends happen asynchronously and in post
     * order after doInBackground has posted them. Maps without an "id" get a random int id on each
     * rebuild, while the general reminder always keeps "123".
     */
    private static void schedule(RNPushNotificationHelper helper, WritableMap notification) {
        new Handler(Looper.getMainLooper()).post(() -> {
                Bundle bundle = Arguments.toBundle(notification);
                if (bundle.getString("id") == null) {
                    bundle.putString("id", String.valueOf(new Random().nextInt()));
                }
                helper.sendNotificationScheduled(bundle);

        });
    }
}
