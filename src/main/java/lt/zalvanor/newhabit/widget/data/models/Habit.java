package lt.zalvanor.newhabit.widget.data.models;

public class Habit {

    public String uid;
    public String title;
    public String type;
    public String frequency;
    public String dayTime;
    public String reminderTime;
    /**
     * paused defaults to false; every string field starts null until set.
     */
    public boolean paused;
}
