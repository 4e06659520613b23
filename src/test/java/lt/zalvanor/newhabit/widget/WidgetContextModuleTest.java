/*
 * Exercises the React Native bridge module as the app's JavaScript would use it, against the
 * database and widgets that Fixtures builds for each test. sendData takes a JSON list of habits,
 * keeps only the active ones and their trackings, and lets an unsynced widget change outlive the
 * next send. syncData hands flagged trackings over once. deleteAll and the action calls are
 * checked against the database, sendLocale against the list widget's date text, and the launch
 * path against MainActivity.
 */
package lt.zalvanor.newhabit.widget;

import static lt.zalvanor.newhabit.widget.Fixtures.day;
import static lt.zalvanor.newhabit.widget.Fixtures.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lt.zalvanor.newhabit.MainActivity;
import lt.zalvanor.newhabit.MainApplication;
import lt.zalvanor.newhabit.R;
import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Tracking;
import lt.zalvanor.newhabit.widget.data.tempModels.Setting;

/** What the app's JavaScript calls on the bridge module. */
@RunWith(RobolectricTestRunner.class)
public class WidgetContextModuleTest {

    /**
     * Rebuilt by setUp before every test, so no test sees another's rows.
     */
    private Context app;
    private WidgetContextModule module;
    private AppDatabase db;

    @Before
    public void setUp() {
        app = Fixtures.app();
        module = Fixtures.module(app);
        db = Fixtures.db(app);
    }

    /**
     * Builds the JavaScript-side tracking shape (tempModels, not the database row class), dated
     * today with value "1", which sendData turns into a stored row.
     */
    private static lt.zalvanor.newhabit.widget.data.tempModels.Tracking tracked(String result) {
        lt.zalvanor.newhabit.widget.data.tempModels.Tracking tracking = new lt.zalvanor.newhabit.widget.data.tempModels.Tracking();
        tracking.trackingDate = day(0);
        tracking.result = result;
        tracking.value = "1";
        return tracking;
    }

    @Test
    public void sendDataStoresActiveHabitsAndTodaysTracking() {
        // Of the three habits only this one is stored: stopped ended yesterday (day(-1)) and
        // future starts tomorrow (day(1)), so the count check below expects 1.
        Setting active = setting("a", "Read", "EVERY_DAY 1", null);
        active.trackings = new HashMap<>();
        active.trackings.put(day(0), tracked("SUCCESS"));
        Setting stopped = setting("s", "Stopped", "EVERY_DAY 1", null);
        stopped.stopDate = day(-1);
        Setting future = setting("f", "Future", "EVERY_DAY 1", null);
        future.startDate = day(1);
        // A one-element array lets the lambda record the call, since a captured local must be
        // effectively final.
        boolean[] called = {false};

        module.sendData(new Gson().toJson(Arrays.asList(active, stopped, future)), args -> called[0] = true);

        assertTrue(called[0]);
        assertEquals(1, db.habitsDao().getAll().size());
        assertEquals("Read", db.habitsDao().findById("a").title);
        // The stored row takes its result from the trackings map entry keyed by day(0).
        assertEquals("SUCCESS", db.trackingsDao().findByHabitAndDate("a", day(0)).result);

        // a widget tap not yet synced wins over what JavaScript sends next
        Tracking local = db.trackingsDao().findByHabitAndDate("a", day(0));
        // Setting sendToBundle marks this row as a widget change that JavaScript has not yet
        // received.
        local.result = "FAIL";
        local.sendToBundle = true;
        db.trackingsDao().insert(local);
        Fixtures.send(module, active);
        assertEquals("FAIL", db.trackingsDao().findByHabitAndDate("a", day(0)).result);

        // once synced, JavaScript's tracking replaces it: still one row for the day
        db.trackingsDao().resetAll();
        Fixtures.send(module, active);
        // A count of 1 shows the send replaced the row for that day rather than adding a second
        // one.
        assertEquals(1, db.trackingsDao().getAllByDate(day(0)).size());
        assertEquals("SUCCESS", db.trackingsDao().findByHabitAndDate("a", day(0)).result);
    }

    @Test
    public void syncDataReturnsFlaggedTrackingsThenClearsFlags() {
        // Two flagged rows for different habits on the same day, each with value "2".
        for (String habit : new String[] {"a", "b"}) {
            Tracking tracking = new Tracking();
            tracking.habit = habit;
            tracking.date = day(0);
            tracking.result = "SUCCESS";
            tracking.value = "2";
            tracking.sendToBundle = true;
            db.trackingsDao().insert(tracking);
        }
        List<Object[]> calls = new ArrayList<>();

        // The second call comes straight after the first, so it must find no flagged rows left.
        module.syncData(args -> calls.add(args));
        module.syncData(args -> calls.add(args));

        // Callback arguments are (error, array); a null first argument means no error.
        assertNull(calls.get(0)[0]);
        List<Object> sent = ((com.facebook.react.bridge.WritableArray) calls.get(0)[1]).toArrayList();
        assertEquals(2, sent.size());
        // Both rows carry the same result and value, so these checks hold whichever habit comes
        // first.
        HashMap<String, Object> first = ((com.facebook.react.bridge.WritableMap) sent.get(0)).toHashMap();
        assertEquals("SUCCESS", first.get("result"));
        assertEquals("2", first.get("value"));
        // The row's date field is sent to JavaScript under the key "trackingDate".
        assertEquals(day(0), first.get("trackingDate"));
        assertNotNull(first.get("habit"));
        // The empty second answer shows the first call cleared the flags.
        assertTrue(((com.facebook.react.bridge.WritableArray) calls.get(1)[1]).toArrayList().isEmpty());
    }

    @Test
    public void deleteAllEmptiesHabitsAndTrackings() {
        Setting habit = setting("a", "Read", "EVERY_DAY 1", null);
        habit.trackings = new HashMap<>();
        habit.trackings.put(day(0), tracked("SUCCESS"));
        Fixtures.send(module, habit);

        module.deleteAll();

        assertTrue(db.habitsDao().getAll().isEmpty());
        assertTrue(db.trackingsDao().getAllByDate(day(0)).isEmpty());
    }

    @Test
    public void actionsAreStoredCheckedAndDropped() {
        List<Object> answers = new ArrayList<>();

        // getAction answers true or false in args[1]; the null second argument is accepted.
        module.insertAction("CREATE_HABIT", null);
        module.getAction("CREATE_HABIT", args -> answers.add(args[1]));
        module.deleteAction("CREATE_HABIT");
        module.getAction("CREATE_HABIT", args -> answers.add(args[1]));

        assertEquals(Arrays.asList(true, false), answers);
    }

    @Test
    public void sendLocaleSetsTheListWidgetsDateLanguage() {
        // A list widget must exist so that there is a view whose date text can be read back.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.layout_widget);

        module.sendLocale("lt");
        Fixtures.send(module, setting("a", "Read", "EVERY_DAY 1", null));

        TextView date = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.todaysDate);
        // Built with the same pattern and today's date as the widget, so the expected text follows
        // the day the test runs.
        String lithuanian = new SimpleDateFormat("MMMM dd", new Locale("lt", "LT")).format(new Date()).toUpperCase();
        assertEquals(lithuanian, date.getText().toString());
    }

    @Test
    public void appStartsAndReachesTheModule() {
        assertTrue(app instanceof MainApplication);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() drives the activity through create, start and resume; it must still be alive at
        // the end.
        assertFalse(Robolectric.buildActivity(MainActivity.class, launcher).setup().get().isFinishing());
        // JavaScript finds the module under this name.
        assertEquals("NewHabitWidget", module.getName());
    }
}
