/*
 * Shared rendering and scheduling helpers for both widget kinds. renderSingleWidgets and
 * renderListWidgets read the Room database and push RemoteViews through AppWidgetManager. The list
 * widget's rows come from WidgetService, bound here as a remote adapter. Taps return as broadcasts
 * to WidgetProvider or SingleWidgetProvider carrying the action constants defined here, and
 * getGoal computes the value those providers store with a tracking. scheduleNextUpdate sets exact
 * alarms that send ACTION_SCHEDULED_UPDATE back to a provider.
 */
package lt.zalvanor.newhabit.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.room.Room;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lt.zalvanor.newhabit.MainActivity;
import lt.zalvanor.newhabit.R;
import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Actions;
import lt.zalvanor.newhabit.widget.data.models.Habit;
import lt.zalvanor.newhabit.widget.data.models.Single;
import lt.zalvanor.newhabit.widget.data.models.Tracking;

public class WidgetFunctions {
    /**
     * Custom actions carried by tap and alarm broadcasts; the android.* strings equal the system
     * broadcast actions of the same names.
     */
    public static final String HABIT_ROW_CLICKED = "lt.zalvanor.newhabit.HABIT_ROW_CLICKED";
    public static final String SUCCESS_CLICKED = "lt.zalvanor.newhabit.SUCCESS_CLICKED";
    public static final String FAIL_CLICKED = "lt.zalvanor.newhabit.FAIL_CLICKED";
    public static final String UNDO_CLICKED = "lt.zalvanor.newhabit.UNDO_CLICKED";
    public static final String CREATE_HABIT = "lt.zalvanor.newhabit.CREATE_HABIT";
    public static final String TIME_SET = "android.intent.action.TIME_SET";
    public static final String DATE_CHANGED = "android.intent.action.DATE_CHANGED";
    public static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    public static final String APPWIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
    public static final String ACTION_SCHEDULED_UPDATE = "lt.zalvanor.newhabit.ACTION_SCHEDULED_UPDATE";

    public static void renderSingleWidgets(Context context, int[] ids, AppWidgetManager appWidgetManager) {
        // Opens a fresh database handle for each call and closes it at the end. Main-thread
        // queries are allowed because providers call this while handling their broadcasts.
        AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "database-name").allowMainThreadQueries().build();

        Date currentDate = new Date();
        // Today as yyyy-MM-dd, the format trackings are stored and looked up with.
        String cDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(currentDate);

        final boolean darkMode = WidgetFunctions.isUsingNightModeResources(context);
        // One RemoteViews is reused for every widget id, so a property a branch leaves unset keeps
        // the previous widget's value.
        final RemoteViews singleWidgetView = new RemoteViews(context.getPackageName(), R.layout.layout_single_widget);

