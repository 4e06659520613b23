/*
 * Room table linking a widget id, its primary key, to one habit.
 */
package lt.zalvanor.newhabit.widget.data.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Single {

    public String habit;
    @PrimaryKey
    public int widget;
}
