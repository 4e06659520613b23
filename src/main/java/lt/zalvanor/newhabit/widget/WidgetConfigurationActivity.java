/*
 * Configuration screen shown when a single-habit widget is placed. It lists all habits by title.
 * When the user picks one, it draws the widget for today's state, stores a Single row binding the
 * widget id to the habit, and returns RESULT_OK. The result is preset to RESULT_CANCELED, so
 * leaving without a pick, an invalid widget id or an empty habit list all cancel placement. The
 * database opens in onCreate, closes in onDestroy, and is used by the click handler in between.
 */
package lt.zalvanor.newhabit.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.room.Room;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.zalvanor.newhabit.R;
import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Habit;
import lt.zalvanor.newhabit.widget.data.models.Single;
import lt.zalvanor.newhabit.widget.data.models.Tracking;

public class WidgetConfigurationActivity extends AppCompatActivity {
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * habits and habitsIds are filled in the same order, so a list position indexes both.
     */
    private ArrayList<String> habits = new ArrayList<>();
    private ArrayList<String> habitsIds = new ArrayList<>();
    private AppDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_configuration);

        db = Room.databaseBuilder(this,
                AppDatabase.class, "database-name").allowMainThreadQueries().build();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Cancelled by default, in case the user leaves without choosing a habit
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Set before the early exits so every finish that does not pick a habit reports
        // cancellation.
        setResult(RESULT_CANCELED, resultValue);

        // Without a valid widget id there is nothing to configure.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        List<Habit> habitList = db.habitsDao().getAll();

        // With no habits the user sees a toast and the widget is not placed.
        if (habitList.size() == 0) {
            Toast.makeText(this, "Habits list is empty", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        for (Habit h: habitList) {
            habits.add(h.title);
            habitsIds.add(h.uid);
        }

        ListView habitsList = findViewById(R.id.habitsList);
        // The ArrayAdapter constructor used here needs item_habit's root view to be a TextView.
        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.item_habit, habits);

        habitsList.setAdapter(adapter);

        habitsList.setOnItemClickListener((parent, view, position, id) -> {
                String habitId = habitsIds.get(position);

                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfigurationActivity.this);

                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_single_widget);
                remoteViews.setTextViewText(R.id.habitName, habits.get(position));

                // Re-read by id; if the habit is gone, nothing is drawn, the result stays
                // cancelled and the activity still finishes.
                Habit habit = db.habitsDao().findById(habitId);

                if (habit != null) {
                    Date dateToday = new Date();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    String dateTodayString = simpleDateFormat.format(dateToday);

                    Tracking tracking = db.trackingsDao().findByHabitAndDate(habitId, dateTodayString);

                    // Creates today's row without a result so that a later tap handled by
                    // SingleWidgetProvider has a tracking to cycle.
                    if (tracking == null) {
                        tracking = new Tracking();
                        tracking.habit = habitId;
                        tracking.date = dateTodayString;

                        db.trackingsDao().insert(tracking);
                    }

                    // SUCCESS gets the gradient background and light text, while FAIL and the
                    // neutral case share the plain background and normal text.
                    if (tracking.result != null && !tracking.result.equals("NEUTRAL")) {
                        if (tracking.result.equals("SUCCESS")) {
                            remoteViews.setImageViewResource(R.id.statusIcon, R.drawable.widget_single_successful);
                            remoteViews.setInt(R.id.singleRootView, "setBackgroundResource", R.drawable.rounded_widget_background_gradient);
                            remoteViews.setTextColor(R.id.habitName, getResources().getColor(R.color.row_text_color_light));
                        } else if (tracking.result.equals("FAIL")) {
                            remoteViews.setImageViewResource(R.id.statusIcon, R.drawable.widget_single_unsuccessful);
                            remoteViews.setInt(R.id.singleRootView, "setBackgroundResource", R.drawable.rounded_widget_background);
                            remoteViews.setTextColor(R.id.habitName, getResources().getColor(R.color.row_text_color));
                        }
                    } else {
                        remoteViews.setImageViewResource(R.id.statusIcon, R.drawable.widget_single_neutral);
                        remoteViews.setInt(R.id.singleRootView, "setBackgroundResource", R.drawable.rounded_widget_background);
                        remoteViews.setTextColor(R.id.habitName, getResources().getColor(R.color.row_text_color));
                    }

                    // The widget id doubles as request code so each widget gets its own
                    // PendingIntent. Intents that differ only in extras would otherwise match and
                    // reuse one.
                    remoteViews.setOnClickPendingIntent(R.id.singleRootView, getPendingSelfIntent(WidgetConfigurationActivity.this, "lt.zalvanor.newhabit.HABIT_ROW_CLICKED", habitId, appWidgetId));

                    Single single = new Single();
                    single.widget = appWidgetId;
                    single.habit = habitId;
                    // This row is how NotificationReceiver and SingleWidgetProvider find widgets
                    // by habit.
                    db.singleDao().insert(single);

                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

                    // Reported only after the widget has been drawn and bound.
                    setResult(RESULT_OK, resultValue);
                }

                finish();
            }
        );

    }

    @Override
    protected void onDestroy() {
        db.close();
        super.onDestroy();
    }

    /**
     * The "widgetId" extra is read from the appWidgetId field rather than requestCode; the one
     * caller passes the same value for both.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action, String habit, int requestCode) {
        Intent intent = new Intent(context, SingleWidgetProvider.class);
        intent.setAction(action);
        intent.putExtra("habit", habit);
        intent.putExtra("widgetId", appWidgetId);

        return PendingIntent.getBroadcast(context, requestCode, intent, 0);
    }
}