        for (int widgetId : ids) {
            // Single maps a widget id to the habit it shows; null here means no binding is stored
            // for this id.
            Single single = db.singleDao().get(widgetId);

            if (single != null) {
                Habit habit = db.habitsDao().findById(single.habit);

                // Missing or paused habits get the neutral look and no tap handler, so a tap
                // cannot record a result.
                if (habit == null || habit.paused) {
                    String text = habit == null ? "Habit not found" : "Habit paused";

                    singleWidgetView.setTextViewText(R.id.habitName, text);

                    singleWidgetView.setImageViewResource(R.id.statusIcon, R.drawable.widget_single_neutral);

                    singleWidgetView.setInt(
                            R.id.singleRootView,
                            "setBackgroundResource",
                            darkMode ?
                                    R.drawable.rounded_widget_background_dark :
                                    R.drawable.rounded_widget_background
                    );

                    singleWidgetView.setTextColor(R.id.habitName, context.getResources().getColor(
                            darkMode ?
                                    R.color.done_text_color :
                                    R.color.row_text_color
                            )
                    );

                    // Null clears any tap intent an earlier widget left on the shared view.
                    singleWidgetView.setOnClickPendingIntent(R.id.singleRootView, null);
                    appWidgetManager.updateAppWidget(widgetId, singleWidgetView);
                    // The update is sent here because continue skips the shared update at the end
                    // of the loop.
                    continue;
                }

                final Tracking tracking = db.trackingsDao().findByHabitAndDate(single.habit, cDate);

                singleWidgetView.setTextViewText(R.id.habitName, habit.title);

                final Tracking tCopy = tracking != null ? tracking : new Tracking();

                // Creates today's row the first time a habit is drawn, so a tracking exists before
                // any tap. Its result is null, which renders as neutral below.
                if(tracking == null) {
                    tCopy.habit = single.habit;
                    tCopy.date = cDate;
                    db.trackingsDao().insert(tCopy);
                }

                // A null result and NEUTRAL share the neutral look; UNDO in WidgetProvider sets
                // NEUTRAL.
                if(tCopy.result == null || tCopy.result.equals("NEUTRAL")) {
                    singleWidgetView.setImageViewResource(R.id.statusIcon, R.drawable.widget_single_neutral);

                    singleWidgetView.setInt(
                            R.id.singleRootView,
                            "setBackgroundResource",
                            darkMode ?
                                    R.drawable.rounded_widget_background_dark :
                                    R.drawable.rounded_widget_background
                    );

                    singleWidgetView.setTextColor(R.id.habitName, context.getResources().getColor(
                            darkMode ?
                                    R.color.done_text_color :
                                    R.color.row_text_color
                        )
                    );
                }
                else if(tCopy.result.equals("SUCCESS")) {
                    singleWidgetView.setImageViewResource(R.id.statusIcon, R.drawable.widget_single_successful);

                    // Success uses the gradient background in both modes, hence the separate light
                    // text colour outside dark mode.
                    singleWidgetView.setInt(
                            R.id.singleRootView,
                            "setBackgroundResource",
                            R.drawable.rounded_widget_background_gradient
                    );

                    singleWidgetView.setTextColor(R.id.habitName, context.getResources().getColor(
                            darkMode ?
                                    R.color.done_text_color :
                                    R.color.row_text_color_light
                        )
                    );
                }
                else if(tCopy.result.equals("FAIL")) {
                    singleWidgetView.setImageViewResource(R.id.statusIcon, R.drawable.widget_single_unsuccessful);

                    singleWidgetView.setInt(
                            R.id.singleRootView,
                            "setBackgroundResource",
                            darkMode ?
                                    R.drawable.rounded_widget_background_dark :
                                    R.drawable.rounded_widget_background
                    );

                    singleWidgetView.setTextColor(R.id.habitName, context.getResources().getColor(
                            darkMode ?
                                    R.color.done_text_color :
                                    R.color.row_text_color
                        )
                    );
                }

                // The request code is the widget id, so each single widget keeps its own
                // PendingIntent with its own habit extra.
                PendingIntent pi = WidgetFunctions.singleHabitClicked(context, single.habit, widgetId);
                singleWidgetView.setOnClickPendingIntent(R.id.singleRootView, pi);


            }
            // A separate check rather than an else: the found-habit path falls through to the
            // shared update below.
            if (single == null){

                singleWidgetView.setTextViewText(R.id.habitName, "Habit not found");

                singleWidgetView.setImageViewResource(R.id.statusIcon, R.drawable.widget_single_neutral);

                singleWidgetView.setInt(
                        R.id.singleRootView,
                        "setBackgroundResource",
                        darkMode ? R.drawable.rounded_widget_background_dark : R.drawable.rounded_widget_background
                );

                singleWidgetView.setTextColor(R.id.habitName, context.getResources().getColor(
                        R.color.row_text_color)
                );

                singleWidgetView.setOnClickPendingIntent(R.id.singleRootView, null);

            }

            appWidgetManager.updateAppWidget(widgetId, singleWidgetView);
        }

