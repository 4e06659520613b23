/*
 * Tests the list widget under Robolectric: setUp stores two habits through the bridge module
 * before creating the widget, so its first draw already has them. Rows are read from
 * WidgetViewsFactory, row taps are replayed through the template PendingIntent with filled-in
 * extras, and the header buttons are clicked on the rendered view. The last test sends each
 * refresh broadcast and checks that the date is redrawn, that the number of open databases is
 * unchanged and that the next-day alarm is set.
 */
package lt.zalvanor.newhabit.widget;

import static lt.zalvanor.newhabit.widget.Fixtures.day;
import static lt.zalvanor.newhabit.widget.Fixtures.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lt.zalvanor.newhabit.MainActivity;
import lt.zalvanor.newhabit.R;
import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Tracking;

/** The list widget: drawing, row taps, its buttons and the refresh broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    private Application app;
    private AppDatabase db;
    private int widgetId;

    @Before
    public void setUp() {
        app = Fixtures.app();
        db = Fixtures.db(app);
        // "Read" has goal 20 and "Run" goal 5; the stored tracking value below ("20") comes from
        // this.
        Fixtures.send(Fixtures.module(app), setting("a", "Read", "EVERY_DAY 20", null), setting("b", "Run", "EVERY_DAY 5", null));
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.layout_widget);
    }

    /**
     * Looked up on each call so it always returns the view currently shown for the widget.
     */
    private View widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    /** A row button's tap: the widget's template PendingIntent filled in with the row's extras. */
    private void tap(String action, String habit, Tracking tracking) throws Exception {
        // These extras fill in the row template: the action, the habit id and, when a tracking
        // exists, its id.
        Intent fillIn = new Intent().putExtra("action", action).putExtra("habit", habit);
        if (tracking != null) fillIn.putExtra("tracking", tracking.id);
        // send merges fillIn into the template intent; the request code 0 is not used by the
        // checks.
        WidgetFunctions.listWidgetRowClicked(app, widgetId).send(app, 0, fillIn);
        // Runs the queued broadcast on the main looper so the database write is done before the
        // assertions.
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void showsTodayAndOneRowPerHabit() {
        // Only "Run" gets today's SUCCESS; "Read" stays without a tracking.
        Fixtures.track(db, "b", "SUCCESS");

        String today = new SimpleDateFormat("MMMM dd", Locale.ENGLISH).format(new Date()).toUpperCase();
        assertEquals(today, ((TextView) widget().findViewById(R.id.todaysDate)).getText().toString());

        // onDataSetChanged must run before getCount or getViewAt, as it loads the rows.
        WidgetViewsFactory factory = new WidgetViewsFactory(app);
        factory.onDataSetChanged();
        // Row order follows the habits as sent, so index 1 is "Run".
        assertEquals(2, factory.getCount());
        View row = factory.getViewAt(1).apply(app, new FrameLayout(app));
        assertEquals("Run", ((TextView) row.findViewById(R.id.habitName)).getText().toString());
        assertEquals(R.drawable.widget_single_successful,
                shadowOf(((ImageView) row.findViewById(R.id.statusIcon)).getDrawable()).getCreatedFromResId());
        View first = factory.getViewAt(0).apply(app, new FrameLayout(app));
        // "Read" has no tracking today, so its row shows the neutral icon.
        assertEquals(R.drawable.widget_single_neutral,
                shadowOf(((ImageView) first.findViewById(R.id.statusIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rowTapsWriteTodaysTracking() throws Exception {
        // UNDO with no existing tracking creates nothing.
        tap(WidgetFunctions.UNDO_CLICKED, "a", null);
        assertNull(db.trackingsDao().findByHabitAndDate("a", day(0)));

        // SUCCESS without a tracking id creates today's row with the goal as value and flags it
        // for JavaScript.
        tap(WidgetFunctions.SUCCESS_CLICKED, "a", null);
        Tracking tracking = db.trackingsDao().findByHabitAndDate("a", day(0));
        assertEquals("SUCCESS", tracking.result);
        assertEquals("20", tracking.value);
        assertEquals(true, tracking.sendToBundle);

        // Passing the tracking id updates that row; the day still has a single row.
        tap(WidgetFunctions.FAIL_CLICKED, "a", tracking);
        assertEquals("FAIL", db.trackingsDao().findById(tracking.id).result);
        assertEquals(1, db.trackingsDao().getAllByDate(day(0)).size());

        // UNDO on an existing row keeps it as NEUTRAL with no value rather than deleting it.
        tap(WidgetFunctions.UNDO_CLICKED, "a", tracking);
        assertEquals("NEUTRAL", db.trackingsDao().findById(tracking.id).result);
        assertNull(db.trackingsDao().findById(tracking.id).value);

        // A tap for a habit not in the database writes nothing.
        tap(WidgetFunctions.SUCCESS_CLICKED, "gone", null);
        assertNull(db.trackingsDao().findByHabitAndDate("gone", day(0)));
    }

    @Test
    public void createButtonStoresActionAndOpensApp() {
        // performClick fires the button's PendingIntent; idling the looper lets its handling
        // finish.
        widget().findViewById(R.id.createNewHabitIcon).performClick();
        shadowOf(app.getMainLooper()).idle();

        // The stored CREATE_HABIT action is what getAction later reports to JavaScript.
        assertNotNull(db.actionsDao().get("CREATE_HABIT"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openAppButtonStartsTheApp() {
        widget().findViewById(R.id.openAppIcon).performClick();
        shadowOf(app.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshBroadcastsRedrawAndSetTheMidnightAlarm() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Expected trigger time: tomorrow at 00:00:01.000 local time.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 1);
        midnight.set(Calendar.MILLISECOND, 0);
        // A single widget is also placed, so the broadcasts run with both widget kinds present.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(SingleWidgetProvider.class, R.layout.layout_single_widget);
        // Baseline count; each broadcast must close every database it opens.
        int openDatabases = Fixtures.openDatabases(app);

        for (String action : new String[] {WidgetFunctions.ACTION_SCHEDULED_UPDATE, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_DATE_CHANGED, Intent.ACTION_BOOT_COMPLETED}) {
            // Clearing earlier alarms makes sure any alarm found below was set by this broadcast.
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                alarmManager.cancel(alarm.operation);
            }
            TextView date = widget().findViewById(R.id.todaysDate);
            // Emptying the date text makes a non-empty value afterwards prove the broadcast redrew
            // it.
            date.setText("");

            Intent intent = new Intent(action);
            // The app's own action is sent explicitly to WidgetProvider; the system actions go out
            // without a target class.
            if (action.equals(WidgetFunctions.ACTION_SCHEDULED_UPDATE)) intent.setClass(app, WidgetProvider.class);
            app.sendBroadcast(intent);
            shadowOf(app.getMainLooper()).idle();

            assertFalse(action, date.getText().toString().isEmpty());
            assertEquals(action, openDatabases, Fixtures.openDatabases(app));
            ShadowAlarmManager.ScheduledAlarm next = null;
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                Intent fires = shadowOf(alarm.operation).getSavedIntent();
                // The expected alarm is picked by its action, its target class and its request
                // code, 501.
                if (WidgetFunctions.ACTION_SCHEDULED_UPDATE.equals(fires.getAction())
                        && WidgetProvider.class.getName().equals(fires.getComponent().getClassName())
                        && shadowOf(alarm.operation).getRequestCode() == 501) next = alarm;
            }
            assertNotNull(action, next);
            // The alarm must fire at exactly the midnight time built above.
            assertEquals(action, midnight.getTimeInMillis(), next.triggerAtTime);
        }
    }
}
