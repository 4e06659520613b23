/*
 * Plain, unannotated holder for a habit title, nested inside Setting.
 */
package lt.zalvanor.newhabit.widget.data.tempModels;

public class Habit {

    public String title;
}
