/*
 * Stores text entries by type: get returns the row for a type or null, insert overwrites a
 * conflicting row, and delete removes the row for that type.
 */
package lt.zalvanor.newhabit.widget.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import lt.zalvanor.newhabit.widget.data.models.Actions;

@Dao
public interface ActionsDao {
    @Query("SELECT * FROM Actions WHERE type = :type")
    Actions get(String type);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Actions action);

    @Query("DELETE FROM Actions WHERE type = :type")
    void delete(String type);
}