        // Closed only after every widget is drawn, since the loop reads through this handle.
        db.close();
    }

    public static void renderListWidgets(Context context, int[] ids, AppWidgetManager appWidgetManager)  {
        AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "database-name").allowMainThreadQueries().build();
        // Only the stored locale is needed, so the handle is closed at once.
        Actions action = db.actionsDao().get("LOCALE");
        db.close();

        Locale locale = Locale.ENGLISH;

        if (action != null && action.value != null) {
            // The one stored value serves as both language and country, so "lt" becomes lt_LT.
            // Without a LOCALE row, English is used.
            locale = new Locale(
                    action.value.toLowerCase(),
                    action.value.toUpperCase()
            );
        }

        final boolean darkMode = WidgetFunctions.isUsingNightModeResources(context);

        for (int widgetId : ids) {
            // A new RemoteViews for each widget, unlike the shared one in the single-widget
            // renderer.
            final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

            rv.setInt(
                    R.id.rootLayout,
                    "setBackgroundResource",
                    darkMode ?
                        R.drawable.rounded_widget_background_dark :
                        R.drawable.rounded_widget_background
            );

            rv.setTextColor(R.id.todaysDate, context.getResources().getColor(
                    darkMode ?
                        R.color.done_text_color :
                        R.color.row_text_color
            ));

            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Intent equality ignores extras, so the intent's own URI is set as its data to make
            // each widget's adapter intent distinct. Otherwise the system could bind every list to
            // the first widget's row factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            rv.setRemoteAdapter(R.id.widgetView, intent);

            PendingIntent pi = WidgetFunctions.listWidgetRowClicked(context, widgetId);
            // The template for row taps. Each row supplies its own extras in a fill-in intent, and
            // WidgetProvider reads them as action, habit and tracking.
            rv.setPendingIntentTemplate(R.id.widgetView, pi);

            Date currentDate = new Date();
            // The full month name in the chosen locale followed by a two-digit day, so day 5 shows
            // as 05 after the uppercased month.
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd", locale);
            String now = sdf.format(currentDate);

            rv.setTextViewText(R.id.todaysDate, now.toUpperCase());

            Intent launchAppIntent = new Intent(context, MainActivity.class);
            PendingIntent launchPI = PendingIntent.getActivity(context, 0, launchAppIntent, 0);
            rv.setOnClickPendingIntent(R.id.openAppIcon, launchPI);

            PendingIntent createHabitPI = WidgetFunctions.listWidgetCreateHabitClicked(context);
            rv.setOnClickPendingIntent(R.id.createNewHabitIcon, createHabitPI);

            appWidgetManager.updateAppWidget(widgetId, rv);
            // Makes the row factory reload, so rows reflect tracking changes even when the layout
            // itself is unchanged.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widgetView);
        }
    }

    public static PendingIntent listWidgetRowClicked(Context context, int widgetId) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(WidgetFunctions.HABIT_ROW_CLICKED);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Sends HABIT_ROW_CLICKED to WidgetProvider; the tapped row adds its own extras.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static PendingIntent listWidgetCreateHabitClicked(Context context) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(WidgetFunctions.CREATE_HABIT);
        // WidgetProvider handles this by storing a CREATE_HABIT action row and opening the app.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static PendingIntent singleHabitClicked(Context context, String habitId, int widgetId) {
        Intent intent = new Intent(context, SingleWidgetProvider.class);
        intent.setAction(WidgetFunctions.HABIT_ROW_CLICKED);
        intent.putExtra("habit", habitId);
        intent.putExtra("widgetId", widgetId);
        // The same action as list rows, but sent to SingleWidgetProvider with habit and widgetId
        // extras.
        return PendingIntent.getBroadcast(context, widgetId, intent, 0);
    }

    /**
     * Returns the value stored with a tracking; habitResult and habitType must not be null, since
     * they are dereferenced first. A success on a type containing NEGATIVE, or a failure on any
     * other type, scores "0". Otherwise the second space-separated token of habitFrequency is
     * returned, or null when there is no second token.
     */
    public static String getGoal(String habitFrequency, String habitType , String habitResult) {
        if(habitResult.equals("SUCCESS") && habitType.contains("NEGATIVE")) return "0";
        if(habitResult.equals("FAIL") && !habitType.contains("NEGATIVE")) return "0";
        if(habitFrequency == null) return null;

        if(habitFrequency.split(" ").length > 1) {
            String frequency = habitFrequency.split(" ")[1];
            // For TIME types the token is read as hours-minutes-seconds and turned into total
            // seconds: "1-30-15" gives 3600 + 1800 + 15 = 5415. Empty parts count as zero, so "-5"
            // gives 300.
            if(habitType.contains("TIME")) {

                String[] time = frequency.split("-");

                int seconds = 0;

                if(time.length > 0 && time[0].length() > 0) seconds += Integer.parseInt(time[0]) * 60 * 60;
                if(time.length > 1 && time[1].length() > 0) seconds += Integer.parseInt(time[1]) * 60;
                if(time.length > 2 && time[2].length() > 0) seconds += Integer.parseInt(time[2]);
                frequency = String.valueOf(seconds);
            }

            return frequency;
        }
        else {
            return null;
        }
    }

    /**
     * Sets one exact wake-up alarm that broadcasts ACTION_SCHEDULED_UPDATE to the list or single
     * provider. It fires at 00:00:01 tomorrow when setMidnight is true, otherwise five minutes
     * from now.
     */
    public static void scheduleNextUpdate(Context c, boolean isSingle, boolean setMidnight) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

        Intent intent1 = new Intent(c, isSingle ? SingleWidgetProvider.class : WidgetProvider.class);
        intent1.setAction(ACTION_SCHEDULED_UPDATE);

        // Request codes 501 and 500 keep the midnight and five-minute alarms as separate
        // PendingIntents. Scheduling the same kind again for the same provider matches the
        // existing PendingIntent, so the alarm is replaced rather than added.
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(c,setMidnight ? 501 : 500, intent1, 0);

        final Calendar midnight = setMidnight ? getMidnight() : getNextTime();

        // Before KitKat, set() fires exactly. From KitKat on, set() may be deferred and batched,
        // so setExact is used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            am.set(AlarmManager.RTC_WAKEUP, midnight.getTimeInMillis(), pendingIntent1);
        }
        else
        {
            am.setExact(AlarmManager.RTC_WAKEUP, midnight.getTimeInMillis(), pendingIntent1);
        }
    }

    private static Calendar getMidnight() {
        Calendar midnight = Calendar.getInstance(); // today
        midnight.set(Calendar.HOUR_OF_DAY, 0); // set hour to 00
        midnight.set(Calendar.MINUTE, 0); // set minutes to 00
        midnight.set(Calendar.SECOND, 1); // set seconds to 01
        midnight.set(Calendar.MILLISECOND, 0); // set milliseconds to 00
        // Adding a day after clearing the time gives the start of tomorrow: at 23:30 this returns
        // 00:00:01 of the next day, with Calendar rolling over the month or year as needed.
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        return midnight;
    }

    private static Calendar getNextTime() {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, 5);
        return time;
    }

    /**
     * True when the night bits of the current configuration equal UI_MODE_NIGHT_YES; both
     * renderers use it to choose dark backgrounds and text colours.
     */
    static boolean isUsingNightModeResources(Context context) {
        return (context.getResources().getConfiguration().uiMode &
            Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES;
    }
}
