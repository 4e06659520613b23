/*
 * Drives the single-habit widget the way a launcher would. ShadowAppWidgetManager creates the
 * widgets and inflates their views. WidgetConfigurationActivity is launched with the widget id,
 * and a list position is clicked to pick the habit. Taps go through a real click on
 * singleRootView. Assertions read the database through Fixtures.db, and read the drawn views
 * through helpers that return the resource ids of icons and backgrounds; tests first send habits
 * through the bridge module, because configuration lists only stored habits.
 */
package lt.zalvanor.newhabit.widget;

import static lt.zalvanor.newhabit.widget.Fixtures.day;
import static lt.zalvanor.newhabit.widget.Fixtures.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import lt.zalvanor.newhabit.R;
import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Tracking;
import lt.zalvanor.newhabit.widget.data.tempModels.Setting;

/** The single-habit widget: configuration, drawing, taps and night mode. */
@RunWith(RobolectricTestRunner.class)
public class SingleWidgetTest {

    private Application app;
    private AppDatabase db;
    private WidgetContextModule module;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = Fixtures.app();
        db = Fixtures.db(app);
        module = Fixtures.module(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private void sendTwoHabits() {
        // Two habits, Read at position 0 and Run at position 1 of the configuration list, neither
        // with a reminder time.
        Fixtures.send(module, setting("a", "Read", "EVERY_DAY 20", null), setting("b", "Run", "EVERY_DAY 5", null));
    }

    /** Adds a single widget the way the launcher does and picks the habit at that position. */
    private int addSingleWidget(int position) {
        int widgetId = widgets.createWidget(SingleWidgetProvider.class, R.layout.layout_single_widget);
        Activity activity = configure(widgetId);
        // Clicking a position binds that habit to the widget and finishes the activity.
        shadowOf((ListView) activity.findViewById(R.id.habitsList)).performItemClick(position);
        return widgetId;
    }

    private Activity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetConfigurationActivity.class);
        // The extra is left out for INVALID_APPWIDGET_ID, so that case tests an intent with no
        // widget id.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetConfigurationActivity.class, intent).setup().get();
    }

    private String title(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.habitName)).getText().toString();
    }

    private int icon(int widgetId) {
        // Returns the resource id the drawable was created from, so tests can compare it with
        // R.drawable constants.
        return shadowOf(((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.statusIcon)).getDrawable()).getCreatedFromResId();
    }

    private int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private void tap(int widgetId) {
        widgets.getViewFor(widgetId).findViewById(R.id.singleRootView).performClick();
        // Idling the looper lets the work posted by the click finish before anything is asserted.
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void configurationBindsThePickedHabit() {
        sendTwoHabits();
        int widgetId = widgets.createWidget(SingleWidgetProvider.class, R.layout.layout_single_widget);
        Activity activity = configure(widgetId);
        ListView list = activity.findViewById(R.id.habitsList);
        // The list shows the habit titles in the order they were sent.
        assertEquals("Read", list.getAdapter().getItem(0));
        assertEquals("Run", list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(1);

        assertEquals("b", db.singleDao().get(widgetId).habit);
        // Binding leaves a tracking row for today even though nothing has been tapped.
        assertTrue(db.trackingsDao().findByHabitAndDate("b", day(0)) != null);
        assertEquals("Run", title(widgetId));
        assertEquals(R.drawable.widget_single_neutral, icon(widgetId));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configurationWithoutHabitsOrWidgetIdCancels() {
        // With no stored habits the activity shows a toast and cancels; without a widget id it
        // finishes even when habits exist.
        Activity empty = configure(widgets.createWidget(SingleWidgetProvider.class, R.layout.layout_single_widget));
        assertEquals("Habits list is empty", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        assertTrue(empty.isFinishing());

        sendTwoHabits();
        assertTrue(configure(AppWidgetManager.INVALID_APPWIDGET_ID).isFinishing());
    }

    @Test
    public void tapCyclesTodaysResultAndRedrawsEveryViewOfTheHabit() {
        sendTwoHabits();
        int widgetId = addSingleWidget(0);
        // A second widget on the same habit checks that a tap on one widget also redraws the
        // other.
        int twin = addSingleWidget(0);
        int listId = widgets.createWidget(WidgetProvider.class, R.layout.layout_widget);
        TextView listDate = widgets.getViewFor(listId).findViewById(R.id.todaysDate);
        // Cleared so that a non-empty date later proves the tap also redrew the list widget.
        listDate.setText("");

        // Taps cycle NEUTRAL to SUCCESS to FAIL and back to NEUTRAL; SUCCESS stores the
        // frequency's 20 as the value and flags the row for sync.
        tap(widgetId);
        Tracking tracking = db.trackingsDao().findByHabitAndDate("a", day(0));
        assertEquals("SUCCESS", tracking.result);
        assertEquals("20", tracking.value);
        assertTrue(tracking.sendToBundle);
        assertEquals(R.drawable.widget_single_successful, icon(twin));
        // After the SUCCESS tap, the twin widget also shows the gradient background.
        assertEquals(R.drawable.rounded_widget_background_gradient, background(widgets.getViewFor(twin)));
        assertFalse(listDate.getText().toString().isEmpty());

        tap(widgetId);
        assertEquals("FAIL", db.trackingsDao().findByHabitAndDate("a", day(0)).result);
        assertEquals(R.drawable.widget_single_unsuccessful, icon(widgetId));

        tap(widgetId);
        tracking = db.trackingsDao().findByHabitAndDate("a", day(0));
        assertEquals("NEUTRAL", tracking.result);
        // Returning to NEUTRAL clears the value.
        assertNull(tracking.value);
        assertEquals(R.drawable.widget_single_neutral, icon(widgetId));
    }

    @Test
    public void pausedOrMissingHabitIsDrawnWithoutClick() throws Exception {
        sendTwoHabits();
        int widgetId = addSingleWidget(0);
        Setting paused = setting("a", "Read", "EVERY_DAY 20", null);
        // The same habit is sent again with paused set, and the bound widget is redrawn.
        paused.paused = true;

        Fixtures.send(module, paused);
        assertEquals("Habit paused", title(widgetId));
        // A paused habit's widget has no click handler, and firing its pending intent directly
        // still leaves today's result null.
        assertFalse(widgets.getViewFor(widgetId).findViewById(R.id.singleRootView).hasOnClickListeners());
        WidgetFunctions.singleHabitClicked(app, "a", widgetId).send();
        shadowOf(app.getMainLooper()).idle();
        assertNull(db.trackingsDao().findByHabitAndDate("a", day(0)).result);

        // Deleting everything and then sending no habits leaves the widget bound to a habit that
        // no longer exists.
        module.deleteAll();
        Fixtures.send(module);
        assertEquals("Habit not found", title(widgetId));
        assertFalse(widgets.getViewFor(widgetId).findViewById(R.id.singleRootView).hasOnClickListeners());
    }

    @Test
    public void nightModeRedrawsEveryWidgetDark() {
        sendTwoHabits();
        int singleId = addSingleWidget(1);
        int listId = widgets.createWidget(WidgetProvider.class, R.layout.layout_widget);

        // Night mode is set through resource qualifiers and then announced with the
        // configuration-changed broadcast.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(Configuration.UI_MODE_NIGHT_YES, app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(app.getMainLooper()).idle();

        // Both widget kinds switch to the dark background.
        assertEquals(R.drawable.rounded_widget_background_dark, background(widgets.getViewFor(singleId)));
        assertEquals(R.drawable.rounded_widget_background_dark, background(widgets.getViewFor(listId).findViewById(R.id.rootLayout)));
    }
}
