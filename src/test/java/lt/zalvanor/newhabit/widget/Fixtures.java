package lt.zalvanor.newhabit.widget;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDebug;

import androidx.room.Room;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Tracking;
import lt.zalvanor.newhabit.widget.data.tempModels.Habit;
import lt.zalvanor.newhabit.widget.data.tempModels.Setting;

/** What the tests share: the app, its bridge module as React Native gets it, and habit data. */
final class Fixtures {

    static Application app() {
        // reminders are rebuilt on the calling thread, so a test sees them when the call returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return RuntimeEnvironment.getApplication();
    }

    /** The "NewHabitWidget" module from MainApplication's packages, as React Native creates it. */
    static WidgetContextModule module(Context app) {
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        for (ReactPackage reactPackage : ((ReactApplication) app).getReactNativeHost().getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                if (module.getName().equals("NewHabitWidget")) return (WidgetContextModule) module;
            }
        }
        throw new AssertionError("NewHabitWidget not found");
    }

    static AppDatabase db(Context app) {
        return Room.databaseBuilder(app, AppDatabase.class, "database-name").allowMainThreadQueries().build();
    }

    /** Open instances of the app's database: SQLite's dump lists one connection pool for each. */
    static int openDatabases(Context app) {
        String pool = "Connection pool for " + app.getDatabasePath("database-name") + ":";
        int[] pools = {0};
        SQLiteDebug.dump(line -> pools[0] += line.equals(pool) ? 1 : 0, new String[0]);
        return pools[0];
    }

    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.getTime());
    }

    static Setting setting(String id, String title, String frequency, String reminderTime) {
        Setting setting = new Setting();
        setting.id = id;
        setting.habit = new Habit();
        setting.habit.title = title;
        setting.type = "POSITIVE";
        setting.frequency = frequency;
        setting.reminderTime = reminderTime;
        setting.startDate = day(-7);
        return setting;
    }

    /** Today's tracking of a habit, as the widgets store it. */
    static void track(AppDatabase db, String habit, String result) {
        Tracking tracking = new Tracking();
        tracking.habit = habit;
        tracking.date = day(0);
        tracking.result = result;
        db.trackingsDao().insert(tracking);
    }

    /** The app's JavaScript sending its habits. */
    static void send(WidgetContextModule module, Setting... settings) {
        module.sendData(new Gson().toJson(Arrays.asList(settings)), args -> {});
    }
}
