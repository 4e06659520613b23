/*
 * Feeds the list widget's rows from the shared Room database. onDataSetChanged reloads every habit
 * and, for each one, today's tracking into two parallel lists. getCount and getViewAt then read
 * those lists by position, so a row's habit and its tracking share an index. getViewAt draws the
 * title, a status icon for the result and three buttons, whose fill-in intents are built by
 * fillIn.
 */
package lt.zalvanor.newhabit.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.room.Room;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.zalvanor.newhabit.R;
import lt.zalvanor.newhabit.widget.data.AppDatabase;
import lt.zalvanor.newhabit.widget.data.models.Habit;
import lt.zalvanor.newhabit.widget.data.models.Tracking;

/**
 * The list widget's rows: one per habit with today's result. Each button's fill-in intent carries
 * the extras WidgetProvider reads under HABIT_ROW_CLICKED: "action", "habit" and, when today is
 * tracked, "tracking".
 */
public class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    /**
     * Both lists start empty, so getCount is 0 before the first reload; trackings at index i
     * belongs to habits at index i and is null when that habit has no tracking today.
     */
    private List<Habit> habits = new ArrayList<>();
    private List<Tracking> trackings = new ArrayList<>();

    public WidgetViewsFactory(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Opens a new database instance for each reload and closes it at the end, so no connection
        // stays open between refreshes; main-thread queries are allowed so that Room accepts these
        // synchronous calls.
        AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "database-name").allowMainThreadQueries().build();
        // Today's key, in the same yyyy-MM-dd form the trackings are stored under; Locale.ENGLISH
        // keeps the digits Western whatever the device locale.
        String cDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());

        habits = db.habitsDao().getAll();
        trackings = new ArrayList<>();
        for (Habit habit : habits) {
            // Adds null for a habit with no tracking today, which keeps this list the same length
            // as habits.
            trackings.add(db.trackingsDao().findByHabitAndDate(habit.uid, cDate));
        }
        db.close();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return habits.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Habit habit = habits.get(position);
        Tracking tracking = trackings.get(position);
        String result = tracking == null ? null : tracking.result;

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.layout_widget_row);
        rv.setTextViewText(R.id.habitName, habit.title);
        rv.setTextColor(R.id.habitName, context.getResources().getColor(
                WidgetFunctions.isUsingNightModeResources(context) ? R.color.done_text_color : R.color.row_text_color
        ));
        // A missing tracking, and any result other than SUCCESS or FAIL, both fall through to the
        // neutral icon.
        rv.setImageViewResource(R.id.statusIcon,
                "SUCCESS".equals(result) ? R.drawable.widget_single_successful :
                "FAIL".equals(result) ? R.drawable.widget_single_unsuccessful :
                R.drawable.widget_single_neutral);

        rv.setOnClickFillInIntent(R.id.successButton, fillIn(WidgetFunctions.SUCCESS_CLICKED, habit, tracking));
        rv.setOnClickFillInIntent(R.id.failButton, fillIn(WidgetFunctions.FAIL_CLICKED, habit, tracking));
        rv.setOnClickFillInIntent(R.id.undoButton, fillIn(WidgetFunctions.UNDO_CLICKED, habit, tracking));
        return rv;
    }

    private static Intent fillIn(String action, Habit habit, Tracking tracking) {
        Intent intent = new Intent();
        intent.putExtra("action", action);
        intent.putExtra("habit", habit.uid);
        if (tracking != null) {
            intent.putExtra("tracking", tracking.id);
        }
        return intent;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
