/*
 * Walks once through the whole flow and prints what a user would see instead of asserting. It
 * starts the application and MainActivity, then calls the bridge module as the JavaScript would,
 * with a locale, a reminder title and two habits. It adds a list widget and a single widget, binds
 * the single widget to the first habit and taps it. It then renders the list rows through
 * WidgetViewsFactory, prints the single widget, calls syncData and lists the scheduled reminders.
 */
package lt.zalvanor.newhabit.widget;

import static lt.zalvanor.newhabit.widget.Fixtures.setting;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import lt.zalvanor.newhabit.MainActivity;
import lt.zalvanor.newhabit.R;

/**
 * The start (README): Android runs here under Robolectric, so this does the hosts' part — starts
 * the app, calls the bridge module as the JavaScript would, adds and taps widgets — and prints
 * what the user would see. Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Application app = Fixtures.app();
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Started " + app.getClass().getSimpleName() + " and " + MainActivity.class.getSimpleName());

        WidgetContextModule module = Fixtures.module(app);
        System.out.println("Bridge module: " + module.getName());
        module.sendLocale("en");
        module.insertAction("REMINDER_TITLE", "Your habits");
        // Gym's days are 1, 3 and 5, which are Monday, Wednesday and Friday in the numbering
        // RemindersTest uses.
        Fixtures.send(module, setting("water", "Drink water", "EVERY_DAY 8", "09:00;18:00"),
                setting("gym", "Gym", "SPECIFIC_WEEK 1 1 3 5", "19:30"));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int listId = widgets.createWidget(WidgetProvider.class, R.layout.layout_widget);
        int singleId = widgets.createWidget(SingleWidgetProvider.class, R.layout.layout_single_widget);
        Activity configuration = Robolectric.buildActivity(WidgetConfigurationActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, singleId)).setup().get();
        // Picking position 0 binds the single widget to Drink water, and the click that follows
        // marks it SUCCESS for today.
        shadowOf((ListView) configuration.findViewById(R.id.habitsList)).performItemClick(0);
        widgets.getViewFor(singleId).findViewById(R.id.singleRootView).performClick();
        shadowOf(app.getMainLooper()).idle();

        System.out.println("List widget: " + text(widgets.getViewFor(listId), R.id.todaysDate));
        WidgetViewsFactory rows = new WidgetViewsFactory(app);
        // onDataSetChanged loads the rows; until it runs, getCount returns 0.
        rows.onDataSetChanged();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row's RemoteViews is applied into a throwaway parent to get real views whose
            // text and icon can be read.
            View row = rows.getViewAt(i).apply(app, new FrameLayout(app));
            System.out.println("  " + text(row, R.id.habitName) + " [" + icon(app, row) + "]");
        }
        View single = widgets.getViewFor(singleId);
        System.out.println("Single widget: " + text(single, R.id.habitName) + " [" + icon(app, single) + "]");

        // syncData's callback gets two arguments: the first is printed as it is, and the second is
        // an array of maps turned into plain lists and maps for printing.
        module.syncData(args -> System.out.println("syncData: " + args[0] + ", "
                + ((com.facebook.react.bridge.WritableArray) args[1]).toArrayList().stream()
                        .map(map -> ((com.facebook.react.bridge.WritableMap) map).toHashMap()).toList()));

        System.out.println("Reminders:");
        SimpleDateFormat format = new SimpleDateFormat("EEE yyyy-MM-dd HH:mm");
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Bundle reminder = shadowOf(alarm.operation).getSavedIntent().getBundleExtra("notification");
            // Only alarms that carry a notification bundle are printed, each with its trigger time
            // and title.
            if (reminder != null) System.out.println("  " + format.format(new Date(alarm.triggerAtTime)) + "  " + reminder.getString("title"));
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String icon(Context app, View view) {
        ImageView icon = view.findViewById(R.id.statusIcon);
        // Turns the icon's source resource id into its entry name, such as
        // widget_single_successful.
        return app.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
