package lt.zalvanor.newhabit.widget.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import lt.zalvanor.newhabit.widget.data.models.Actions;
import lt.zalvanor.newhabit.widget.data.models.Habit;
import lt.zalvanor.newhabit.widget.data.models.Single;
import lt.zalvanor.newhabit.widget.data.models.Tracking;

/**
 * The one Room database that the bridge module, both widget kinds and the reminders open under
 * the file name "database-name".
 */
@Database(entities = {Habit.class, Tracking.class, Actions.class, Single.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract HabitsDao habitsDao();

    public abstract TrackingsDao trackingsDao();

    public abstract ActionsDao actionsDao();

    public abstract SingleDao singleDao();
}
