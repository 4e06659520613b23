package lt.zalvanor.newhabit.widget.data.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.UUID;

// One tracking a habit and day: inserting another for the same pair replaces the old row.
@Entity(indices = {@Index(value = {"habit", "date"}, unique = true)})
public class Tracking {

    @PrimaryKey
    @NonNull
    public String id;
    public String habit;
    public String result;
    public String value;
    public String date;

    public boolean sendToBundle = false;

    /**
     * Each new instance gets a fresh random UUID as its id.
     */
    public Tracking() {
        this.id = UUID.randomUUID().toString();
    }
}
