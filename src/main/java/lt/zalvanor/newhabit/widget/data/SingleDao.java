/*
 * Links single-habit widgets to habits: get finds the row for one widget id, getByHabit lists
 * every widget bound to a habit, and insert overwrites a conflicting row.
 */
package lt.zalvanor.newhabit.widget.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import lt.zalvanor.newhabit.widget.data.models.Single;

@Dao
public interface SingleDao {
    @Query("SELECT * FROM Single WHERE widget = :widget")
    Single get(int widget);

    @Query("SELECT * FROM Single WHERE habit = :habit")
    List<Single> getByHabit(String habit);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Single single);
}
