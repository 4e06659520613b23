package lt.zalvanor.newhabit.widget.data.models;

import java.util.UUID;

public class Tracking {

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
