/*
 * Tests reminder scheduling and the reminder buttons under Robolectric by reading the alarms that
 * AlarmManager holds. Each test gets the database and bridge module through Fixtures and sends
 * habits with frequency and reminderTime strings. It then either rebuilds the schedule with
 * ScheduleNotificiations or broadcasts a button action. reminders() collects the alarms that carry
 * a "notification" bundle, and fireDates narrows them to one habit in whole seconds; at() predicts
 * those seconds independently from today's date and a clock time.
 */
package lt.zalvanor.newhabit.widget;

import static lt.zalvanor.newhabit.widget.Fixtures.day;
import static lt.zalvanor.newhabit.widget.Fixtures.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lt.zalvanor.newhabit.R;
import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Tracking;

/** Reminders and their Done / Not today buttons. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private Application app;
    private AppDatabase db;
    private WidgetContextModule module;
    // Monday 1 … Sunday 7, as the SPECIFIC weekly frequency counts
    private final int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;

    @Before
    public void setUp() {
        app = Fixtures.app();
        db = Fixtures.db(app);
        module = Fixtures.module(app);
    }

    /** The scheduled reminders, as the alarms' bundles. */
    private List<Bundle> reminders() {
        // Runs the work posted to the main looper first, so alarms set by pending tasks are
        // counted.
        shadowOf(app.getMainLooper()).idle();
        List<Bundle> reminders = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Bundle bundle = shadowOf(alarm.operation).getSavedIntent().getBundleExtra("notification");
            // Alarms without a notification bundle are skipped, so only reminders are returned.
            if (bundle != null) {
                // A reminder's fireDate is stored as a double of epoch milliseconds and must equal
                // the alarm's trigger time.
                assertEquals((long) bundle.getDouble("fireDate"), alarm.triggerAtTime);
                reminders.add(bundle);
            }
        }
        return reminders;
    }

    /** In seconds: the code leaves the milliseconds of the moment it ran. */
    private List<Long> fireDates(String habit) {
        List<Long> dates = new ArrayList<>();
        for (Bundle reminder : reminders()) {
            Bundle userInfo = reminder.getBundle("userInfo");
            // Only habit reminders carry userInfo with a habitId, so the general reminder is left
            // out; dividing by 1000 drops the milliseconds, so 1,000,123 ms becomes 1000 s.
            if (userInfo != null && habit.equals(userInfo.getString("habitId"))) dates.add((long) reminder.getDouble("fireDate") / 1000);
        }
        // Sorting makes the comparison independent of the order in which the alarms were
        // registered.
        dates.sort(null);
        return dates;
    }

    /** Today, plus days, at the time; moved on by one unit of field when that is already past. */
    private static long at(int days, String time, int field) {
        Calendar now = Calendar.getInstance();
        // The clone is moved while now stays unchanged, so the check below compares against the
        // real present.
        Calendar calendar = (Calendar) now.clone();
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.split(":")[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time.split(":")[1]));
        calendar.set(Calendar.SECOND, 0);
        // A moment that has already passed moves on by one unit of the field: DATE for daily,
        // WEEK_OF_YEAR for weekly and MONTH for monthly reminders. At 21:00, for example, a daily
        // 20:30 reminder expects tomorrow at 20:30. Because days are added first, at(1, ...) and
        // at(7, ...) are never moved.
        if (now.after(calendar)) calendar.add(field, 1);
        return calendar.getTimeInMillis() / 1000;
    }

    private void rebuild() {
        // The executor set in Fixtures.app runs the task on this thread, and idling the looper
        // then runs whatever it posted.
        new ScheduleNotificiations(app, day(0)).execute();
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void rebuildSchedulesGeneralAndEveryHabitReminder() {
        // These stored texts feed the title, message and button labels that are checked below.
        module.insertAction("REMINDER_TITLE", "Habits");
        module.insertAction("REMINDER_MESSAGE", "Check your habits");
        module.insertAction("NOTIFICATION_MESSAGE", "Time for it");
        module.insertAction("SUCCESS_BUTTON_TEXT", "Taip");
        module.insertAction("FAIL_BUTTON_TEXT", "Ne");
        int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // weekday and dayOfMonth make the weekly and monthly habits due today, so their reminders
        // fall today unless the time has already passed.
        Fixtures.send(module,
                setting("d", "Drink", "EVERY_DAY 8", "08:00;20:30"),
                setting("w", "Gym", "SPECIFIC_WEEK 1 " + weekday, "23:00"),
                setting("m", "Bills", "SPECIFIC_MONTH 1 " + dayOfMonth, "23:30"));
        long before = System.currentTimeMillis();

        rebuild();
        // A second rebuild must not add alarms, so the count below stays at five.
        rebuild();

        List<Bundle> reminders = reminders();
        // Two reminders for Drink, one each for Gym and Bills, plus the general reminder.
        assertEquals(5, reminders.size());
        Bundle general = null;
        for (Bundle reminder : reminders) if ("123".equals(reminder.getString("id"))) general = reminder;
        assertEquals("Habits", general.getString("title"));
        assertEquals("Check your habits", general.getString("message"));
        assertNull(general.getBundle("userInfo"));
        // The general reminder is due one day after the rebuild started, within a one-minute
        // margin: between 86,400,000 and 86,459,999 ms after before.
        long dayAhead = (long) general.getDouble("fireDate") - before;
        assertTrue(dayAhead >= AlarmManager.INTERVAL_DAY && dayAhead < AlarmManager.INTERVAL_DAY + 60000);

        // Both daily times are expected today, or tomorrow once passed, and are sorted to match
        // fireDates.
        assertEquals(List.of(at(0, "08:00", Calendar.DATE), at(0, "20:30", Calendar.DATE)).stream().sorted().toList(), fireDates("d"));
        assertEquals(List.of(at(0, "23:00", Calendar.WEEK_OF_YEAR)), fireDates("w"));
        assertEquals(List.of(at(0, "23:30", Calendar.MONTH)), fireDates("m"));
        for (Bundle reminder : reminders) {
            if (reminder.getBundle("userInfo") == null) continue;
            assertEquals("Time for it", reminder.getString("message"));
            // The labels and action codes are list strings built from the stored texts, in SUCCESS
            // then FAIL order.
            assertEquals("[\"Taip\", \"Ne\"]", reminder.getString("actionsTexts"));
            assertEquals("[\"SUCCESS\", \"FAIL\"]", reminder.getString("actions"));
        }
    }

    // The rebuild reads Robolectric's clock, which stands still: its posts run in one millisecond
    @Test
    @Config(instrumentedPackages = "lt.zalvanor.newhabit.widget.ScheduleNotificiations")
    public void doneOrPastDaysStartOnTheirNextTurn() {
        // The weekday after today, wrapping Sunday 7 round to Monday 1: 7 % 7 + 1 = 1.
        int later = weekday % 7 + 1;
        Fixtures.send(module,
                setting("d", "Drink", "EVERY_DAY 8", "23:59"),
                setting("p", "Walk", "EVERY_DAY 8", "00:00"),
                setting("w", "Gym", "SPECIFIC_WEEK 1 " + weekday + " " + later, "23:59"));
        Fixtures.track(db, "d", "SUCCESS");
        Fixtures.track(db, "w", "FAIL");
        Fixtures.track(db, "p", "NEUTRAL");

        rebuild();

        // Drink is already done today, so its reminder starts tomorrow even though 23:59 has not
        // passed.
        assertEquals(List.of(at(1, "23:59", Calendar.DATE)), fireDates("d"));
        // Walk's result is NEUTRAL and 00:00 has already passed today, so its reminder is
        // tomorrow.
        assertEquals(List.of(at(1, "00:00", Calendar.DATE)), fireDates("p"));
        // today is done, so next week; the later day keeps its own turn (tomorrow's weekday)
        assertEquals(List.of(at(1, "23:59", Calendar.WEEK_OF_YEAR), at(7, "23:59", Calendar.WEEK_OF_YEAR)), fireDates("w"));
    }

    @Test
    public void reminderButtonsWriteTodaysTracking() {
        Fixtures.send(module, setting("d", "Drink", "EVERY_DAY 8", "08:00"));
        Fixtures.track(db, "d", "NEUTRAL");
        int listId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.layout_widget);
        // The list widget's date text is cleared below, so a non-empty text afterwards shows that
        // the button redrew the widget.
        TextView listDate = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(listId).findViewById(R.id.todaysDate);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle userInfo = new Bundle();
        userInfo.putString("habitId", "d");
        Bundle notification = new Bundle();
        notification.putString("id", "123456");

        // Without userInfo the broadcast names no habit, and the NEUTRAL tracking stays as it was.
        app.sendBroadcast(new Intent("lt.zalvanor.newhabit.SUCCESS").setPackage(app.getPackageName()).putExtra("notification", notification));
        shadowOf(app.getMainLooper()).idle();
        assertEquals("NEUTRAL", db.trackingsDao().findByHabitAndDate("d", day(0)).result);

        notification.putBundle("userInfo", userInfo);
        // A notification is posted under the bundle's id to check that the button cancels it.
        notifications.notify(123456, new Notification());
        listDate.setText("");
        app.sendBroadcast(new Intent("lt.zalvanor.newhabit.SUCCESS").setPackage(app.getPackageName()).putExtra("notification", notification));
        shadowOf(app.getMainLooper()).idle();

        // SUCCESS stores the value 8 from the EVERY_DAY 8 frequency and flags the row for sync; it
        // updates the existing row rather than adding a second one for the day.
        Tracking tracking = db.trackingsDao().findByHabitAndDate("d", day(0));
        assertEquals("SUCCESS", tracking.result);
        assertEquals("8", tracking.value);
        assertTrue(tracking.sendToBundle);
        assertEquals(1, db.trackingsDao().getAllByDate(day(0)).size());
        assertFalse(listDate.getText().toString().isEmpty());
        assertNull(shadowOf(notifications).getNotification(123456));
        // Once today is done, the habit's only reminder is tomorrow at 08:00.
        assertEquals(List.of(at(1, "08:00", Calendar.DATE)), fireDates("d"));

        app.sendBroadcast(new Intent("lt.zalvanor.newhabit.FAIL").setPackage(app.getPackageName()).putExtra("notification", notification));
        shadowOf(app.getMainLooper()).idle();
        // FAIL on the same day overwrites the result and sets value to "0".
        assertEquals("FAIL", db.trackingsDao().findByHabitAndDate("d", day(0)).result);
        assertEquals("0", db.trackingsDao().findByHabitAndDate("d", day(0)).value);
    }
}
