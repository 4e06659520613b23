/*
 * Plain holder for one habit's settings, with its title in a nested Habit and its trackings mapped
 * by string keys.
 */
package lt.zalvanor.newhabit.widget.data.tempModels;

import java.util.HashMap;

public class Setting {

    public String id;
    public Habit habit;
    public String type;
    public String frequency;
    public String dayTime;
    public String reminderTime;
    public String startDate;
    public String stopDate;
    public boolean paused;
    public HashMap<String, Tracking> trackings;
}
