/*
 * Bridges the React Native app to the home-screen widgets. JavaScript calls the @ReactMethod
 * members to push habit settings into a local Room database, pull back trackings made on the
 * widgets, and set or clear flag rows in the actions table. sendData replaces the stored habits,
 * adds today's trackings, then re-renders the list and single widgets through WidgetFunctions.
 * syncData hands widget-made trackings back and then resets them. WidgetFunctions and
 * WidgetProvider open the same database by the same name, so the rows written here are what the
 * widgets draw.
 */
package lt.zalvanor.newhabit.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.room.Room;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Actions;
import lt.zalvanor.newhabit.widget.data.models.Habit;
import lt.zalvanor.newhabit.widget.data.models.Tracking;
import lt.zalvanor.newhabit.widget.data.tempModels.Setting;

public class WidgetContextModule extends ReactContextBaseJavaModule {

    /**
     * Re-renders every list and single widget on a configuration change. A switch of night mode is
     * one such change, so isUsingNightModeResources then picks the matching backgrounds and text
     * colours.
     */
    private class Receiver extends BroadcastReceiver {

        public Receiver(WidgetContextModule module) {}

        @Override
        public void onReceive(Context context, Intent intent) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] singleWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SingleWidgetProvider.class));
            int[] listWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
            WidgetFunctions.renderSingleWidgets(context, singleWidgetIds, appWidgetManager);
            WidgetFunctions.renderListWidgets(context, listWidgetIds, appWidgetManager);
        }
    }

    /**
     * Opened once per module with main-thread queries allowed, so every DAO call below runs
     * synchronously on whichever thread the bridge uses to call the method.
     */
    AppDatabase database;

    public WidgetContextModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.database = Room.databaseBuilder(getReactApplicationContext(), AppDatabase.class, "database-name").allowMainThreadQueries().build();
        // Registered on the application context, so it keeps firing while the module lives, not
        // only while a screen is open.
        this.getReactApplicationContext().registerReceiver(
                new Receiver(this),
                new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
        );
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "NewHabitWidget";
    }

    @ReactMethod
    public void syncData(Callback cb) {
        // Each pending tracking becomes one map with value, result, trackingDate and habit. The
        // stored date field is exported under the key trackingDate.
        List<Tracking> trackingsToSend = database.trackingsDao().getAllToSend();

        WritableArray trackings = new WritableNativeArray();

        for(Tracking tracking : trackingsToSend) {
            WritableMap t = new WritableNativeMap();

            t.putString("value", tracking.value);
            t.putString("result", tracking.result);
            t.putString("trackingDate", tracking.date);
            t.putString("habit", tracking.habit);

            trackings.pushMap(t);
        }

        // The callback follows the error-first convention: null for the error, then the array.
        cb.invoke(null, trackings);

        // Runs only after the array is built, so every row read above has already been copied out
        // before the DAO resets them.
        this.database.trackingsDao().resetAll();
    }

    @ReactMethod
    public void deleteAll()
    {
        // Only habits and trackings are cleared; action rows and single-widget bindings stay.
        this.database.habitsDao().deleteAll();
        this.database.trackingsDao().deleteAll();
    }

    @ReactMethod
    public void deleteAction(String action) {
        this.database.actionsDao().delete(action);
    }

    @ReactMethod
    public void insertAction(String action, String details) {
        Actions a = new Actions();
        a.type = action;
        a.value = details;
        this.database.actionsDao().insert(a);
    }

    @ReactMethod
    public void getAction(String type, Callback cb) {
        // Reports only whether a row of this type exists, as a boolean, without its value.
        // WidgetProvider stores a CREATE_HABIT row that this call can detect.
        cb.invoke(null, this.database.actionsDao().get(type) != null);
    }

    @ReactMethod
    public void sendLocale(String locale) {
        Actions a = new Actions();
        // renderListWidgets reads this row to choose the locale for the month name in the list
        // header.
        a.type = "LOCALE";
        a.value = locale;
        this.database.actionsDao().insert(a);
    }

    @ReactMethod
    public void sendData(String data, Callback cb) {

        Date cDate = new Date();
        // This yyyy-MM-dd form is both the key into each setting's trackings map and the date on
        // stored trackings.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(cDate);

        // TypeToken keeps the List<Setting> element type that generics erase, so Gson builds
        // Setting objects rather than maps.
        List<Setting> habitSettings = new Gson().fromJson(
                data, new TypeToken<List<Setting>>() {}.getType()
        );

        ArrayList<Habit> habits = new ArrayList();
        ArrayList<Tracking> trackings = new ArrayList();

        for(Setting setting : habitSettings) {
            String startDateString = setting.startDate;
            Date startDate = null;
            SimpleDateFormat dfStartDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            // Defaults to now, so if parsing fails below the habit is treated as already started
            // rather than skipped.
            startDate = new Date();

            try {
                startDate = dfStartDate.parse(startDateString);
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            // Skips stopped habits and those whose start lies after this moment. With an
            // unparsable start date, startDate holds a time taken just before the new Date() here,
            // so after() is false and the habit is kept.
            if (setting.stopDate != null || (startDate != null && startDate.after(new Date()))) continue;

            Habit habit = new Habit();

            habit.uid = setting.id;
            habit.type = setting.type;
            habit.frequency = setting.frequency;
            habit.dayTime = setting.dayTime;
            habit.reminderTime = setting.reminderTime;
            habit.title = setting.habit.title;
            habit.paused = setting.paused;

            if(setting.trackings != null) {
                // Only today's entry of the trackings map is used; other days are not copied.
                lt.zalvanor.newhabit.widget.data.tempModels.Tracking temp = setting.trackings.get(currentDate);
                Tracking savedTracking = this.database.trackingsDao().findByIdAndDateAndSendToBundle(setting.id, currentDate, true);

                // The incoming tracking is taken only if the DAO finds no row for this habit and
                // date with the flag true. That way a result made on the widget and flagged there
                // is not overwritten by the app's copy.
                if(temp != null && savedTracking == null && temp.trackingDate != null) {
                    Tracking tracking = new Tracking();
                    tracking.result = temp.result;
                    tracking.habit = setting.id;
                    tracking.date = temp.trackingDate;
                    tracking.value = temp.value;
                    trackings.add(tracking);
                }
            }

            habits.add(habit);
        }

        // Full replace: habits missing from this payload disappear from the widgets.
        this.database.habitsDao().deleteAll();
        this.database.habitsDao().insertAll(habits);

        // Trackings are written after the habits, so the widgets rendered next see both.
        this.database.trackingsDao().insertAllReplace(trackings);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getReactApplicationContext());

        int[] listWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getReactApplicationContext(), WidgetProvider.class));
        // Both widget kinds are redrawn from the new rows before the callback, so JavaScript hears
        // back only after the updates have been requested.
        WidgetFunctions.renderListWidgets(getReactApplicationContext(), listWidgetIds, appWidgetManager);

        int[] singleWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getReactApplicationContext(), SingleWidgetProvider.class));
        WidgetFunctions.renderSingleWidgets(getReactApplicationContext(), singleWidgetIds, appWidgetManager);

        cb.invoke();
    }

    /**
     * Builds the same broadcast as WidgetFunctions.singleHabitClicked. Using the widget id as the
     * request code keeps one PendingIntent per widget rather than one shared by all.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action, String habitId, int widgetId) {
        Intent intent = new Intent(context, SingleWidgetProvider.class);
        intent.setAction(action);
        intent.putExtra("habit", habitId);
        intent.putExtra("widgetId", widgetId);
        return PendingIntent.getBroadcast(context, widgetId, intent, 0);
    }
}
