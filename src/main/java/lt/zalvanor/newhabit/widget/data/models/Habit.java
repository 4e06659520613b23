/*
 * Room table of habit settings keyed by uid; all settings are strings except the paused flag,
 * which defaults to false.
 */
package lt.zalvanor.newhabit.widget.data.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Habit {

    @PrimaryKey
    @NonNull
    public String uid;
    public String title;
    public String type;
    public String frequency;
    public String dayTime;
    public String reminderTime;
    public boolean paused;
}
