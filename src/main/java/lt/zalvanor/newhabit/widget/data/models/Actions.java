/*
 * Room table with one stored string value per action type, since the type is the primary key.
 */
package lt.zalvanor.newhabit.widget.data.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Actions {

    @PrimaryKey
    @NonNull
    public String type;
    public String value;
}
