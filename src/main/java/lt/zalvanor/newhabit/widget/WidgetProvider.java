/*
 * Handles the list widget's broadcasts: system updates, row taps and the create-habit button. A
 * row tap records SUCCESS, FAIL or a NEUTRAL undo for today in the shared Room database and sets
 * sendToBundle on that tracking. It then re-renders the list widgets and the single widgets bound
 * to that habit, and reschedules notifications. Any other broadcast reaching the final branch
 * re-renders the lists, sets the next midnight alarm and reschedules notifications.
 */
package lt.zalvanor.newhabit.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.room.Room;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.zalvanor.newhabit.MainActivity;
import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Actions;
import lt.zalvanor.newhabit.widget.data.models.Habit;
import lt.zalvanor.newhabit.widget.data.models.Single;
import lt.zalvanor.newhabit.widget.data.models.Tracking;

public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Draws only the ids the system passes in.
        WidgetFunctions.renderListWidgets(context, appWidgetIds, appWidgetManager);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // super dispatches standard widget broadcasts such as APPWIDGET_UPDATE to onUpdate. The
        // branches below still check the action afterwards, so an APPWIDGET_UPDATE also reaches
        // the final else.
        super.onReceive(context, intent);
        if (WidgetFunctions.HABIT_ROW_CLICKED.equals(intent.getAction())) {

            Date currentDate = new Date();
            String cDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(currentDate);
            AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "database-name").allowMainThreadQueries().build();

            // These extras come from the tapped row's fill-in intent, merged into the template
            // built by listWidgetRowClicked.
            String action = intent.getExtras().getString("action");
            String habit = intent.getExtras().getString("habit");
            String savedTracking = intent.getExtras().getString("tracking", null);

            Habit h = db.habitsDao().findById(habit);
            Tracking t = null;

            if(savedTracking != null) {
                // The tapped row's tracking id, when it has one; without it a new tracking is
                // created for today.
                t = db.trackingsDao().findById(savedTracking);
            }

            // An unknown habit records nothing and only redraws the lists.
            if(h != null) {
                if (action.equals(WidgetFunctions.SUCCESS_CLICKED)) {
                    if(t == null) {
                        t = new Tracking();
                        t.date = cDate;
                        t.habit = habit;
                        t.result = "SUCCESS";
                        // Set to true, the same value sendData passes to its lookup, so the app's
                        // next sendData does not overwrite this widget result.
                        t.sendToBundle = true;
                        // getGoal gives "0" for a success on a NEGATIVE type, otherwise the goal
                        // read from the frequency.
                        t.value = WidgetFunctions.getGoal(h.frequency, h.type, "SUCCESS");
                    }
                    else {
                        t.result = "SUCCESS";
                        t.sendToBundle = true;
                        t.value = WidgetFunctions.getGoal(h.frequency, h.type, "SUCCESS");
                    }
                } else if (action.equals(WidgetFunctions.FAIL_CLICKED)) {
                    if(t == null) {
                        t = new Tracking();
                        t.date = cDate;
                        t.habit = habit;
                        t.result = "FAIL";
                        t.sendToBundle = true;
                        t.value = WidgetFunctions.getGoal(h.frequency, h.type, "FAIL");
                    }
                    else {
                        t.result = "FAIL";
                        t.sendToBundle = true;
                        t.value = WidgetFunctions.getGoal(h.frequency, h.type, "FAIL");
                    }
                } else if (action.equals(WidgetFunctions.UNDO_CLICKED)) {
                    // Undo changes only an existing tracking; with none, nothing is written.
                    if(t != null) {
                        t.result = "NEUTRAL";
                        t.value = null;
                        t.sendToBundle = true;
                    }
                }

                if (t != null) {
                    db.trackingsDao().insert(t);
                }

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] listWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
                WidgetFunctions.renderListWidgets(context, listWidgetIds, appWidgetManager);

                // Only single widgets bound to this habit are redrawn, using their stored widget
                // ids.
                List<Single> singleWidgets = db.singleDao().getByHabit(habit);

                int[] singleWidgetIds = new int[singleWidgets.size()];

                for(int i = 0; i < singleWidgets.size(); i++) {
                    singleWidgetIds[i] = singleWidgets.get(i).widget;
                }

                WidgetFunctions.renderSingleWidgets(context, singleWidgetIds, appWidgetManager);

                // Closed after the single widgets are rendered; renderSingleWidgets opens and
                // closes its own handle.
                db.close();

                new ScheduleNotificiations(context, cDate).execute();
            }
            else {
                db.close();
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] listWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
                WidgetFunctions.renderListWidgets(context, listWidgetIds, appWidgetManager);
            }
        } else if (WidgetFunctions.CREATE_HABIT.equals(intent.getAction())) {
            // Leaves a CREATE_HABIT row that getAction in WidgetContextModule can report to the
            // app once it opens.
            AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "database-name").allowMainThreadQueries().build();

            Actions a = new Actions();
            a.type = "CREATE_HABIT";
            db.actionsDao().insert(a);

            db.close();

            Intent launchIntent = new Intent(context, MainActivity.class);
            // Required when starting an activity from a receiver's context rather than from an
            // activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
        else {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] listWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
            // Each pass here sets the next midnight alarm, which keeps the chain of daily redraws
            // going. Passing true selects request code 501 and the midnight time.
            WidgetFunctions.scheduleNextUpdate(context, false, true);
            WidgetFunctions.renderListWidgets(context, listWidgetIds, appWidgetManager);

            Date currentDate = new Date();
            String cDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(currentDate);
            new ScheduleNotificiations(context, cDate).execute();
        }
    }
}
