/*
 * Reads and rewrites the stored habits: getAll and findById read them, insertAll overwrites
 * conflicting rows, and deleteAll empties the table before a whole list is inserted again.
 */
package lt.zalvanor.newhabit.widget.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import lt.zalvanor.newhabit.widget.data.models.Habit;

@Dao
public interface HabitsDao {
    @Query("SELECT * FROM Habit")
    List<Habit> getAll();

    @Query("SELECT * FROM Habit WHERE uid = :uid")
    Habit findById(String uid);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Habit> habits);

    @Query("DELETE FROM Habit")
    void deleteAll();
}
