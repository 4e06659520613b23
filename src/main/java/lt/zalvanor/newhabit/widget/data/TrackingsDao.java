/*
 * Queries the per-day habit results by id, by habit with a yyyy-MM-dd date, or by date alone; the
 * sendToBundle flag marks rows waiting to be synced, getAllToSend lists those rows and resetAll
 * clears the flag.
 */
package lt.zalvanor.newhabit.widget.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import lt.zalvanor.newhabit.widget.data.models.Tracking;

@Dao
public interface TrackingsDao {
    @Query("SELECT * FROM Tracking WHERE id = :id")
    Tracking findById(String id);

    @Query("SELECT * FROM Tracking WHERE habit = :habit AND date = :date")
    Tracking findByHabitAndDate(String habit, String date);

    /**
     * Matches habit and date plus the flag, so it returns null when today's row exists but its
     * sendToBundle value differs.
     */
    @Query("SELECT * FROM Tracking WHERE habit = :habit AND date = :date AND sendToBundle = :sendToBundle")
    Tracking findByIdAndDateAndSendToBundle(String habit, String date, boolean sendToBundle);

    @Query("SELECT * FROM Tracking WHERE date = :date")
    List<Tracking> getAllByDate(String date);

    /** The trackings that the widgets or reminders changed since the last syncData. */
    @Query("SELECT * FROM Tracking WHERE sendToBundle = 1")
    List<Tracking> getAllToSend();

    /**
     * Clears the flag on every row, not only on today's rows.
     */
    @Query("UPDATE Tracking SET sendToBundle = 0")
    void resetAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Tracking tracking);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAllReplace(List<Tracking> trackings);

    @Query("DELETE FROM Tracking")
    void deleteAll();
}
